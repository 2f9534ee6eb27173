/*
 * A process-wide singleton turns local "HTTP Request" and "Configuration Request" broadcasts into
 * TCHTTPOperation objects held in one TCWaitingQueue. The queue and the TCNetworkReceiver are
 * wired up once, in registerBroadcastReceiver, so the queue goes OFFLINE and back to WAITING as
 * connectivity changes. execute hands an operation to a fixed thread pool, which calls perform
 * with the stored application context. On going to the background, the pending operations are
 * saved through TCLogger and the queue is emptied; on returning to the foreground, the saved ones
 * are rebuilt and added again.
 */
package com.zentatix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives "HTTP Request" and "Configuration Request" and performs them through its queue, which
 * holds them while the Internet is down. Pending requests are saved when the app goes to the
 * background and queued again when it returns.
 */
public class TCNetworkManager extends BroadcastReceiver implements ITCEventListener {

    /**
     * volatile is what makes the double-checked locking in getInstance work: another thread can
     * never see a reference to a half-built instance.
     */
    private static volatile TCNetworkManager INSTANCE = null;

    /**
     * This stays null until the first registerBroadcastReceiver call. It doubles as the guard
     * against registering twice, and any operation that runs before then receives null in perform.
     */
    private volatile Context appContext;
    private final TCNetworkReceiver networkReceiver = new TCNetworkReceiver();
    public TCWaitingQueue<TCHTTPOperation> queue = new TCWaitingQueue<TCHTTPOperation>();
    /**
     * Operations run on up to kTCCorePoolSize pool threads, never on the caller's thread, so two
     * operations may run at the same time.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(TCConstants.kTCCorePoolSize);

    private TCNetworkManager() {
    }

    public static TCNetworkManager getInstance() {
        // The unsynchronized first check keeps the common path lock-free; the second check inside
        // the lock stops two racing threads from each creating an instance.
        if (INSTANCE == null) {
            synchronized (TCNetworkManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TCNetworkManager();
                }
            }
        }
        return INSTANCE;
    }

    public TCNetworkReceiver getNetworkReceiver() {
        return networkReceiver;
    }

    void execute(final TCHTTPOperation operation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // appContext is read when the task runs, not when it is submitted.
                operation.perform(appContext);
            }
        });
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentName = intent.getAction();
        // Both actions build the same kind of operation; only its type below tells them apart.
        if (TCConstants.kTCNotificationHTTPRequest.equals(intentName) || TCConstants.kTCNotificationConfigurationRequest.equals(intentName)) {
            TCHTTPOperationInformation informations = new TCHTTPOperationInformation();
            informations.URL = intent.getStringExtra(TCConstants.kTCUserInfoURLKey);
            // The request type travels as ETCRequestType's value, not as EType's code.
            String configurationType = "" + ETCRequestType.CONFIGURATION.getValue();
            // Anything other than the configuration value, including a missing extra (equals(null)
            // is false), falls back to HTTP_REQUEST.
            informations.type = configurationType.equals(intent.getStringExtra(TCConstants.kTCUserInfoRequestType))
                    ? TCHTTPOperationInformation.EType.CONFIGURATION_REQUEST
                    : TCHTTPOperationInformation.EType.HTTP_REQUEST;
            // add runs the operation right away when the queue is WAITING; while it is OFFLINE,
            // the operation stays queued.
            queue.add(new TCHTTPOperation(informations));
        } else if (TCConstants.kTCNotificationOnBackground.equals(intentName)) {
            // getOperations returns a copy, so clearing the queue afterwards cannot empty the list
            // already handed to the logger; saving has to come before clearing, or nothing would
            // be kept.
            TCLogger.getInstance().writeNetworkOfflineData(queue.getOperations());
            queue.clearAllOperationInQueue();
        } else if (TCConstants.kTCNotificationOnForeground.equals(intentName)) {
            // Each restored operation is added on its own, so it may run immediately if the queue
            // is online.
            for (TCHTTPOperationInformation informations : TCLogger.getInstance().restoreNetworkManagerOfflineData()) {
                queue.add(new TCHTTPOperation(informations));
            }
        }
    }

    @Override
    public void registerBroadcastReceiver(Context context) {
        // Only the first caller's context is kept; later calls do nothing, so no receiver is
        // registered twice.
        if (appContext == null) {
            appContext = context;
            // The queue registers for Up/Down before the network receiver is registered on the
            // last line, because that registration at once broadcasts the current state.
            queue.registerBroadcastReceiver(context);
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
            broadcaster.registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationHTTPRequest));
            broadcaster.registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationConfigurationRequest));
            broadcaster.registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationOnBackground));
            broadcaster.registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationOnForeground));
            networkReceiver.registerBroadcastReceiver(context);
        }
    }
}
