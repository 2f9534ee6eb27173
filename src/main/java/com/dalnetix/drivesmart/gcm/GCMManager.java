/*
 * Push registration runs in two steps: registerId checks Google Play services and starts
 * RegisterIdTask, and sendDeviceId posts the id through WebServices.updateDeviceData.
 */
package com.dalnetix.drivesmart.gcm;

import android.content.Context;
import android.util.Log;

import com.dalnetix.drivesmart.webservices.WebServiceRequest;
import com.dalnetix.drivesmart.webservices.WebServices;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

/**
 * Registers the device for push (GCM) and tells the server its registration id.
 */
public class GCMManager {

	private static final String TAG = "gcm";

	/**
	 * Needs Google Play services; RegisterIdTask gets the id and then calls sendDeviceId.
	 */
	public static void registerId(Context context) {
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		// GoogleCloudMessaging can't register without Play services, so any other result code is
		// logged and nothing else happens.
		if (result == ConnectionResult.SUCCESS) {
			new RegisterIdTask(context, GoogleCloudMessaging.getInstance(context)).execute();
		} else {
			Log.d(TAG, "Google Play services not available: " + result);
		}
	}

	public static void sendDeviceId(String regId) {
		WebServices.updateDeviceData(regId, new WebServiceRequest.WebServicesCallback() {
			@Override
			public void onWebServiceResponse(WebServices.RequestType type, WebServices.ServiceError error, byte[] data, JSONObject json) {
				// The response is only logged; a failed update is not retried here.
				Log.d(TAG, "updateDeviceData --> " + error);
			}
		});
	}
}
