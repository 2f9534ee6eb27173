/*
 * Handles push intents that GCMBroadcastReceiver passes to this background service. Send-error and
 * deleted messages are only logged. For a regular message, it reads the numeric notificationType
 * and the alert text from the extras, picks a title resource by type, and hands everything to
 * UtilsNotification.sendNotification. Any parse failure is logged through AdTracker, and no
 * notification is sent. The intent is handed back to the receiver at the end, whatever branch ran.
 */
package com.dalnetix.drivesmart.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalnetix.drivesmart.Application;
import com.dalnetix.drivesmart.Constants;
import com.dalnetix.drivesmart.gu.R;
import com.dalnetix.drivesmart.util.AdTracker;
import com.dalnetix.drivesmart.util.UtilsNotification;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * GCM intent service for create notifications
 */
public class GCMIntentService extends IntentService {

	public GCMIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		Log.d("push", "RECIBIMOS PUSH!!!");

		// An intent with no extras skips all processing but still reaches the completion call
		// below.
		if (extras != null && !extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.d("push", "RECIBIMOS PUSH! -> MESSAGE_TYPE_SEND_ERROR");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.d("push", "RECIBIMOS PUSH! -> MESSAGE_TYPE_DELETED");
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.d("push", "Push received!");

				try {
					// A missing or non-numeric notificationType makes parseInt throw, and the
					// catch below then drops the push.
					int id = Integer.parseInt(intent.getExtras().getString("notificationType"));
					String msg = intent.getExtras().getString("alert");
					Log.d("push", "ID --> " + id + " ; MSG --> " + msg);
					// The -1 values remain for every type except friend accepted; titleId also
					// stays -1 for any type the switch does not list.
					int userId = -1;
					int titleId = -1;

					switch (id){
						case Constants.NOTIFICATION_SHARE_FRIENDS:
							// Title if we receive a friend invitation
							titleId = R.string.friend_push_notification_title;
							break;

						case Constants.NOTIFICATION_FRIEND_ACCEPTED:
							// Title if we receive an invitation confirmation
							titleId = R.string.friend_accepted_push_notification_title;
							// Only this type reads friendId, and a missing or bad value aborts the
							// notification through the catch.
							String userString = intent.getExtras().getString("friendId");
							userId = Integer.parseInt(userString);
							Log.d("push", "USER ID --> " + userString);

							break;

						default:

							break;
					}
					UtilsNotification.sendNotification(Application.getContext(), id, titleId, msg, userId);
				} catch (Exception e) {
					e.printStackTrace();
					AdTracker.logError(e, "Error parsing information from push");
				}

			}
		}

		// Signals the receiver that started this intent that the work is finished, whether or not
		// a notification was sent.
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
}
