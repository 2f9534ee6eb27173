package com.dalnetix.drivesmart.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dalnetix.drivesmart.gu.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Task to get the new GCM ID of the device
 */
public class RegisterIdTask extends AsyncTask<Void, Void, String> {


	private static final String TAG = "RegisterIdTask";


	private Context context;
	private String regid = "";
	private GoogleCloudMessaging gcm;



	public RegisterIdTask(Context context, GoogleCloudMessaging gcm){
		this.context = context;
		this.gcm = gcm;
	}



	/**
	 * Falls back to the shared GoogleCloudMessaging instance when none was given. On IOException
	 * regid stays empty. The value returned is regid, not msg.
	 */
	@Override
	protected String doInBackground(Void... params) {
		String msg = "";
		try {
			if (gcm == null) {
				gcm = GoogleCloudMessaging.getInstance(context);
			}

			String idProjectNumber = context.getResources().getString(R.string.google_project_number);

			if (idProjectNumber != null && !idProjectNumber.isEmpty() && gcm!=null) {
				Log.d("gcm", "registering project number: " + idProjectNumber + " --> " + context.getResources().getString(R.string.app_id));
				regid = gcm.register("YOUR_GCM_SENDER_ID_1", "YOUR_GCM_SENDER_ID_2", "YOUR_GCM_SENDER_ID_3");
			}

			msg = "Device registered, registration ID=" + regid;

			Log.d(TAG, msg);
		} catch (IOException ex) {
			msg = "Error :" + ex.getMessage();
		}

		return regid;
	}


	@Override
	protected void onPostExecute(String registrationId) {
		super.onPostExecute(registrationId);

		// regid equals the returned registrationId here. The server is told only about a non-empty id.
		if(!regid.isEmpty()) {
			// GCM-id received, send it to our server
			GCMManager.sendDeviceId(registrationId);
		}

	}
}
