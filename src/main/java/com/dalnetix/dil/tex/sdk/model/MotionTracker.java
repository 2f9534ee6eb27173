/*
 * Samples gravity, linear acceleration and gyroscope sensors, splits the stream into a slow
 * persisted series and a fast rolling buffer, and raises acceleration and rotation events. Each
 * sample is stamped in wall-clock milliseconds and fed to a per-sensor SensorTimeAccumulator. It
 * becomes a stress sample once the stress counter reaches the stressed rate, and a normal sample
 * once the normal counter exceeds the normal rate. Normal samples are written at once with a
 * ProcessingQueue row. Stress-only samples wait in mMotionBufferQueue until flushBuffer writes
 * them. Events need LocationTracker's last speed above 2 m/s.
 */
package com.dalnetix.dil.tex.sdk.model;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.dalnetix.dil.tex.sdk.service.AxaService;
import com.dalnetix.dil.tex.sdk.service.CollectorService;
import com.dalnetix.dil.tex.sdk.util.AxaDataSqliteHelper;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.Callable;

/**
 * This class implements the motion sensors tracking model, this being gravity,
 * linear accelerometer and gyroscope
 *
 */
public class MotionTracker implements SensorEventListener {

    private static final String TAG = "MotionTracker";
    /**
     * The arrays are parallel: index h of SENSOR_KEYS names the type at index h of SENSORS_TYPES,
     * and is used only in log messages.
     */
    private static final int[] SENSORS_TYPES = new int[]{Sensor.TYPE_GRAVITY, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GYROSCOPE};
    private static final String[] SENSOR_KEYS = new String[]{"GRAVITY", "LINEAR_ACCELERATION", "GYROSCOPE"};

    // default rates in microseconds
    private static final int DEFAULT_STRESSED_CAPTURE_RATE = 500 * 100;
    /**
     * Both rates are divided by 1000 in onSensorChanged so they can be compared with millisecond
     * accumulators: the stressed default of 50,000 µs becomes 50 ms, and this default becomes
     * 1,000 ms.
     */
    private static final int DEFAULT_NORMAL_CAPTURE_RATE = 1000 * 1000;

    // default max age in milliseconds of buffered events
    private static final int DEFAULT_BUFFER_LIMIT = 30000;

    // default acceleration threshold in g
    private static final float DEFAULT_ACCELERATION_THRESHOLD = 1f;

    // default rotation threshold in rad/s
    private static final float DEFAULT_ROTATION_THRESHOLD = Float.MAX_VALUE;

    // acceleration due to gravity
    private static final float GRAVITY_FORCE = 9.81f;

    /**
     * Compared with LocationTracker.getPreviousSpeed, so it is in m/s; at or below 2 m/s no motion
     * events are raised.
     */
    private static final long SPEED_THRESHOLD_FOR_EVENT = 2;

    private float mAccelerationThreshold = DEFAULT_ACCELERATION_THRESHOLD;
    private float mRotationThreshold = DEFAULT_ROTATION_THRESHOLD;

    private long mSystemTimeReference;
    private long mSensorTimeReference;

    private SensorManager mSensorManager;
    private SparseArray<Sensor> mSensors;
    /**
     * Last accuracy reported per sensor type by onAccuracyChanged. Samples from a type with no
     * entry or with accuracy 0 are ignored.
     */
    private SparseIntArray mAccuracies;
    private LocationTracker mLocationTracker;

    /**
     * Guarded by synchronizing on itself, because onSensorChanged adds to it and flushBuffer
     * drains it.
     */
    private final LinkedList<FixMotionComponent> mMotionBufferQueue = new LinkedList<>();
    /**
     * One accumulator per sensor found in the constructor, keyed by sensor type.
     */
    private final SparseArray<SensorTimeAccumulator> mCaptureRateAccumulators = new SparseArray<>();

    private int mStressedCaptureRate = DEFAULT_STRESSED_CAPTURE_RATE;
    private int mNormalCaptureRate = DEFAULT_NORMAL_CAPTURE_RATE;
    private int mMotionBufferLimit = DEFAULT_BUFFER_LIMIT;

    private boolean mTracking = false;
    /**
     * Makes acceleration events edge-triggered: it is set when an event fires and cleared when a
     * stress sample falls back under the threshold.
     */
    private boolean mIsOverAccelerationThreshold = false;

    private AxaService.TrackerDelegate mDelegate;

    private AxaDataSqliteHelper mDatabaseHelper;
    private CollectorService mContext;

    /**
     * Motion tracker
     *
     * @param ctx             application context to fetch system services
     * @param databaseHelper  database helper
     * @param locationTracker instance of location tracker
     */
    public MotionTracker(CollectorService ctx, AxaDataSqliteHelper databaseHelper, LocationTracker locationTracker) {
        this.mContext = ctx;
        this.mLocationTracker = locationTracker;
        this.mSensorManager = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);

        this.mSensors = new SparseArray<>();

        // Sensors absent from the device are only logged. They get no accumulator and are never
        // registered.
        for (int h = 0; h < SENSORS_TYPES.length; h++) {
            int sensorType = SENSORS_TYPES[h];
            Sensor defaultSensor = this.mSensorManager.getDefaultSensor(sensorType);
            if (defaultSensor != null) {
                this.mSensors.put(sensorType, defaultSensor);
                this.mCaptureRateAccumulators.put(defaultSensor.getType(), new SensorTimeAccumulator());
                Log.d(TAG, "Found sensor " + defaultSensor + " of type : " + MotionTracker.SENSOR_KEYS[h]);
            } else {
                Log.w(TAG, "Found no sensor of type : " + MotionTracker.SENSOR_KEYS[h]);
            }
        }
        this.mAccuracies = new SparseIntArray();

        this.mDatabaseHelper = databaseHelper;
    }

    /**
     * Enables capture of motion component sensors
     *
     * @param track true to enable capture
     */
    public void enableTracking(boolean track) {
        // Kept so setStressedCaptureRate can re-apply the current on or off state after changing
        // the rate.
        this.mTracking = track;
        if (track) {
            // Every found sensor is requested at the stressed period. The normal series is thinned
            // out of this same stream by the accumulators.
            for (int h = 0; h < this.mSensors.size(); h++)
                this.mSensorManager.registerListener(this, this.mSensors.valueAt(h), this.mStressedCaptureRate);
            this.mSensorTimeReference = System.nanoTime();
            this.mSystemTimeReference = System.currentTimeMillis();
        } else {
            // Unregisters this listener from every sensor at once.
            this.mSensorManager.unregisterListener(MotionTracker.this);
        }
    }

    /**
     * Returns the sum of squares, not its root, so the caller compares it with a squared
     * threshold.
     */
    private static float normL2(float[] values) {
        float result = 0;
        for (float value : values) result += value * value;
        return result;
    }

    /**
     * Largest absolute component; for example, (0.2, -1.5, 0.7) gives 1.5.
     */
    private static float normLInf(float[] values) {
        float result = 0;
        for (float value : values) result = Math.max(result, Math.abs(value));
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTimeStamp = new Date().getTime();

        int sensorType = event.sensor.getType();

        // Samples are dropped until onAccuracyChanged has reported a non-zero accuracy, which
        // excludes SENSOR_STATUS_UNRELIABLE.
        int accuracy = this.mAccuracies.get(sensorType, 0);
        if (accuracy != 0) {
            // The sensor's nanosecond timestamp is replaced with epoch milliseconds, so the stored
            // component, the accumulators and the buffer age check all work in milliseconds.
            event.timestamp = currentTimeStamp;
            FixMotionComponent comp = new FixMotionComponent(this.mContext.getCurrentTrip(), event);

            SensorTimeAccumulator timeAccumulator = this.mCaptureRateAccumulators.get(sensorType);
            timeAccumulator.updateAccumulator(event);

            // Rates are in µs and accumulators are in ms. With the defaults, stress becomes true
            // once 50 ms have gathered since the last stress flush (>=), and normal becomes true
            // once more than 1000 ms have gathered since the last normal flush (>).
            boolean isStressEvent = timeAccumulator.getStressAccumulator() >= this.mStressedCaptureRate / 1000;
            boolean isNormalEvent = timeAccumulator.getNormalAccumulator() > this.mNormalCaptureRate / 1000;

            if (isStressEvent) {
                // Restarted before the event checks, so the next stress sample needs another full
                // stressed period.
                timeAccumulator.flushStressAccumulator();

                if (this.mDelegate != null && this.mLocationTracker.getPreviousSpeed() > SPEED_THRESHOLD_FOR_EVENT) {
                    switch (sensorType) {
                        case Sensor.TYPE_LINEAR_ACCELERATION: {
                            // Compares the squared magnitude with (threshold times g) squared.
                            // With the default 1 g that bound is about 96.2, so values (6, 7, 5)
                            // summing to 110 fire, while (3, 4, 5) summing to 50 do not.
                            if (normL2(event.values) >= this.mAccelerationThreshold * this.mAccelerationThreshold * GRAVITY_FORCE * GRAVITY_FORCE) {
                                // Only the first stress sample above the threshold fires. Later
                                // ones wait until a sample drops below and clears the flag.
                                if (!this.mIsOverAccelerationThreshold) {
                                    this.mDelegate.onEventDetected(Event.ACCELERATION);
                                    comp.addEvent(Event.ACCELERATION);
                                    this.mIsOverAccelerationThreshold = true;
                                }
                            } else if (this.mIsOverAccelerationThreshold)
                                this.mIsOverAccelerationThreshold = false;
                            break;
                        }
                        case Sensor.TYPE_GYROSCOPE: {
                            // Rotation is not edge-triggered: every stress sample whose largest
                            // component reaches the threshold fires again. With the default
                            // Float.MAX_VALUE, this practically never happens until
                            // setRotationThreshold lowers it.
                            if (normLInf(event.values) >= this.mRotationThreshold) {
                                this.mDelegate.onEventDetected(Event.ROTATION);
                                comp.addEvent(Event.ROTATION);
                            }
                            break;
                        }
                    }
                }
            }
            // Normal samples are persisted immediately, together with any event added above. The
            // normal accumulator restarts after the write attempt even if that attempt threw.
            if (isNormalEvent) {
                try {
                    ProcessingQueue processingQueue = new ProcessingQueue(comp.timestamp, this.mContext.getCurrentTrip());
                    processingQueue.motion = comp;
                    this.mDatabaseHelper.getMotionDao().create(comp);
                    this.mDatabaseHelper.getProcessingQueueDao().create(processingQueue);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                timeAccumulator.flushNormalAccumulator();
            } else {
                // Only stress samples that are not also normal are buffered; all other samples are
                // discarded.
                if (isStressEvent) {
                    synchronized (mMotionBufferQueue) {
                        this.mMotionBufferQueue.add(comp);
                        // After each add, entries older than mMotionBufferLimit ms (30 s by
                        // default) are dropped from the head. This relies on the queue holding
                        // samples in arrival order.
                        while (!this.mMotionBufferQueue.isEmpty() && new Date().getTime() - this.mMotionBufferQueue.getFirst().timestamp > this.mMotionBufferLimit)
                            this.mMotionBufferQueue.removeFirst();
                    }
                }
            }
        }
    }

    /**
     * Flushes the motion component buffer by forcing writing in database
     */
    public void flushBuffer() {
        // Pruning again here removes entries that have aged out since the last sensor event.
        synchronized (mMotionBufferQueue) {
            while (this.mMotionBufferQueue.size() > 0 && new Date().getTime() - this.mMotionBufferQueue.getFirst().timestamp > this.mMotionBufferLimit)
                this.mMotionBufferQueue.removeFirst();
        }

        Log.d(TAG, "Flushing " + this.mMotionBufferQueue.size() + " items.");
        try {
            synchronized (mMotionBufferQueue) {
                // callBatchTasks runs all inserts as one batch. The lock is held throughout, so
                // onSensorChanged cannot add entries mid-write.
                this.mDatabaseHelper.getMotionDao().callBatchTasks(new Callable<Void>() {
                    public Void call() throws Exception {
                        for (FixMotionComponent comp : MotionTracker.this.mMotionBufferQueue) {
                            ProcessingQueue processingQueue = new ProcessingQueue(comp.timestamp, MotionTracker.this.mContext.getCurrentTrip());
                            processingQueue.motion = comp;
                            MotionTracker.this.mDatabaseHelper.getMotionDao().create(comp);
                            MotionTracker.this.mDatabaseHelper.getProcessingQueueDao().create(processingQueue);
                        }

                        // Empties the buffer once every insert has run. If an insert throws, this
                        // line is skipped and the buffer keeps its entries.
                        MotionTracker.this.mMotionBufferQueue.removeAll(MotionTracker.this.mMotionBufferQueue);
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
     * {@inheritDoc}
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Stored per type and read by the accuracy gate in onSensorChanged.
        this.mAccuracies.put(sensor.getType(), accuracy);
    }

    /**
     * @return limit in milliseconds of max age of motion components to store
     */
    public int getMotionBufferLimit() {
        return mMotionBufferLimit;
    }

    /**
     * @param stressedCaptureRate capture rate in microseconds for event detection
     */
    public void setStressedCaptureRate(int stressedCaptureRate) {
        // Zero is accepted and makes every sample a stress sample. The listener is unregistered
        // first, as a second registration is refused; re-running enableTracking then registers
        // with the new rate if tracking is on.
        if (stressedCaptureRate >= 0) {
            this.mStressedCaptureRate = stressedCaptureRate;
            this.mSensorManager.unregisterListener(this);
            this.enableTracking(this.mTracking);
        }
    }

    /**
     * @param normalCaptureRate capture rate in microseconds for standard event capture
     */
    public void setNormalCaptureRate(int normalCaptureRate) {
        // Zero makes a sample normal whenever any time has passed since the previous normal write.
        // Negative values are ignored.
        if (normalCaptureRate >= 0) {
            this.mNormalCaptureRate = normalCaptureRate;
        }
    }

    /**
     * @param accelerationThreshold acceleration threshold for event trigger
     */
    public void setAccelerationThreshold(float accelerationThreshold) {
        // Zero or negative values are ignored and the previous threshold is kept, in units of g.
        if (accelerationThreshold <= 0) return;
        this.mAccelerationThreshold = accelerationThreshold;
    }

    /**
     * @param rotationThreshold rotation threshold for event trigger
     */
    public void setRotationThreshold(float rotationThreshold) {
        // Zero or negative values are ignored; the value is compared in rad/s with the largest
        // gyroscope component.
        if (rotationThreshold <= 0) return;
        this.mRotationThreshold = rotationThreshold;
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
     * Counts milliseconds elapsed for one sensor type in two counters fed by the same deltas: one
     * is reset by the stress path and the other by the normal path.
     */
    private class SensorTimeAccumulator {

        private long normalAccumulator = 0;
        private long stressAccumulator = 0;
        private long lastTimestamp = 0;

        public void updateAccumulator(SensorEvent event) {
            // The first sample only sets the reference and gives a delta of 0. So it is never a
            // normal sample, and it is a stress sample only when the stressed rate is under 1000
            // µs, which rounds to 0 ms.
            if (this.lastTimestamp <= 0)
                this.lastTimestamp = event.timestamp;
            long timeDelta = event.timestamp - this.lastTimestamp;
            this.lastTimestamp = event.timestamp;

            this.normalAccumulator += timeDelta;
            this.stressAccumulator += timeDelta;
        }

        public long getNormalAccumulator() {
            return this.normalAccumulator;
        }

        public long getStressAccumulator() {
            return this.stressAccumulator;
        }

        public void flushNormalAccumulator() {
            this.normalAccumulator = 0;
        }

        public void flushStressAccumulator() {
            this.stressAccumulator = 0;
        }
    }
}
