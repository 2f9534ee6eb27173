package com.zentatix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * this class is the class that will deal with hits, where they've be created from TCContainer.
 * They are added to the basic hit stack -in-house class-.
 */
public class TCDispatcher extends BroadcastReceiver implements ITCEventListener
{
	private int ID = 0;
	private int totalHitSent = 0;
	private volatile  Context appContext;


	/**
	 * This property will contain all the dispatcher operation created. The goal there is to proceed them
	 * when they have no waiting conditions.
	 */
    public TCWaitingQueue<TCDispatchOperation> queue = new TCWaitingQueue<TCDispatchOperation>();

	/**
	 * this private variable stores, for each waiting condition name ('#name_of_waiting_param#'), whether
	 * its value is already available ("YES") or not ("NO")
	 */
	private  HashMap<String, String > conditionList;

	/**
	 * Volatile so that the unlocked null check in getInstance never sees a partly built
	 * dispatcher.
	 */
	private static volatile TCDispatcher INSTANCE = null;

	/**
	 * Initializes the dispatcher class, marking all the waiting conditions as unavailable
	 */
	private TCDispatcher()
	{
        // Every name that compileRequiredConditions can produce must have an entry here.
        // checkConditionsAndAddDependenciesForHit calls equals on the looked-up value, so a
        // missing name throws NullPointerException.
        this.conditionList = new HashMap<String, String>();
		conditionList.put("#TC_LATITUDE#", "NO");
		conditionList.put("#TC_LONGITUDE#", "NO");
        conditionList.put("#IP#", "NO");
	}

    /**
     * Double-checked locking: the lock is taken only while INSTANCE is still null, and the second
     * check stops two threads from each building a dispatcher.
     */
    public static TCDispatcher getInstance() {
        if (INSTANCE == null) {
            synchronized (TCDispatcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TCDispatcher();
                }
            }
        }
        return INSTANCE;
    }

	/**
	 * This public function will add to the dispatcher operation queue a TCDispatchOperation containing the the given
	 * hit. From there, it will analyse the conditions involved into it and determinated if the hit can
	 * be triggered immediately, or has to wait.
	 * @param hit The hit that has to be send at one point
	 */
	public void dispatchHitToOperationQueue(TCHit hit)
	{
		// Order matters: conditions are compiled, then the ones already available are treated, and
		// only then is the operation queued. The queue therefore gets it with those conditions
		// already resolved.
		TCDispatchOperation operation = new TCDispatchOperation(hit);
		compileRequiredConditions(operation);
		checkConditionsAndAddDependenciesForHit(operation);
		TCLogger.getInstance().logMessage("Adding hit: " + hit.ID + " to the queue", Log.DEBUG);
		queue.add(operation);
	}

	/**
	 * This function will go through the hit's tag parameters and, depending on the dynamic key
	 * (like #TC_LATITUDE#), will add to the operation the right TCWaitingCondition. Such a condition
	 * has to be met before launching the operation.
	 */
	private void compileRequiredConditions(TCDispatchOperation operation)
	{
	    TCTag tag = operation.hit.tag;

	    // Matching is on the parameter value, not its name. Each parameter whose value is exactly
	    // a waiting key adds its own condition, so two parameters valued "#IP#" add two "#IP#"
	    // conditions.
	    for(Map.Entry<String, String> pair : tag.dynamicStoreDelegate.dynamicStore.entrySet())
	    {
	    	TCWaitingCondition condition = null;

	    	// Checking if the value is one of the dynamic keys the hit has to wait for
	    	if(pair.getValue().equals("#TC_LATITUDE#"))
	    	{
	    		condition = new TCWaitingCondition("#TC_LATITUDE#");
	    	}
	    	else if(pair.getValue().equals("#TC_LONGITUDE#"))
	    	{
	    		condition = new TCWaitingCondition("#TC_LONGITUDE#");
	    	}
            else if(pair.getValue().equals("#IP#"))
            {
                condition = new TCWaitingCondition("#IP#");
            }

	    	// values that are not waiting keys are not treated
	    	if (condition != null)
	    	{
	    		TCState.getInstance().getLatitude();

	    		operation.addWaitingCondition(condition);
	    	}
	    }
	}

	/**
	 * This function will check for each waiting condition of the operation if such a condition is already
	 * available and if so, apply it directly on the operation.
	 */
	private void checkConditionsAndAddDependenciesForHit(TCDispatchOperation operation)
	{
		for (TCWaitingCondition waitingCondition : operation.getWaitingConditions())
		{
            // Only conditions marked "YES" are treated now. The others stay pending until the
            // matching broadcast reaches onReceive.
            if(this.conditionList.get(waitingCondition.getConditionName()).equals("YES"))
            {
                // checking conditions based on the internal states of the SDK
                operation.treatWaitingcondition(waitingCondition.getConditionName());
            }
        }
	}

	/**
	 * Main function responding to TCDispatchOperation, calling to trigger the hits resulting of the tag transformation.
	 * It empties the unresolved parameters and broadcasts the hit to be executed.
	 * @param hit Hit to send
	 */
	public void processValidHit(TCHit hit)
	{
		// Emptied just before sending, so variables still unresolved go out as empty text. Values
		// that are exactly "#TC_EMPTY_VARIABLE_REMOVE_EQUAL#" are kept.
		TCDynamicResolver.emptyNonExistingParametersInTag(hit.tag);

		// Creating the intent and broadcasting it so the hit gets executed
		Intent intent = new Intent("TCNotification: Hit Execute");
        // The cast is needed because TCHit is both Parcelable and Serializable. Without it, the
        // call to putExtra would be ambiguous and not compile.
        intent.putExtra("data", (Parcelable) hit);
        // appContext is set only by registerBroadcastReceiver, so that must have run before any
        // hit is processed.
        LocalBroadcastManager.getInstance(this.appContext).sendBroadcast(intent);

		// Counts hits broadcast for execution, not hits confirmed as delivered.
		totalHitSent++;
		TCLogger.getInstance().logMessage("Processing valid hit ID : " + hit.ID, Log.DEBUG);
	}

	/**
	 * Removes from the queued operations the dependency on the given waiting condition, once it has
	 * become available.
	 * @param waitingName Name of the waiting condition
	 */
	public void replaceWaitingParametersForDependency(String waitingName)
	{
		queue.removeDependencies(waitingName);
	}

    /**
     * Access to the operation's queue
     *
     * @return ArrayList<TCDispatchOperation> >
     */
    public ArrayList<TCDispatchOperation> getQueue()
    {
        return queue.getOperations();
    }

	public  void clearAllOperationInQueue() { queue.clearAllOperationInQueue(); }

	/**
	 * Pre-increment, so the first ID handed out is 1.
	 */
	public int getNextID() { return ++ID; }

	public int getTotalHitSent() { return totalHitSent; }

	/**
	 * Listens to the condition changes (location, IP) to update the condition list and release the waiting
	 * operations, and to the application going to background / foreground to save or restore the queued hits.
	 */
	@Override
	public void onReceive(Context context, Intent intent)
	{
        String intentName = intent.getAction();

        if(intentName != null)
        {
            // One location broadcast makes both latitude and longitude available and releases both
            // dependencies.
            if(intentName.equals("TCNotification: LocationAvailable"))
            {
                conditionList.put("#TC_LATITUDE#", "YES");
                conditionList.put("#TC_LONGITUDE#", "YES");

                replaceWaitingParametersForDependency("#TC_LATITUDE#");
                replaceWaitingParametersForDependency("#TC_LONGITUDE#");
            }
            else if(intentName.equals("TCNotification: LocationUnavailable"))
            {
                // Marks the keys unavailable but releases nothing. Hits queued after this wait
                // again for the next LocationAvailable.
                conditionList.put("#TC_LATITUDE#", "NO");
                conditionList.put("#TC_LONGITUDE#", "NO");
            }
            else if(intentName.equals("TCNotification: IP Available"))
            {
                conditionList.put("#IP#", "YES");

                replaceWaitingParametersForDependency("#IP#");
            }
            // restoring the hits saved when the app went to background
            else if(intentName.equals("TCNotification: On Foreground"))
            {
                restoreOfflineHits();
            }
            // saving all the remaining operations in the dispatcher queue to restore them later
            else if(intentName.equals("TCNotification: On Background"))
            {
                // Saved first, then cleared, so that on foreground the operations come back only
                // through restoreOfflineHits and not also from the queue.
                TCLogger.getInstance().writeDispatcherOfflineData(queue.getOperations());
                queue.clearAllOperationInQueue();
            }
        }
	}

    /**
     * Restored hits go through the full dispatch again, so their conditions are checked against
     * the current conditionList. A null or empty restore does nothing.
     */
    private void restoreOfflineHits()
    {
        ArrayList<TCHit> operations = TCLogger.getInstance().restoreDispatcherOfflineData();
        if(operations != null && operations.size() > 0)
        {
            TCLogger.getInstance().logMessage("Restored "+operations.size()+" offline hits",Log.INFO);
            for(TCHit hit : operations)
            {
                dispatchHitToOperationQueue(hit);
            }
        }
    }

	/**
	 * Setup of the broadcast receiver triggered and used in the SDK to get all the changes
	 * @param context Current application context
	 */
	@Override
	public void registerBroadcastReceiver(Context context) {

        // registering only once
        if(this.appContext == null)
        {
            // A non-null appContext doubles as the "registered" flag. Later calls, even with
            // another context, change nothing.
            this.appContext = context;

            // Registering the queue broadcast receiver
            this.queue.registerBroadcastReceiver(context);

            // Registering to get updates about Location
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("TCNotification: LocationAvailable"));
            // The same receiver is registered once per action, and onReceive tells the actions
            // apart by name.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("TCNotification: LocationUnavailable"));

            // listeners for the app going to background / foreground
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("TCNotification: On Background"));
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("TCNotification: On Foreground"));

            // listener for IP
            LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter("TCNotification: IP Available"));
        }
	}
}
