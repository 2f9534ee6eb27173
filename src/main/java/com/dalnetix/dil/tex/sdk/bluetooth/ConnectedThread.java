package com.dalnetix.dil.tex.sdk.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

/**
 * Reads '>'-terminated messages from a connected socket and passes each one to the listener until
 * no more can be read.
 */
public class ConnectedThread extends Thread {
    private static final String TAG = "ConnectedThread";
    private final BluetoothSocket mSocket;
    private final InputStream mInStream;
    private final OutputStream mOutStream;
    private final ConnectedThreadListener mCallback;

    public interface ConnectedThreadListener {
        void onMessageRead(String message);
        void onMessageWritten(byte[] buffer);
        void onConnectionLost();
    }

    public ConnectedThread(ConnectedThreadListener callback, BluetoothSocket socket) {
        Log.d(TAG, "create ConnectedThread");
        mCallback = callback;
        mSocket = socket;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the BluetoothSocket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            Log.e(TAG, "temp sockets not created", e);
        }

        mInStream = tmpIn;
        mOutStream = tmpOut;
    }

    public void run() {
        // Keep listening to the InputStream while connected
        String buffer = "";
        // One scanner for the whole connection, so replies it has already buffered are read next.
        Scanner scanner = new Scanner(mInStream).useDelimiter(">");
        // The first callback always gets an empty string before anything is read. The loop ends
        // when the read returns null, and the listener then hears that the connection was lost.
        do {
            mCallback.onMessageRead(buffer);
            buffer = convertStreamToString(scanner);
        } while (buffer != null);
        mCallback.onConnectionLost();
    }

    public void write(byte[] buffer) {
        try {
            mOutStream.write(buffer);
            // The listener hears only about writes that returned without an exception; failed
            // writes are only logged.
            mCallback.onMessageWritten(buffer);
        } catch (IOException e) {
            Log.e(TAG, "Exception during write", e);
        }
    }

    /**
     * Closing the socket makes the blocked read return no token, which ends the loop in run().
     */
    public void cancel() {
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
    }

    /**
     * Returns the text before the next '>', without the delimiter, or null when no token remains.
     * For example, "AB>CD>" gives "AB".
     */
    static String convertStreamToString(Scanner s) {
        return s.hasNext() ? s.next() : null;
    }
}
