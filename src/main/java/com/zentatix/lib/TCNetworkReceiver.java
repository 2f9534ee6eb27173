/*
 * Watches system connectivity changes, records the current connection type, and reports them as
 * local broadcasts. It sends Up or Down only when reachability flips, or once unconditionally on
 * registration; "Internet Changed" goes out on every update.
 */
package com.zentatix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Connectivity receiver: broadcasts "Internet Up" / "Internet Down" when reachability changes
 * (and the current state once, on registration), and "Internet Changed" on every change.
 */
public class TCNetworkReceiver extends BroadcastReceiver implements ITCEventListener {

    /**
     * Starts false, so without the first flag an offline start would never broadcast Down.
     */
    public Boolean oldReachability = false;
    private String connectionType = "-";

    /**
     * @return "WIFI", "MOBILE", "OTHER" or "-" when not connected
     */
    public String getConnectionType() {
        return connectionType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        update(context, false);
    }

    /**
     * first forces the Up/Down broadcast even when reachability matches oldReachability.
     */
    private void update(Context context, boolean first) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unreachable and type "-".
        Boolean reachable = info != null && info.isConnected();
        if (!reachable) {
            connectionType = "-";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            connectionType = "WIFI";
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            connectionType = "MOBILE";
        } else {
            connectionType = "OTHER";
        }
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        // Boolean.equals compares values, so the broadcast goes out only on a real flip; for
        // example, WIFI to MOBILE while connected sends only Changed.
        if (first || !reachable.equals(oldReachability)) {
            oldReachability = reachable;
            broadcaster.sendBroadcast(new Intent(reachable ? TCConstants.kTCNotificationInternetUp : TCConstants.kTCNotificationInternetDown));
        }
        // Sent on every update, including the first one and type-only changes.
        broadcaster.sendBroadcast(new Intent(TCConstants.kTCNotificationInternetChanged));
    }

    @Override
    public void registerBroadcastReceiver(Context context) {
        // Registered on the real context, not LocalBroadcastManager, because CONNECTIVITY_ACTION
        // is a system broadcast; the state is then reported once at once.
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        update(context, true);
    }
}
