package com.dalnetix.dil.tex.sdk.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs queued start requests on the worker looper and holds the service weakly, so pending
 * messages do not keep it alive.
 */
public class ServiceHandler extends Handler {

	// ====================================================
	// Fields
	// ====================================================

	private final WeakReference<AxaService> mService;
	
	/**
	 * Constructor.
	 * 
	 * @param looper
	 *            The Looper to use.
	 * @param service
	 *            AxaService object to keep reference of.
	 */
	public ServiceHandler(final Looper looper, final AxaService service) {
		super(looper);
		mService = new WeakReference<AxaService>(service);
	}

	@Override
	public void handleMessage(final Message msg) {
		final AxaService service = mService.get();
		// A service already collected has nobody left to handle the request.
		if (service == null) {
			return;
		}
		// Stored first so subclasses see this request's id.
		service.startId = msg.arg1;
		service.onHandleIntent((Intent) msg.obj);
	}

}
