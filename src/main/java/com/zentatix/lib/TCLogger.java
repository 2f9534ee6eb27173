/*
 * Acts as one shared logger that sends each message to the console or to a private app file, based
 * on the log level and output set held by TCState, and can also keep an in-memory history of
 * messages. It also saves lists of pending hits, app variables and HTTP operation details to
 * private files using Java serialization. A later restore reads each list back and then deletes
 * its file. Every file operation needs the application context, which only the first
 * registerBroadcastReceiver call sets. That call also empties the log file and subscribes to the
 * library's local notifications, which are logged when notification logging is on.
 */
package com.zentatix.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * One instance serves as both the logger and the broadcast receiver, since
 * registerBroadcastReceiver registers this same object with every notification filter.
 */
public class TCLogger extends BroadcastReceiver implements  ITCEventListener {

    // The singleton instance of TCLogger
    private static volatile TCLogger INSTANCE = null;


    /**
     * Stays null until the first registerBroadcastReceiver call, and its null value is what marks
     * registration as not yet done. Before then, every file method fails on the null context and
     * ends in its catch block.
     */
    private volatile Context applicationContext;
    /**
     * Grows by one line for each message logged while history is on, and nothing in this class
     * clears it.
     */
    public String logHistory = "";
    /**
     * A boxed flag, so passing null to setLogHistory makes the unboxing in logMessage throw.
     */
    private Boolean shouldLogHistory = false;

    private Boolean logNotification = false;

    private TCLogger() {

    }


    // Returns the singleton instance of TCLogger
    public static TCLogger getInstance() {
        // The first check skips locking once the instance exists, and the second check inside the
        // lock stops two racing threads from each creating one.
        if (INSTANCE == null) {
            synchronized (TCLogger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new TCLogger();
                }
            }
        }
        return INSTANCE;
    }

    private void logToConsole(String message, int logLevel) {
        Log.println(logLevel, "ZentaTix", message);
    }

    private void logToWeb(String message, int logLevel) {
    }


    /**
     * The history step runs before the level filter, and the filter runs before dispatch to
     * outputs.
     */
    public void logMessage(String message, int logLevel) {

        int stateLogLevel = TCState.getInstance().getLogLevel();

        // History is recorded before the level check, so it also keeps messages the filter below
        // drops.
        if (shouldLogHistory) {
            this.logHistory += "\n" + message;
        }


        // Android levels rise with severity, so with the state level at Log.WARN (5), a Log.INFO
        // (4) message returns here, while Log.ERROR (6) goes on.
        if (logLevel < stateLogLevel) return;

        // Each output in the set is handled once, and an empty set means a message that passes the
        // filter goes nowhere.
        Set<ETCLogOutput> outputs = TCState.getInstance().getLogOutputs();

        for (ETCLogOutput output : outputs) {

            switch (output) {
                case CONSOLE:
                    logToConsole(message, logLevel);
                    break;

                case WEB:
                    logToWeb(message, logLevel);
                    break;

                case FILE:
                    logToFile(message, logLevel);
                    break;

            }
        }
    }

    /**
     * Opening in MODE_PRIVATE truncates the file, and closing it at once leaves the file empty.
     */
    private void resetLogFile() {

        String FILENAME = "logToFile";

        try {
            FileOutputStream outputStream = applicationContext.openFileOutput(FILENAME, Context.MODE_PRIVATE);
            outputStream.close();
        } catch (Exception e) {
            logToConsole("Error while resetting log file", Log.ERROR);
        }

    }

    private void logToFile(String message, int logLevel) {

        String FILENAME = "logToFile";

        try {
            // MODE_APPEND adds to the end of the existing file, and the message bytes are written
            // without any separator between messages.
            FileOutputStream outputStream = applicationContext.openFileOutput(FILENAME, Context.MODE_APPEND);
            outputStream.write(message.getBytes());
            outputStream.close();
        } catch (Exception e) {
            logToConsole("Error while writing logs in file", Log.ERROR);
        }

    }


    /**
     * Only the hit from each operation is saved, and the operation wrappers themselves are not.
     */
    public void writeDispatcherOfflineData(ArrayList<TCDispatchOperation> dispatchOperations) {

        ArrayList<TCHit> hits = new ArrayList<>();
        for (TCDispatchOperation dispatchOperation : dispatchOperations) {
            hits.add(dispatchOperation.hit);
        }
        writeOfflineData(hits, "offlineHits");
    }

    public void writeZentaTixOfflineData(ArrayList<TCAppVarsOperation> appVarsOperations, int siteID, int containerID) {
        ArrayList<TCAppVars> appVarses = new ArrayList<>();
        for (TCAppVarsOperation appVarsOperation : appVarsOperations) {
            appVarses.add(appVarsOperation.appVars);
        }
        // For siteID 12 and containerID 3 this gives "offlineAppVars12_3", the same name
        // restoreZentaTixOfflineData builds.
        String filename = String.format(Locale.US, "offlineAppVars%d_%d", siteID, containerID);
        writeOfflineData(appVarses, filename);
    }

    public void writeNetworkOfflineData(ArrayList<TCHTTPOperation> operations) {

        ArrayList<TCHTTPOperationInformation> informations = new ArrayList<>();
        for (TCHTTPOperation operation : operations) {
            informations.add(operation.informations);
        }

        writeOfflineData(informations, "offlineHTTPOperations");
    }

    /**
     * MODE_PRIVATE replaces any earlier file with this name. An empty list writes nothing, so a
     * file from an earlier write stays in place.
     */
    public void writeOfflineData(ArrayList<?> offlineData, String filename) {

        if (offlineData.size() > 0) {
            try {
                FileOutputStream fos = applicationContext.openFileOutput(filename, Context.MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                oos.writeObject(offlineData);
                oos.close();
            } catch (Exception e) {
                // The size check above guarantees there is a first element to take the type name
                // from for the error message.
                String type = offlineData.get(0).getClass().getName();
                logToConsole("Error writing offline data of type: " + type + "(" + offlineData.size() + ")", Log.ERROR);
            }
        }
    }

    /**
     * A missing file is logged at INFO and returns an empty list. Any other failure, including a
     * null context before registration, is logged at ASSERT and also returns an empty list.
     */
    public ArrayList<TCHit> restoreDispatcherOfflineData() {

        ArrayList<TCHit> hits;
        String filename = "offlineHits";

        try {
            FileInputStream fis = applicationContext.openFileInput(filename);
            ObjectInputStream oin = new ObjectInputStream(fis);
            // Because of erasure, this cast checks only that the object is an ArrayList, not the
            // type of its elements.
            hits = (ArrayList<TCHit>) oin.readObject();
            oin.close();
            // The file is deleted only after a successful read, so a file that fails to
            // deserialize stays for the next attempt.
            applicationContext.deleteFile(filename);
            return hits;
        } catch (FileNotFoundException e) {
            logToConsole("No offline hits", Log.INFO);
        } catch (Exception e) {
            logToConsole("Error reading TCDispatcher's offline data", Log.ASSERT);
        }

        return new ArrayList<>();
    }

    public ArrayList<TCAppVars> restoreZentaTixOfflineData(int siteID, int containerID) {
        ArrayList<TCAppVars> appVarses;
        String filename = String.format(Locale.US, "offlineAppVars%d_%d", siteID, containerID);

        try {

            FileInputStream fis = applicationContext.openFileInput(filename);
            ObjectInputStream oin = new ObjectInputStream(fis);
            appVarses = (ArrayList<TCAppVars>) oin.readObject();
            oin.close();
            applicationContext.deleteFile(filename);
            return appVarses;
        } catch (FileNotFoundException e) {
            logToConsole("No offline appVars", Log.INFO);
        } catch (Exception e) {
            logToConsole("Error reading ZentaTix's offline data", Log.ASSERT);
        }

        return new ArrayList<>();
    }

    public ArrayList<TCHTTPOperationInformation> restoreNetworkManagerOfflineData() {
        ArrayList<TCHTTPOperationInformation> operations;
        String filename = "offlineHTTPOperations";

        try {
            FileInputStream fis = applicationContext.openFileInput(filename);
            ObjectInputStream oin = new ObjectInputStream(fis);
            operations = (ArrayList<TCHTTPOperationInformation>) oin.readObject();
            oin.close();
            applicationContext.deleteFile(filename);
            return operations;
        } catch (FileNotFoundException e) {
            logToConsole("No offline HTTPOperations", Log.INFO);
        } catch (Exception e) {
            logToConsole("Error reading NetworkManager's offline data", Log.ASSERT);
        }

        return new ArrayList<>();

    }

    // """""""""""""""""""""""""""""""""""""""""""
    // Notification center
    // """""""""""""""""""""""""""""""""""""""""""

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is routed through logMessage at INFO, so the level filter, the outputs and
        // the history all apply to it.
        if (this.logNotification) {
            logMessage("Notification: " + intent.getAction(), Log.INFO);
        }
    }



    @Override
    public void registerBroadcastReceiver(Context applicationContext) {

        // On first call, register this class to listen to local notifications

        if (this.applicationContext == null) {

            this.applicationContext = applicationContext;
            // Emptying the log file here means each registration starts with a fresh file before
            // any message is appended.
            resetLogFile();

            // LocalBroadcastManager delivers only broadcasts sent inside this app process, and
            // each filter below matches a single action string.
            LocalBroadcastManager LBM = LocalBroadcastManager.getInstance(applicationContext);
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Container Found"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Container Changed"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Vendor Created"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Vendor Error"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Vendor Init"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Vendor Found"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Hit Sent"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Hit Execute"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: HTTP Request"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: HTTP Request Sent"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: HTTP Request Error"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: HTTP Response"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Configuration Request"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Configuration Error"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Configuration Response"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Internet Up"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Internet Down"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Internet Changed"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: LocationAvailable"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: LocationUnavailable"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Orientation Portrait"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Orientation Landscape"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Orientation Changed"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Low Battery"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Battery Available"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: On Background"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: On Foreground"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Abstract Method not implemented"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Unknown notification"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Started sending data"));
            LBM.registerReceiver(this, new IntentFilter("TCNotification: Stopped sending data"));


        }

    }

    /**
     * Controls whether onReceive logs the received action, and it is off by default.
     */
    public void setLogNotification(Boolean logNotification) {
        this.logNotification = logNotification;
    }

    /**
     * Turning this on makes logMessage append every later message to logHistory, whatever its
     * level.
     */
    public void setLogHistory(Boolean shouldLogHistory) {
        this.shouldLogHistory = shouldLogHistory;
    }


}
