/*
 * Gives a second name to the network check, passing the context straight on to UtilsConnection.
 */
package com.dalnetix.drivesmart.util;

import android.content.Context;

public class UtilsNetwork {

    /**
     * True when the device is connected to a network (see UtilsConnection).
     */
    public static boolean isConnected(Context context) {
        return UtilsConnection.isNetworkAvailable(context);
    }
}
