/*
 * Runs real-time location reporting from one shared instance. It starts and stops network and GPS
 * location updates from configuration flags, manifest metadata, permissions and the foreground
 * flag, and turns each newer fix into a JSON report passed to the sender field. c() and d() set
 * and clear the foreground flag, and a(EngagementConfiguration, c) swaps the configuration and
 * re-evaluates providers. Some failed responses call b(), which stops both providers and clears
 * the last fix.
 */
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

import java.net.HttpURLConnection;

public final class t implements LocationListener {
   /**
    * Created eagerly, so the field initializers and constructor run once, when the class is
    * initialised.
    */
   private static final t instance = new t();
   private final Context context = a.a();
   private final e log = new e();
   private final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
   private EngagementConfiguration configuration = b.a();
   private final s sender = new s();
   /**
    * Most recent fix accepted by a(Location); b() resets it to null, so the next fix is always
    * accepted.
    */
   private Location lastLocation;
   /**
    * Built once in the constructor; removeUpdates must receive this same PendingIntent to cancel
    * the network request.
    */
   private final PendingIntent networkIntent;
   /**
    * Set by c() and cleared by d(); updateProviders reads it to decide whether network and GPS may
    * run.
    */
   private boolean foreground;
   /**
    * These flags pair each request with one removal, so a provider is never requested twice before
    * it is stopped.
    */
   private boolean networkStarted;
   private boolean gpsStarted;

   public static t a() {
      return instance;
   }

   private t() {
      sender.a(new c(configuration.getConnectionString()));

      // create pending intent for network location updates
      Intent intent = new Intent(context, EngagementService.class);
      intent.setAction("com.microsoft.azure.engagement.intent.action.LOCATION_REAL_TIME_CHANGED");
      this.networkIntent = PendingIntent.getService(context, 0, intent, 0);
   }

   private void stopNetworkUpdates() {
      // The guard makes this a no-op when network updates are not running, as can happen from b()
      // or d().
      if (networkStarted) {
         locationManager.removeUpdates(networkIntent);
         networkStarted = false;
         log.b("Real time location report stopped for provider=network");
      }
   }

   private void stopGpsUpdates() {
      if (gpsStarted) {
         locationManager.removeUpdates(this);
         gpsStarted = false;
         log.b("Real time location report stopped for provider=gps");
      }
   }

   /**
    * Each setting is on if either the configuration or the manifest metadata enables it. Network
    * needs coarse or fine permission; GPS also needs the fine flag and fine permission. Network
    * keeps running in the background only when the background flag is set; GPS runs only while an
    * activity is in the foreground.
    */
   private void updateProviders() {
      Bundle metaData = EngagementUtils.getMetaData(context);
      boolean realTimeEnabled = configuration.isRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime");
      boolean backgroundBeacon = configuration.isBackgroundRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime:background");
      boolean aggressiveGps = configuration.isFineRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime:fine");
      // For example, real-time enabled with only coarse permission granted and a network provider
      // present gives useNetwork true but useGps false.
      boolean useNetwork = realTimeEnabled && (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED || context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) && locationManager.getProvider("network") != null;
      boolean useGps = realTimeEnabled && aggressiveGps && context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && locationManager.getProvider("gps") != null;

      // start / stop network location provider
      if (useNetwork && (backgroundBeacon || foreground)) {
         if (!networkStarted) {
            // At least 60 s and 50 m between network fixes, delivered to EngagementService through
            // the PendingIntent.
            locationManager.requestLocationUpdates("network", 60000L, 50.0F, networkIntent);
            networkStarted = true;
            log.b("Real time location report started for provider=network");
         }
      } else {
         stopNetworkUpdates();
      }

      // start / stop gps location provider
      if (useGps && foreground) {
         if (!gpsStarted) {
            // GPS asks for tighter limits, 10 s and 10 m, with fixes delivered to
            // onLocationChanged.
            locationManager.requestLocationUpdates("gps", 10000L, 10.0F, this);
            gpsStarted = true;
            log.b("Real time location report started for provider=gps");
         }
      } else {
         stopGpsUpdates();
      }
   }

   public final void a(Location location) {
      // Fixes are ignored entirely while sender.a().a() returns null.
      if (sender.a().a() != null) {
         // Only a strictly newer timestamp is accepted; a fix stamped 1000 arriving after one
         // stamped 1000 is dropped.
         if (lastLocation == null || location.getTime() > lastLocation.getTime()) {
            lastLocation = location;
            log.c("Real time location triggered: provider=" + location.getProvider() + " lat=" + location.getLatitude() + " lon=" + location.getLongitude() + " accuracy=" + location.getAccuracy());
            sender.a(false);
            JSONObject info = new JSONObject();
            try {
               info.put("lat", location.getLatitude());
               info.put("lon", location.getLongitude());
               info.put("accuracy", location.getAccuracy());
            } catch (JSONException e) {
               // Rethrown unchecked, so a JSON error aborts this report rather than sending
               // partial data.
               throw new RuntimeException(e);
            }

            // Age in milliseconds at send time; a fix stamped 5000 ms before now gives 5000.
            long age = System.currentTimeMillis() - location.getTime();
            sender.a(info, age, new s.d() {
               @Override
               public final void a(s.c request) {
                  // -1 and 401, 403, 404 and 410 fall through to b(), ending all reporting until
                  // providers are restarted; every other code leaves reporting running.
                  switch (request.a) {
                     case -1:
                     case HttpURLConnection.HTTP_UNAUTHORIZED:
                     case HttpURLConnection.HTTP_FORBIDDEN:
                     case HttpURLConnection.HTTP_NOT_FOUND:
                     case HttpURLConnection.HTTP_GONE:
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
      sender.a(sessionId);
   }

   /**
    * The configuration is replaced before updateProviders() runs, so the new flags decide which
    * providers run.
    */
   public final void a(EngagementConfiguration configuration, c requestConfig) {
      this.configuration = configuration;
      sender.a(requestConfig);
      updateProviders();
   }

   /**
    * The foreground flag is left alone, so a later c() or configuration update can start providers
    * again.
    */
   public final void b() {
      stopNetworkUpdates();
      stopGpsUpdates();
      lastLocation = null;
   }

   public final void c() {
      // The flag is set before updateProviders() so that providers that depend on it can start.
      this.foreground = true;
      updateProviders();
   }

   /**
    * GPS always stops here; network keeps running only if both the real-time and background flags
    * are set.
    */
   public final void d() {
      // keep network updates only if background real-time report is enabled
      Bundle metaData = EngagementUtils.getMetaData(context);
      boolean realtime = configuration.isRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime");
      boolean backgroundBeacon = configuration.isBackgroundRealtimeLocationReport() || metaData.getBoolean("engagement:locationReport:realTime:background");
      boolean realTimeEnabled = realtime && backgroundBeacon;
      if (!realTimeEnabled) {
         stopNetworkUpdates();
      }

      stopGpsUpdates();

      // The flag is cleared without calling updateProviders(), so providers are not re-evaluated.
      this.foreground = false;
   }

   /**
    * GPS fixes reach the reporting logic in a(Location) through this callback.
    */
   @Override
   public final void onLocationChanged(Location location) {
      a(location);
   }

   /**
    * Provider and status callbacks are ignored; only updateProviders, b() and d() change which
    * updates run.
    */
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
