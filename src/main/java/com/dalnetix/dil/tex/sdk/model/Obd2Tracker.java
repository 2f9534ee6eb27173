package com.dalnetix.dil.tex.sdk.model;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.dalnetix.dil.tex.sdk.service.AxaService;
import com.dalnetix.dil.tex.sdk.service.BluetoothService;
import com.dalnetix.dil.tex.sdk.service.CollectorService;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;
import com.dalnetix.dil.tex.sdk.util.Obd2Driver;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Callable;

/**
 * This class implements the obd2 data tracking model over a bluetooth connection
 *
 */
public class Obd2Tracker implements Obd2Driver.OnObd2DataListener {

    private static final String TAG = "Obd2Tracker";

    // default number of buffered measures between two direct writes
    private static final int DEFAULT_OBD2_UPLOAD_RATE = 50;

    // default max age in milliseconds of buffered measures
    private static final int DEFAULT_BUFFER_LIMIT = 30000;

    /**
     * With the default of 50 the counter must exceed 50. So 51 measures are buffered and the 52nd
     * is written directly: one direct write in every 52.
     */
    private int mObd2UploadRate = DEFAULT_OBD2_UPLOAD_RATE;
    private int mObd2BufferLimit = DEFAULT_BUFFER_LIMIT;
    private String mConnectedDeviceName;

    private final LinkedList<FixObd2> mObd2BufferQueue = new LinkedList<>();
    /**
     * Counts the measures buffered since the last direct write.
     */
    private int mCaptureRateAccumulator = 0;

    private BluetoothService mBluetoothService;
    private Obd2Driver mDriver;

    private Handler mBluetoothHandler;

    private AxaService.TrackerDelegate mDelegate;

    private AxaDataSqliteHelper mDatabaseHelper;
    private CollectorService mContext;

    /**
     * Obd2 tracker
     *
     * @param ctx            application context to fetch system services
     * @param databaseHelper database helper
     */
    public Obd2Tracker(CollectorService ctx, AxaDataSqliteHelper databaseHelper) {
        this.mContext = ctx;
        this.mDatabaseHelper = databaseHelper;
        // A Handler built without arguments binds to the calling thread's Looper, so this
        // constructor must run on a thread that has one.
        this.mBluetoothHandler = new BluetoothHandler();
        this.mBluetoothService = new BluetoothService(this.mBluetoothHandler);
        this.mDriver = new Obd2Driver(this, this.mBluetoothService);
    }

    /**
     * Connects to a bluetooth device
     *
     * @param device device to connect to
     */
    public void connect(BluetoothDevice device) {
        Log.d(TAG, "connect");
        this.mBluetoothService.connect(device);
    }

    /**
     * Disconnects from the connected bluetooth device
     */
    public void disconnect() {
        this.mBluetoothService.stop();
    }

    /**
     * @return true if a bluetooth device is connected
     */
    public boolean isConnected() {
        return this.mBluetoothService.getState() == BluetoothService.ConnectionState.CONNECTED;
    }

    /**
     * Enables capture of obd2 data
     *
     * @param track true to enable capture
     */
    public void enableTracking(boolean track) {
        this.mDriver.enableTracking(track);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onObd2Data(FixObd2 measure) {
        if (this.mCaptureRateAccumulator > this.mObd2UploadRate) {
            this.mCaptureRateAccumulator = 0;

            try {
                // Stamps the measure with the current trip's guid before storing it.
                measure.tripId = this.mContext.getCurrentTrip().getGuid();
                ProcessingQueue processingQueue = new ProcessingQueue(measure.timestamp, this.mContext.getCurrentTrip());
                processingQueue.obd2 = measure;
                this.mDatabaseHelper.getObd2Dao().create(measure);
                this.mDatabaseHelper.getProcessingQueueDao().create(processingQueue);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Only one observation out of every batch is written, the rest are sent to the buffer
            synchronized (mObd2BufferQueue) {
                // Drop buffered obd2 events older than mObd2BufferLimit milliseconds
                this.mObd2BufferQueue.add(measure);
                while (!this.mObd2BufferQueue.isEmpty() && new Date().getTime() - this.mObd2BufferQueue.getFirst().timestamp > this.mObd2BufferLimit)
                    this.mObd2BufferQueue.removeFirst();
            }
            this.mCaptureRateAccumulator++;
        }
    }

    /**
     * Flushes the obd2 measures buffer by forcing writing in database
     */
    public void flushBuffer() {
        synchronized (mObd2BufferQueue) {
            // Prunes by age before writing, using the same rule as onObd2Data.
            while (this.mObd2BufferQueue.size() > 0 && new Date().getTime() - this.mObd2BufferQueue.getFirst().timestamp > this.mObd2BufferLimit)
                this.mObd2BufferQueue.removeFirst();
        }

        Log.d(TAG, "Flushing " + this.mObd2BufferQueue.size() + " items.");
        try {
            synchronized (mObd2BufferQueue) {
                // If the batch throws, removeAll is not reached and the buffer keeps its measures.
                this.mDatabaseHelper.getMotionDao().callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (FixObd2 measure : Obd2Tracker.this.mObd2BufferQueue) {
                            // Each row takes the trip that is current at flush time, not at
                            // capture time.
                            ProcessingQueue processingQueue = new ProcessingQueue(measure.timestamp, Obd2Tracker.this.mContext.getCurrentTrip());
                            processingQueue.obd2 = measure;
                            measure.tripId = processingQueue.tripId;
                            Obd2Tracker.this.mDatabaseHelper.getObd2Dao().create(measure);
                            Obd2Tracker.this.mDatabaseHelper.getProcessingQueueDao().create(processingQueue);
                        }

                        Obd2Tracker.this.mObd2BufferQueue.removeAll(Obd2Tracker.this.mObd2BufferQueue);
                        return null;
                    }
                });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return limit in milliseconds of max age of obd2 components that are stored
     */
    public int getObd2BufferLimit() {
        return mObd2BufferLimit;
    }

    /**
     * Assigns a delegate to communicate event detection to a parent component
     *
     * @param delegate delegate instance
     */
    public void setDelegate(AxaService.TrackerDelegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeviceName(String deviceName) {
        this.mConnectedDeviceName = deviceName;
    }

    private class BluetoothHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Codes handled here: MESSAGE_DEVICE_NAME carries "device_name", MESSAGE_TOAST carries
            // "toast", MESSAGE_STATE_CHANGE a state ordinal in arg1, and MESSAGE_READ a response in obj.
            switch (msg.what) {
                case BluetoothService.MESSAGE_DEVICE_NAME:
                    // save the connected device's name
                    Obd2Tracker.this.mConnectedDeviceName = msg.getData().getString("device_name");
                    break;
                case BluetoothService.MESSAGE_TOAST:
                    Toast.makeText(mContext, msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    break;
                case BluetoothService.MESSAGE_STATE_CHANGE:
                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    handleStateChange(msg.arg1);
                    break;
                case BluetoothService.MESSAGE_READ:
                    // msg.obj must be non-null for this message code.
                    String response = msg.obj.toString();
                    mDriver.handleResponse(response);
                    break;
            }
        }

        private void handleStateChange(int state) {
            // arg1 is read as a ConnectionState ordinal.
            switch (BluetoothService.ConnectionState.fromOrdinal(state)) {
                case CONNECTED:
                    Toast.makeText(mContext, "Connected to " + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    // mDelegate is used without a null check, so setDelegate must be called before
                    // the connection changes state.
                    Obd2Tracker.this.mDelegate.onObd2ConnectionChange();
                    // The driver is initialized only after the delegate has been told about the
                    // connection.
                    Obd2Tracker.this.mDriver.initialize();
                    break;
                case CONNECTING:
                    Toast.makeText(mContext, "Connecting...", Toast.LENGTH_SHORT).show();
                    break;
                // The delegate treats NONE and LISTEN alike, both as a disconnection.
                case NONE:
                case LISTEN:
                    Obd2Tracker.this.mDelegate.onObd2ConnectionChange();
                    break;
            }
        }
    }
}
