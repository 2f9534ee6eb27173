package com.microsoft.azure.engagement.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.microsoft.azure.engagement.EngagementConfiguration;
import com.microsoft.azure.engagement.utils.EngagementUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that starts and stops real-time location reporting. Network fixes arrive through a
 * PendingIntent to EngagementService; GPS fixes come straight to this listener.
 */
public final class t implements LocationListener {
   private static final t a_4 = new t();
   private final Context b_3 = a.a();
   private final e c = new e();
   private final LocationManager e = (LocationManager) b_3.getSystemService(Context.LOCATION_SERVICE);
   private EngagementConfiguration d = b.a();
   private final s k = new s();
   private Location j;
   private final PendingIntent f;
   private boolean g;
   private boolean h;
   private boolean i;

   public static t a() {
      return a_4;
   }

   private t() {
      k.a(new c(d.getConnectionString()));

      // create pending intent for network location updates
      Intent intent = new Intent(b_3, EngagementService.class);
      intent.setAction("com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED");
      // The same PendingIntent must be passed to removeUpdates, or network updates would not be
      // cancelled.
      this.f = PendingIntent.getService(b_3, 0, intent, 0);
   }

   private void e() {
      if (h) {
         e.removeUpdates(f);
         h = false;
         c.b("Real time location report stopped for provider=network");
      }
   }

   private void f() {
      if (i) {
         e.removeUpdates(this);
         i = false;
         c.b("Real time location report stopped for provider=gps");
      }
   }

   /**
    * Each setting is on if either the configuration or the manifest metadata enables it. Network
    * needs coarse or fine permission; GPS also needs the fine flag and fine permission. Network
    * keeps running in the background only when the background flag is set; GPS runs only while g
    * is true.
    */
   private void g() {
      Bundle metaData = EngagementUtils.getMetaData(b_3);
      boolean realTimeEnabled = d.isRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime");
      boolean backgroundBeacon = d.isBackgroundRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime:background");
      boolean aggressiveGps = d.isFineRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime:fine");
      boolean useNetwork = realTimeEnabled && (b_3.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || b_3.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && e.getProvider("network") != null;
      boolean useGps = realTimeEnabled && aggressiveGps && b_3.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && e.getProvider("gps") != null;

      // start / stop network location provider
      if (useNetwork && (backgroundBeacon || g)) {
         // The flag stops the provider from being registered twice on repeated calls.
         if (!h) {
            // Network fixes come at most every 60 s and after at least 50 m of movement; GPS uses
            // 10 s and 10 m.
            e.requestLocationUpdates("network", 60000L, 50.0F, f);
            h = true;
            c.b("Real time location report started for provider=network");
         }
      } else {
         e();
      }

      // start / stop gps location provider
      if (useGps && g) {
         if (!i) {
            e.requestLocationUpdates("gps", 10000L, 10.0F, this);
            i = true;
            c.b("Real time location report started for provider=gps");
         }
      } else {
         f();
      }
   }

   public final void a(Location location) {
      if (k.a().a() != null) {
         String msg = "RTLoc: " + location.getProvider() + " location updated: " + location;

         // Only fixes newer than the last published one are sent, so late or out-of-order fixes
         // are dropped.
         if (j == null || location.getTime() > j.getTime()) {
            if (j != null) {
               msg = "RTLoc: distance from last published : " + j.distanceTo(location) + " meters";
            }

            j = location;
            c.c("Real time location triggered: provider=" + location.getProvider() + " lat=" + location.getLatitude() + " lon=" + location.getLongitude() + " accuracy=" + location.getAccuracy());
            k.a(false);
            JSONObject info = new JSONObject();
            try {
               info.put("lat", location.getLatitude());
               info.put("lon", location.getLongitude());
               info.put("accuracy", location.getAccuracy());
            } catch (JSONException e1) {
               throw new RuntimeException(e1);
            }

            // Age of the fix in ms. For example, a fix taken at 1000 and sent at 4000 gives 3000.
            long d = System.currentTimeMillis() - location.getTime();
            k.a(info, d, new s.d() {
               @Override
               public final void a(s.c request) {
                  Exception e = request.d;
                  switch (request.a) {
                     // -1 or one of these HTTP statuses stops both providers and clears the last
                     // fix. The fall-through into default only breaks.
                     case -1:
                     case 401:
                     case 403:
                     case 404:
                     case 410:
                        t.this.b();
                     default:
                        break;
                  }
               }
            });
         }
      }
   }

   public final void a(String sessionId) {
      k.a(sessionId);
   }

   /**
    * The configuration is replaced before g() runs, so the new flags decide which providers run.
    */
   public final void a(EngagementConfiguration configuration, c requestConfig) {
      this.d = configuration;
      k.a(requestConfig);
      g();
   }

   /**
    * Clearing the last fix means the next fix is published whatever its timestamp.
    */
   public final void b() {
      e();
      f();
      j = null;
   }

   public final void c() {
      // The flag is set before g() so that providers that depend on it can start.
      this.g = true;
      g();
   }

   /**
    * GPS always stops here. Network updates continue only if both real-time and background
    * reporting are enabled.
    */
   public final void d() {
      // keep network updates only if background real-time report is enabled
      Bundle metaData = EngagementUtils.getMetaData(b_3);
      boolean realtime = d.isRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime");
      boolean backgroundbeacon = d.isBackgroundRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime:background");
      boolean realTimeEnabled = realtime && backgroundbeacon;
      if (!realTimeEnabled) {
         e();
      }

      f();

      // The flag is cleared without calling g(), so providers are not re-evaluated.
      this.g = false;
   }

   @Override
   public final void onLocationChanged(Location location) {
      a(location);
   }

   @Override
   public final void onProviderDisabled(String provider) {
   }

   @Override
   public final void onProviderEnabled(String provider) {
   }

   @Override
   public final void onStatusChanged(String provider, int status, Bundle extras) {
   }
}
