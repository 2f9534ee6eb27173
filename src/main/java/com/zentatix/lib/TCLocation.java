/*
 * Connects to Google Play Services location only when the services report success at construction,
 * then streams high-accuracy fixes into TCState. The constructor starts an asynchronous connect,
 * and onConnected asks for updates. Each fix is passed to TCState, and a disconnect marks the
 * location unavailable there. The battery hooks pause and resume updates, but only on a connected
 * client.
 */
package com.zentatix.lib;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

public class TCLocation implements  com.google.android.gms.common.GooglePlayServicesClient.ConnectionCallbacks,
        com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener,
        LocationListener
{
    LocationRequest locationRequest;
    LocationClient locationClient;
    Context applicationContext;
    /**
     * Holds the availability code; when it is not SUCCESS, locationRequest and locationClient stay
     * null.
     */
    int GPSResult;

    public TCLocation(Context applicationContext)
    {
        this.applicationContext = applicationContext;

        this.GPSResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.applicationContext);
        if(this.GPSResult == ConnectionResult.SUCCESS)
        {
            locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // The interval is in milliseconds, so 10 asks for updates as often as the provider can
            // give them.
            locationRequest.setInterval(10);
            locationClient = new LocationClient(applicationContext, this, this);
            // connect() returns at once; the outcome arrives later in onConnected or
            // onConnectionFailed.
            locationClient.connect();
        }
    }

    // GooglePlayServicesClient.ConnectionCallbacks
    @Override
    public void onConnected(Bundle dataBundle)
    {
        // Updates can only be requested on a connected client, which is why this happens here and
        // not in the constructor.
        locationClient.requestLocationUpdates(locationRequest, this);
    }

    @Override
    public void onDisconnected()
    {
        TCState.getInstance().locationUnavailable();
    }

    // GooglePlayServicesClient.OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        TCLogger.getInstance().logMessage("Location error: " + result.getErrorCode(), Log.ERROR);
    }

    // LocationListener
    @Override
    public void onLocationChanged(Location location)
    {
        // The argument order is longitude first, then latitude.
        TCState.getInstance().setLongitudeLatitude(location.getLongitude(), location.getLatitude());
    }

    public void onLowBattery()
    {
        // no client when Google Play Services are unavailable
        if(locationClient != null && locationClient.isConnected())
        {
            // Stopping updates alone would leave TCState with the last fix, so the location is
            // also marked unavailable.
            locationClient.removeLocationUpdates(this);
            TCState.getInstance().locationUnavailable();
        }
    }

    public void onBatteryAvailable()
    {
        // Updates can be requested again only on a connected client; a disconnected one asks for
        // them in onConnected.
        if(locationClient != null && locationClient.isConnected())
        {
            locationClient.requestLocationUpdates(locationRequest, this);
        }
    }
}
