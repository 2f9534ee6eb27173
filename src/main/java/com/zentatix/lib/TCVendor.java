/*
 * Abstract base for vendors that receive hits over the local broadcast bus and queue them for
 * processing. After registerBroadcastReceiver, a "Hit Execute" intent carrying a TCHit under
 * "data" becomes a TCVendorOperation in this vendor's own queue. That operation calls the
 * subclass's processHit when the queue runs it. The queue is built unbatched and in the WAITING
 * state, and sentHit starts at zero.
 */
package com.zentatix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public abstract class TCVendor extends BroadcastReceiver implements ITCEventListener {
	/* vendor ID (ex: "appsFlyer|1.0|generic" (name|major.minor|custom) */
	public String		ID;
	/* Application context for specific calls */
	volatile protected Context appContext;
	/*  vendor queue */
	public TCWaitingQueue<TCVendorOperation>	queue = new TCWaitingQueue<TCVendorOperation>();
	public int sentHit;
	
	// MARK: - Initializers & Singleton

	/**
	 * Constructor
	 */
	public TCVendor() {
		this.queue.setBatching(ETCBatchingType.NOBATCHING, 0);
		this.queue.setQueueState(ETCWaitingQueueState.WAITING);
		this.sentHit = 0;
	}
	
	
	public static String vendorIDForLibID(String libID) {
		String vendorID = "unknownVendor|0.0|generic";
		// Only "-1" maps to the custom URL vendor; for example "7" yields
		// "unknownVendor|0.0|generic", and a null libID throws a NullPointerException.
		if (libID.equals("-1")) {
			vendorID = "customURL|1.0|generic";
		}
		return vendorID;
	}
	
	/** Receiver of notification TCNotification */
	@Override
	public void onReceive(Context context, Intent intent) {
		String intentName = intent.getAction();
		if (intentName != null) {
			if (intentName.equals("TCNotification: Hit Execute")) {
				TCHit hit = intent.getParcelableExtra("data");
				if (hit != null) {
					TCVendorOperation operation = new TCVendorOperation(this, hit);
					this.queue.add(operation);
				} else {
					TCLogger.getInstance().logMessage("Error in TCVendor, we have a hit execute but the hit inside is null", Log.ERROR);
				}
			} else if (!intentName.equals("TCNotification: Vendor Found")) {
				// Any action other than the two handled ones reports a vendor error through
				// appContext, so registerBroadcastReceiver must run first.
				Intent notification = new Intent("TCNotification: Vendor Error");
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(notification);
			}
		}
	}
	
	@Override
	public void registerBroadcastReceiver(Context c) {
		this.appContext = c;
		LocalBroadcastManager localBroadCast = LocalBroadcastManager.getInstance(c);
		localBroadCast.registerReceiver(this, new IntentFilter("TCNotification: Vendor Found"));
		localBroadCast.registerReceiver(this, new IntentFilter("TCNotification: Hit Execute"));
	}
	
	/**
	 * Called by TCVendorOperation for each hit taken from the queue.
	 */
	protected abstract void processHit(TCHit hit);
}
