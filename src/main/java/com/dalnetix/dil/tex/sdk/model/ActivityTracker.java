/*
 * Turns phone-call state changes, SMS content changes and incoming SMS broadcasts into Event
 * records for the service's current trip. enableTracking(true) registers two receivers and one
 * content observer with the CollectorService, and enableTracking(false) removes them. Every source
 * ends in triggerEvent, which stores a FixTriggeredEvent and a ProcessingQueue entry holding it
 * within one callBatchTasks call.
 */
package com.dalnetix.dil.tex.sdk.model;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalnetix.dil.tex.sdk.service.CollectorService;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;

import java.sql.SQLException;
import java.util.concurrent.Callable;

public class ActivityTracker {
    private CollectorService mContext;
    private AxaDataSqliteHelper mDatabaseHelper;

    private static final String BROADCAST_CALL_STATE = "android.intent.action.PHONE_STATE";
    private BroadcastReceiver _phoneStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BROADCAST_CALL_STATE.equals(action)) {

                // Starts as CALL_IDLE, so a missing or unrecognised EXTRA_STATE is also logged and
                // stored as CALL_IDLE. For example, OFFHOOK gives CALL_BUSY.
                Event event = Event.CALL_IDLE;
                String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_IDLE.equals(extra)) {
                    event = Event.CALL_IDLE;
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra)) {
                    event = Event.CALL_BUSY;
                } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(extra)) {
                    event = Event.CALL_RINGING;
                }

                Log.d("ActivityTracker", "Call state: " + event);
                triggerEvent(event);
            }
        }
    };

    private static final Uri SMS_STATUS_URI = Uri.parse("content://sms");
    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * tracker, and onChange is delivered on that thread.
     */
    private ContentObserver mSmsObserver = new SmsContentObserver(new Handler());

    private class SmsContentObserver extends ContentObserver {
        public SmsContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Queries all SMS rows with the provider's default order and inspects only the first
            // row. A type of 2 stores SMS_SENT, and any other type stores nothing.
            Cursor sms_sent_cursor = mContext.getContentResolver().query(SMS_STATUS_URI, null, null, null, null);
            if (sms_sent_cursor != null) {
                if (sms_sent_cursor.moveToFirst()) {
                    String protocol = sms_sent_cursor.getString(sms_sent_cursor
                            .getColumnIndex("protocol"));
                    // Message type 2 is a sent message
                    if (sms_sent_cursor.getInt(sms_sent_cursor.getColumnIndex("type")) == 2) {
                        triggerEvent(Event.SMS_SENT);
                    }
                }
                // The cursor is closed whether or not it had a first row.
                sms_sent_cursor.close();
            }
        }
    }

    /**
     * Each matching broadcast stores one SMS_RECEIVED event; the intent's contents are never read.
     */
    private BroadcastReceiver mSmsListener = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            triggerEvent(Event.SMS_RECEIVED);
        }
    };


    public ActivityTracker(CollectorService context, AxaDataSqliteHelper databaseHelper) {
        mContext = context;

        mDatabaseHelper = databaseHelper;
    }

    public void enableTracking(boolean enable) {
        if (enable) {
            // Events:
            IntentFilter phoneStateIntentFilter = new IntentFilter();
            phoneStateIntentFilter.addAction(BROADCAST_CALL_STATE);

            mContext.registerReceiver(this._phoneStateReceiver, phoneStateIntentFilter);

            ContentResolver contentResolver = mContext.getContentResolver();
            contentResolver.registerContentObserver(SMS_STATUS_URI, true, mSmsObserver);

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.provider.Telephony.SMS_RECEIVED");

            mContext.registerReceiver(mSmsListener, filter);
        } else {
            // Not really serious
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. Catching it here lets a disable before any enable, or a second
                // disable, just log. The separate try blocks still attempt the SMS unregistrations
                // if this one fails.
                mContext.unregisterReceiver(_phoneStateReceiver);
            } catch (IllegalArgumentException e) {
                Log.d("ActivityTracker", "Not serious: " + e.getMessage());
            }

            try {
                mContext.getContentResolver().unregisterContentObserver(
                        mSmsObserver);

                mContext.unregisterReceiver(mSmsListener);
            } catch (IllegalArgumentException e) {
                Log.d("ActivityTracker", "Not serious: " + e.getMessage());
            }
        }

    }

    /**
     * Any exception, including one from the batch call, is only printed, so the event is dropped
     * and the caller is not told.
     */
    public void triggerEvent(final Event event) {
        try {
            mDatabaseHelper.getMotionDao().callBatchTasks(
                    new Callable<Void>() {
                        @Override
                        public Void call() throws Exception {
                            FixTriggeredEvent triggeredEvent = new FixTriggeredEvent(mContext.getCurrentTrip(), event);
                            // The queue entry reuses the event's timestamp, so the entry and the
                            // event carry the same time.
                            ProcessingQueue queueElement = new ProcessingQueue(triggeredEvent.timestamp, mContext.getCurrentTrip());
                            queueElement.event = triggeredEvent;
                            // The event row is written first, then the queue row that refers to
                            // the same event object.
                            mDatabaseHelper.getTriggeredDao().create(triggeredEvent);
                            mDatabaseHelper.getProcessingQueueDao().create(queueElement);
                            return null;
                        }
                    });
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
