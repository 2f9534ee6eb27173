/*
 * Forwards each received intent, made explicit for GCMIntentService, through startWakefulService,
 * which holds a wake lock until the service releases it with completeWakefulIntent.
 */
package com.dalnetix.drivesmart.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the push messages and hands them to GCMIntentService, keeping the device awake until
 * the service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		startWakefulService(context, intent.setComponent(new ComponentName(context, GCMIntentService.class)));
	}
}
