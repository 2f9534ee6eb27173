package com.dalnetix.dil.tex.sdk.model;

import com.dalnetix.dil.tex.sdk.service.CollectorService;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;

import java.sql.SQLException;
import java.util.concurrent.Callable;

/**
 * This class implements the model that captures triggered events, such as trip start, trip stop
 * or a custom event
 *
 */
public class TriggeredTracker {

    private AxaDataSqliteHelper mDatabaseHelper;
    private CollectorService mContext;

    /**
     * Trigger event component
     *
     * @param ctx            application context to fetch system services
     * @param databaseHelper database helper
     */
    public TriggeredTracker(CollectorService ctx, AxaDataSqliteHelper databaseHelper) {
        this.mContext = ctx;
        this.mDatabaseHelper = databaseHelper;
    }

    /**
     * Records a triggered OTHER event
     */
    public void triggerOtherEvent() {
        try {
            // The OTHER event and its queue row are created in one batch call. Any exception is
            // printed and not rethrown.
            this.mDatabaseHelper.getMotionDao().callBatchTasks(new Callable<Void>() {
                public Void call() throws Exception {
                    FixTriggeredEvent fixTriggeredEvent = new FixTriggeredEvent(TriggeredTracker.this.mContext.getCurrentTrip(), Event.OTHER);
                    ProcessingQueue processingQueue = new ProcessingQueue(fixTriggeredEvent.timestamp, TriggeredTracker.this.mContext.getCurrentTrip());
                    processingQueue.event = fixTriggeredEvent;
                    TriggeredTracker.this.mDatabaseHelper.getTriggeredDao().create(fixTriggeredEvent);
                    TriggeredTracker.this.mDatabaseHelper.getProcessingQueueDao().create(processingQueue);
                    return null;
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Triggers START and STOP events.
     *
     * @param track true to trigger START event, false to trigger STOP event
     */
    public void enableTracking(boolean track) {
        // START and STOP rows are written directly, outside a batch call.
        Event event = track ? Event.START : Event.STOP;

        try {
            FixTriggeredEvent fixTriggeredEvent = new FixTriggeredEvent(this.mContext.getCurrentTrip(), event);
            ProcessingQueue processingQueue = new ProcessingQueue(fixTriggeredEvent.timestamp, this.mContext.getCurrentTrip());
            processingQueue.event = fixTriggeredEvent;
            // The event row is created first because the queue row's foreign column refers to its
            // generated id.
            this.mDatabaseHelper.getTriggeredDao().create(fixTriggeredEvent);
            this.mDatabaseHelper.getProcessingQueueDao().create(processingQueue);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
