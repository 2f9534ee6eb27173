// Stand-in for Google Play services' GooglePlayServicesClient (the pre-7.0 client API, not served here):
// the callbacks a client calls when it connects, disconnects or fails to connect.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
    void connect();

    void disconnect();

    boolean isConnected();

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
