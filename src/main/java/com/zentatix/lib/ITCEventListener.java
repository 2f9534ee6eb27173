/*
 * Contract for objects that register a broadcast receiver using a supplied Context.
 */
package com.zentatix.lib;

import android.content.Context;

public interface ITCEventListener {
	void registerBroadcastReceiver(Context context);
}
