/*
 * Posts and cancels system notifications keyed by an int id and shows a simple error dialog; the
 * id selects the PendingIntent and the notification to replace or cancel.
 */
package com.dalnetix.drivesmart.util;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dalnetix.drivesmart.MainActivity;
import com.dalnetix.drivesmart.gu.R;

public class UtilsNotification {

	/**
	 * Shows a system notification under the given id. Tapping it opens MainActivity with the int
	 * extras "notificationId" (the id) and "userId". A titleId of -1 shows the app name.
	 */
	public static void sendNotification(Context context, int id, int titleId, String message, int userId) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.putExtra("notificationId", id);
		intent.putExtra("userId", userId);
		// NEW_TASK allows starting from a non-activity context; SINGLE_TOP with CLEAR_TOP reuses
		// an existing MainActivity instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Extras don't count when PendingIntents are matched, so the id as request code keeps one
		// PendingIntent per notification; FLAG_UPDATE_CURRENT puts the latest extras into it.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(titleId == -1 ? R.string.app_name : titleId))
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setDefaults(Notification.DEFAULT_ALL)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again under the same id replaces the shown notification instead of adding one.
		manager.notify(id, notification);
	}

	public static void removeNotification(Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(id);
	}

	public static void showAlertError(Context context, int messageId, int buttonId) {
		// A null listener means the button only closes the dialog.
		new AlertDialog.Builder(context)
				.setTitle(R.string.general_error)
				.setMessage(messageId)
				.setPositiveButton(buttonId, null)
				.show();
	}
}
