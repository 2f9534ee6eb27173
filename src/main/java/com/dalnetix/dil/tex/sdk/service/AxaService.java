package com.dalnetix.dil.tex.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dalnetix.dil.tex.sdk.model.Event;

/**
 * Base class for an archetypal Service for the AXA application.
 */
public abstract class AxaService extends Service {
	/** Service prefix. */
	protected static final String SERVICE_PREFIX = "com.dalnetix.dil.tex.sdk.";
	/** Handler to receive messages. */
	protected ServiceHandler serviceHandler;
	/** Service looper. */
	protected Looper serviceLooper;
	/** Service id. */
	protected int startId;

	// ====================================================
	// Inner classes
	// ====================================================

	/**
	 * Interface to implemented by the Tracker that uses this service.
	 */
	public interface TrackerDelegate {
		/**
		 * Triggered when an event is detected.
		 * 
		 * @param event
		 *            Type of event detected.
		 */
		void onEventDetected(Event event);

		/**
		 * Triggered when the OBD2 device's connection state changes.
		 */
		void onObd2ConnectionChange();
	}

	// ====================================================
	// Abstract methods
	// ====================================================

	/**
	 * Returns the TAG to identify log messages.
	 * 
	 * @return Log TAG.
	 */
	protected abstract String getLogTag();

	/**
	 * Handles an action received from Intent.
	 * 
	 * @param action
	 *            Action to be handled.
	 * @param extras
	 *            Extras should the intent necessitate it.
	 */
	protected abstract void handleAction(String action, Bundle extras);

	// ====================================================
	// From Service
	// ====================================================

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Intents are handled one at a time, in arrival order, on this dedicated thread instead of
		// the main thread, so handleAction may block without stalling the UI.
		final HandlerThread workerThread = new HandlerThread(getClass().getName() + ":WorkerThread");
		workerThread.start();
		serviceLooper = workerThread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means any bindService call gets no binder; clients must send actions
		// through startService instead.
		Log.w(getLogTag(), "onBind called, but binding no longer supported.");
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// The start id travels in arg1 and the intent in obj; ServiceHandler reads both back on
		// the worker thread.
		final Message message = serviceHandler.obtainMessage();
		message.arg1 = startId;
		message.obj = intent;
		serviceHandler.sendMessage(message);

		// With NOT_STICKY, if the process is killed the system does not recreate the service until
		// a new start request arrives.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Handle an intent when its message arrives on the worker thread.
	 * 
	 * @param intent
	 *            Intent to be handled.
	 */
	protected void onHandleIntent(final Intent intent) {
		// A null intent or one without an action is logged and dropped, so handleAction never gets
		// a null action; its extras may still be null.
		if (intent != null && intent.getAction() != null) {
			final String action = intent.getAction();
			Log.d(getLogTag(), "Collector action received: " + action);

			handleAction(action, intent.getExtras());

		} else {
			Log.d(getLogTag(), "Null intent received");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// quit() discards messages still queued, so intents not yet handled are dropped.
		serviceLooper.quit();
		stopForeground(true);
	}

	// ====================================================
	// Service control
	// ====================================================

	/**
	 * Sends an Action to a Service
	 * 
	 * @param context
	 *            Application context.
	 * @param clazz
	 *            Class to which the action will be sent.
	 * @param action
	 *            Action to send.
	 * @param extras
	 *            Extras to add to action.
	 */
	public static void sendActionToService(final Context context, final Class clazz, final String action, final Bundle extras) {

		final Intent startIntent = new Intent(context, clazz);
		startIntent.setAction(action);
		// With null extras the intent carries none, and the receiving handleAction then gets null
		// extras.
		if (extras != null) {
			startIntent.putExtras(extras);
		}

		context.startService(startIntent);
	}
}
