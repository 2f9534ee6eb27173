/*
 * One instance per site and container. It runs the library's initialisation, records visit counts
 * and times in preferences, and exposes them as dynamic variables through a delegating store. App
 * variables passed to execute become TCAppVarsOperation entries in a queue that stays OFFLINE
 * until a non-null container is set. Once released, each one is matched against the container's
 * tags, and every matching tag is sent to the dispatcher as a hit. Configuration broadcasts are
 * handed to the container factory, and pending app variables are saved and cleared on background,
 * then replayed on foreground.
 */
package com.zentatix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Entry point of the library for one site and container. It initialises the library, holds the
 * container (the shipped or saved configuration, refreshed from the CDN) and turns app variables
 * into hits. App variables given before a container is set wait in a queue. It is also the
 * store of the visit variables.
 */
public class ZentaTix extends BroadcastReceiver implements ITCDynamicStore, ITCEventListener {

    private int siteID;
    private int containerID;
    private Context appContext;
    /**
     * Null until a container is set; while it is null, the queue keeps app variables from being
     * processed.
     */
    private TCContainer container;
    private TCContainerFactory containerFactory;
    private TCDynamicStore dynamicStoreDelegate = new TCDynamicStore();
    /**
     * Holds app variables until a container exists, and while the queue is offline.
     */
    private TCWaitingQueue<TCAppVarsOperation> queue = new TCWaitingQueue<TCAppVarsOperation>();

    public ZentaTix(int siteID, int containerID, Context context) {
        this.siteID = siteID;
        this.containerID = containerID;
        // Only the application context is kept, so the instance never holds on to an activity.
        this.appContext = context.getApplicationContext();
        new TCInitialisation(appContext);
        // held until a container is set
        queue.setQueueState(ETCWaitingQueueState.OFFLINE);
        // Visit variables are stored before any app variables can be processed.
        setVisitVariables();
        registerBroadcastReceiver(appContext);
        containerFactory = new TCContainerFactory(siteID, containerID, appContext);
        // If the default container is null, the queue stays OFFLINE and execute only queues.
        setContainer(containerFactory.defaultContainer());
    }

    public TCContainer getContainer() {
        return container;
    }

    /**
     * Passing null leaves the queue in whatever state it already has.
     */
    public void setContainer(TCContainer container) {
        this.container = container;
        if (container != null) {
            // Moving to WAITING runs every held app variable, in the order they were given.
            queue.setQueueState(ETCWaitingQueueState.WAITING);
        }
    }

    /**
     * Fires the tags whose rules match these app variables (once a container is set).
     */
    public void execute(TCAppVars appVars) {
        // If a container is set, the operation may be processed before this returns.
        queue.add(new TCAppVarsOperation(this, appVars));
    }

    public void processAppVars(TCAppVars appVars) {
        TCLogger.getInstance().logMessage(appVars.toString(), Log.DEBUG);
        // This instance is passed as the dynamic store, so the visit variables can be used by tag
        // rules.
        for (TCTag tag : TCCheckCondition.findTagsInContainer(container, appVars, this)) {
            TCDispatcher.getInstance().dispatchHitToOperationQueue(new TCHit(tag));
        }
    }

    /**
     * A new visit starts with each new process: the visit count and the first, last and current
     * visit times (seconds) are kept in the preferences.
     */
    private void setVisitVariables() {
        // A process id that differs from the stored one marks a new visit. A second instance in
        // the same process only re-reads the stored values.
        String pid = "" + Process.myPid();
        String now = "" + TCState.getInstance().getNow();
        // Every key is formatted with the site and container, so each pair keeps its own counts;
        // Locale.US keeps the digits ASCII.
        String pidKey = String.format(Locale.US, TCConstants.TC_LAST_PID, siteID, containerID);
        String visitsKey = String.format(Locale.US, TCConstants.TC_NUMBER_VISITS, siteID, containerID);
        String firstKey = String.format(Locale.US, TCConstants.TC_DATE_FIRST_VISIT, siteID, containerID);
        String lastKey = String.format(Locale.US, TCConstants.TC_DATE_LAST_VISIT, siteID, containerID);
        String currentKey = String.format(Locale.US, TCConstants.TC_DATE_CURRENT_VISIT, siteID, containerID);
        if (!pid.equals(TCSharedPreferences.retrieveInfoFromSharedPreferences(pidKey, appContext))) {
            String visits = TCSharedPreferences.retrieveInfoFromSharedPreferences(visitsKey, appContext);
            String previous = TCSharedPreferences.retrieveInfoFromSharedPreferences(currentKey, appContext);
            TCSharedPreferences.saveInfoToSharedPreferences(pid, pidKey, appContext);
            // The count goes from "" to "1" on the first visit, or from "4" to "5" later on.
            TCSharedPreferences.saveInfoToSharedPreferences("" + (visits.isEmpty() ? 1 : Integer.parseInt(visits) + 1), visitsKey, appContext);
            // On the very first visit there is no previous current time, so first, last and
            // current all become now.
            if (previous.isEmpty()) {
                TCSharedPreferences.saveInfoToSharedPreferences(now, firstKey, appContext);
                previous = now;
            }
            // The previous current time becomes the last visit: with a stored current of T1 and
            // now T2, last becomes T1 and current becomes T2.
            TCSharedPreferences.saveInfoToSharedPreferences(previous, lastKey, appContext);
            TCSharedPreferences.saveInfoToSharedPreferences(now, currentKey, appContext);
        }
        // The variables are always reloaded from preferences, whether or not a new visit was
        // recorded.
        put(TCConstants.kTCPredefinedVariable_NumberVisit, TCSharedPreferences.retrieveInfoFromSharedPreferences(visitsKey, appContext));
        put(TCConstants.kTCPredefinedVariable_TimestampFirstVisit, TCSharedPreferences.retrieveInfoFromSharedPreferences(firstKey, appContext));
        put(TCConstants.kTCPredefinedVariable_TimestampLastVisit, TCSharedPreferences.retrieveInfoFromSharedPreferences(lastKey, appContext));
        put(TCConstants.kTCPredefinedVariable_TimestampCurrentVisit, TCSharedPreferences.retrieveInfoFromSharedPreferences(currentKey, appContext));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentName = intent.getAction();
        if (TCConstants.kTCNotificationConfigurationResponse.equals(intentName) || TCConstants.kTCNotificationConfigurationError.equals(intentName)) {
            // an error carries no content: the factory then only ends its download
            containerFactory.containerForConfigurationString(intent.getStringExtra(TCConstants.kTCUserInfoContentKey), this);
        } else if (TCConstants.kTCNotificationOnBackground.equals(intentName)) {
            // Saving comes before clearing; getOperations returns a copy, so the saved list
            // survives the clear.
            TCLogger.getInstance().writeZentaTixOfflineData(queue.getOperations(), siteID, containerID);
            queue.clearAllOperationInQueue();
        } else if (TCConstants.kTCNotificationOnForeground.equals(intentName)) {
            ArrayList<TCAppVars> saved = TCLogger.getInstance().restoreZentaTixOfflineData(siteID, containerID);
            // Replayed through execute, so they wait again if there is still no container.
            for (TCAppVars appVars : saved) {
                execute(appVars);
            }
        }
    }

    @Override
    public void registerBroadcastReceiver(Context context) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
        broadcaster.registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationConfigurationResponse));
        broadcaster.registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationConfigurationError));
        broadcaster.registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationOnBackground));
        broadcaster.registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationOnForeground));
    }

    @Override
    public void put(String key, String value) { dynamicStoreDelegate.put(key, value); }

    @Override
    public String get(String key) { return dynamicStoreDelegate.get(key); }

    @Override
    public String remove(String key) { return dynamicStoreDelegate.remove(key); }
}
