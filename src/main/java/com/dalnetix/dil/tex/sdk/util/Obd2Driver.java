/*
 * Drives an OBD2 adapter over a BluetoothService with a request-and-reply loop. initialize sends
 * the first set-up command, and handleResponse routes each later reply to the set-up handler or
 * the data handler, depending on whether set-up has reached DONE; each handler then sends the next
 * command. Set-up walks InitState in order. Data polling cycles through DataState, building one
 * FixObd2 from speed, RPM, load and coolant temperature and handing it to the listener when a
 * cycle ends. Nothing is sent unless the service reports CONNECTED, and a reply with an unexpected
 * mode or PID restarts set-up from RESET.
 */
package com.dalnetix.dil.tex.sdk.util;

import com.dalnetix.dil.tex.sdk.model.FixObd2;
import com.dalnetix.dil.tex.sdk.service.BluetoothService;

/**
 * Driver to manage communications through OBD2 device.
 *
 */

public class Obd2Driver {

    /**
     * Set-up steps in the order they run, since next() follows declaration order; reordering the
     * constants reorders set-up. The two states with a null command send nothing and only lead on
     * to DONE.
     */
    private enum InitState {
        RESET("ATZ"),
        DESCRIBE_PROTOCOL("ATDP"),
        NO_SPACES("ATS0"),
        NO_LINEFEEDS("ATL0"),
        NO_ADAPTATIVE_TIMING("ATAT0"),
        TIMEOUT_64("ATST10"),
        AUTO_PROTOCOL("ATSPA0"),
        NO_ECHO("ATE0"),
        ALMOST_DONE(null),
        DONE(null);

        private String mCmd;

        InitState(String cmd) {
            mCmd = cmd;
        }

        public String getCmd() {
            return mCmd;
        }

        /**
         * DONE maps to itself, so next() never indexes past the last constant.
         */
        public InitState next() {
            return this == DONE ? DONE : values()[ordinal() + 1];
        }

    }

    /**
     * One full pass over these requests fills one FixObd2, which is created at VEHICLE_SPEED, so
     * that constant must stay first and COOLANT_TEMP last.
     */
    private enum DataState {
        VEHICLE_SPEED("010D2"),
        ENGINE_RPM("010C2"),
        ENGINE_LOAD("01041"),
        COOLANT_TEMP("01051");

        private String mCmd;

        DataState(String cmd) {
            mCmd = cmd;
        }

        public String getCmd() {
            return mCmd;
        }
        /**
         * Characters 2 and 3 of the command are the PID, e.g. "0D" from "010D2"; each reply's PID
         * is checked against this.
         */
        public String getPid() {
            return mCmd.substring(2,4);
        }

        public DataState next() {
            return values()[(ordinal() + 1) % values().length];
        }
    }

    public interface OnObd2DataListener {

        void onObd2Data(FixObd2 data);
        void onDeviceName(String name);
    }

    private OnObd2DataListener mCallback;
    private BluetoothService mBluetoothService;
    private InitState mInitState;
    private DataState mDataState;
    private boolean mTracking;
    private FixObd2 mMeasure;

    public Obd2Driver(OnObd2DataListener callback, BluetoothService bluetoothService) {
        mCallback = callback;
        mBluetoothService = bluetoothService;
    }

    /**
     * Puts the driver back into set-up. From here handleResponse treats every reply as a set-up
     * reply until nine replies have moved the state from RESET to DONE.
     */
    public void initialize() {
        mInitState = InitState.RESET;
        sendMessage(mInitState.getCmd());
    }

    public boolean isInitialized() {
        return mInitState == InitState.DONE;
    }

    /**
     * Turning tracking off sends nothing. handleDataResponse then ignores the reply already
     * pending, and the polling loop stops.
     */
    public void enableTracking(boolean track) {
        mTracking = track;
        if(track) {
            mDataState = DataState.VEHICLE_SPEED;
            sendMessage(mDataState.getCmd());
        }
    }

    private void handleInitResponse(String resp) {
        // The cases fall through. A RESET reply also reports the device name, each command state
        // sends its own command and advances, and ALMOST_DONE only advances, to DONE. DONE has no
        // case.
        switch(mInitState) {
            case RESET:
                mCallback.onDeviceName(extractDeviceName(resp));
            case DESCRIBE_PROTOCOL:
            case NO_SPACES:
            case NO_LINEFEEDS:
            case NO_ADAPTATIVE_TIMING:
            case TIMEOUT_64:
            case AUTO_PROTOCOL:
            case NO_ECHO:
                sendMessage(mInitState.getCmd());
            case ALMOST_DONE:
                mInitState = mInitState.next();
                break;
        }
        // Set-up done while tracking, after a restart or a connection made during a trip, sends
        // the first data request again, as nothing else would.
        if (isInitialized() && mTracking) {
            enableTracking(true);
        }
    }

    private void handleDataResponse(String resp) {
        if (mTracking) {
            int mode = 0;
            try {
                mode = Integer.parseInt(resp.substring(0, 2), 16);
            } catch (NumberFormatException nfe) {
                // mode stays 0, so the check below restarts initialisation, once.
            }
            // 65 is 0x41, the reply mode for a mode 01 request; any other mode restarts set-up.
            if (mode != 65) {
                initialize();
            } else {
                String pid = resp.substring(2, 4);
                if (!mDataState.getPid().equals(pid)) {
                    initialize();
                } else {
                    // The rest of the reply is the data, read as hex: "410D3C" gives 0x3C = 60 for
                    // speed.
                    int value = Integer.parseInt(resp.substring(4, resp.length()), 16);
                    switch (mDataState) {
                        case VEHICLE_SPEED:
                            mMeasure = new FixObd2();
                            mMeasure.setSpeed(value);
                            break;
                        // Standard OBD2 scalings: RPM is value/4 (0x1AF8 = 6904 gives 1726), load
                        // is value*100/255 (128 gives about 50.2), and temperature is value minus
                        // 40 (123 gives 83).
                        case ENGINE_RPM:
                            mMeasure.setRpm(value / 4);
                            break;
                        case ENGINE_LOAD:
                            mMeasure.setLoad((value * 100f) / 255);
                            break;
                        case COOLANT_TEMP:
                            mMeasure.setTemp(value - 40);
                            mCallback.onObd2Data(mMeasure);
                            break;
                    }
                    mDataState = mDataState.next();
                    sendMessage(mDataState.getCmd());
                }
            }
        }
    }

    public void handleResponse(String resp) {
        if(!"".equals(resp)) {
            String cleaned = cleanResponse(resp);
            if (!isInitialized()) {
                handleInitResponse(cleaned);
            } else {
                handleDataResponse(cleaned);
            }
        }
    }

    private String extractDeviceName(String resp) {
        return resp.replaceAll("AT(Z|I)", "");
    }

    private String cleanResponse(String resp) {
        // drop "null" parts and the last two characters, then the line breaks
        String cleaned = resp.replace("null", "");
        // Needs at least two characters left after removing "null", or substring throws.
        return cleaned.substring(0, cleaned.length() - 2).replaceAll("(\n|\r)", "");
    }

    private void sendMessage(String message) {
        // Check that we're actually connected before trying anything
        if (mBluetoothService.getState() != BluetoothService.ConnectionState.CONNECTED) {
            // Nothing is queued while disconnected, and a dropped command is not resent, so
            // polling resumes only when initialize or enableTracking is called again.
            return;
        }
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes and tell the BluetoothService to write
            byte[] send = (message+"\r").getBytes();
            mBluetoothService.write(send);
        }
    }
}
