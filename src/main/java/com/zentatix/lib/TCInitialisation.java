package com.zentatix.lib;

import android.content.Context;

/**
 * This class will be used to allow initialisation of the libraries
 */
public class TCInitialisation
{
    /**
     * Step [4] is the only place the dispatcher gets the context it broadcasts hits with, so this
     * must run before hits are processed. A second construction leaves the dispatcher's first
     * context in place.
     */
    public TCInitialisation(Context applicationContext)
    {
        // [1] -> registering the logger broadcast receiver
        TCLogger.getInstance().registerBroadcastReceiver(applicationContext);

        // [2] -> setting up the network manager
        TCNetworkManager.getInstance().registerBroadcastReceiver(applicationContext);

        // [3] -> giving the application context to the state
        TCState.getInstance().setApplicationContext(applicationContext);

        // [4] Registering the Dispatcher to set event listeners
        TCDispatcher.getInstance().registerBroadcastReceiver(applicationContext);

        // [5] Registering the custom URL broadcast receiver
        TCCustomURL.getInstance().registerBroadcastReceiver(applicationContext);
    }
}
