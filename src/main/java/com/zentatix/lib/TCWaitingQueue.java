/*
 * A generic FIFO queue that, under its own monitor, runs and removes operations once they are
 * ready. It does this on add, removeDependencies and state changes, and skips the run when not
 * WAITING or when STATIC batching has too few ready operations. Registration makes it listen for
 * the local Up/Down broadcasts, which switch it between OFFLINE and WAITING; returning to WAITING
 * immediately flushes whatever has become ready in the meantime.
 */
package com.zentatix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

/**
 * FIFO queue of operations. Ready operations (no waiting condition left) are run and removed, unless
 * the queue is OFFLINE; with STATIC batching they are run once batchSize of them are ready.
 * A registered queue goes OFFLINE on "Internet Down" and runs again on "Internet Up".
 */
public class TCWaitingQueue<T extends TCQueueOperation> extends BroadcastReceiver implements ITCEventListener {

    /**
     * Guarded by this queue's monitor: every public method is synchronized, and
     * processReadyOperations is only called from them.
     */
    private ArrayList<T> operations = new ArrayList<T>();
    /**
     * WAITING runs operations, EXECUTING is set while a batch runs, and OFFLINE holds everything.
     */
    private ETCWaitingQueueState state = ETCWaitingQueueState.WAITING;
    private ETCBatchingType batching = ETCBatchingType.NOBATCHING;
    private int batchSize = 0;

    public TCWaitingQueue() {
    }

    public synchronized void add(T operation) {
        operations.add(operation);
        processReadyOperations();
    }

    /**
     * Tells every operation that the named condition is met, then runs the ones now ready.
     */
    public synchronized void removeDependencies(String conditionName) {
        // The loop goes over a copy, so the list can change safely during the loop.
        for (T operation : new ArrayList<T>(operations)) {
            operation.treatWaitingcondition(conditionName);
        }
        processReadyOperations();
    }

    public synchronized ArrayList<T> getOperations() {
        return new ArrayList<T>(operations);
    }

    public synchronized void clearAllOperationInQueue() {
        // Only the operations are dropped; the state and batching settings stay as they are.
        operations.clear();
    }

    public synchronized void setBatching(ETCBatchingType batching, int size) {
        this.batching = batching;
        this.batchSize = size;
    }

    /**
     * Switching back to WAITING runs whatever became ready while it was held.
     */
    public synchronized void setQueueState(ETCWaitingQueueState state) {
        this.state = state;
        processReadyOperations();
    }

    private void processReadyOperations() {
        // Monitors are reentrant, so an operation that calls add from inside treatOperation finds
        // EXECUTING here. Its new entry then waits for the next trigger instead of running nested.
        if (state != ETCWaitingQueueState.WAITING) {
            return;
        }
        ArrayList<T> ready = new ArrayList<T>();
        for (T operation : operations) {
            if (operation.isReady()) {
                ready.add(operation);
            }
        }
        // With STATIC and batchSize 3, two ready operations wait; once three or more are ready,
        // all of them run. NOBATCHING ignores batchSize.
        if (batching == ETCBatchingType.STATIC && ready.size() < batchSize) {
            return;
        }
        state = ETCWaitingQueueState.EXECUTING;
        // Ready operations run in queue order, each removed before it is treated.
        for (T operation : ready) {
            operations.remove(operation);
            operation.treatOperation();
        }
        state = ETCWaitingQueueState.WAITING;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TCConstants.kTCNotificationInternetDown.equals(intent.getAction())) {
            // OFFLINE holds operations rather than dropping them; Up releases them through
            // setQueueState.
            setQueueState(ETCWaitingQueueState.OFFLINE);
        } else if (TCConstants.kTCNotificationInternetUp.equals(intent.getAction())) {
            setQueueState(ETCWaitingQueueState.WAITING);
        }
    }

    @Override
    public void registerBroadcastReceiver(Context context) {
        // Listens through LocalBroadcastManager, so only in-process broadcasts, such as
        // TCNetworkReceiver's, reach it.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationInternetDown));
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(TCConstants.kTCNotificationInternetUp));
    }
}
