/*
 * Opens an RFCOMM Bluetooth connection to one device on its own thread and reports the result
 * through a listener. The constructor only creates the socket for the given service UUID. run()
 * blocks in connect() and then calls either onConnected with the socket and device, or closes the
 * socket and calls onConnectionFailed. cancel() closes the same socket from any thread.
 */
package com.dalnetix.dil.tex.sdk.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class ConnectThread extends Thread {
    private static final String TAG = "ConnectThread";

    private final BluetoothSocket mSocket;
    private final BluetoothDevice mDevice;
    /**
     * Each run ends in exactly one of the two callbacks, and that callback runs on this thread
     * rather than the caller's.
     */
    private final ConnectThreadListener mCallback;

    public interface ConnectThreadListener {
        void onConnected(BluetoothSocket socket, BluetoothDevice device);
        void onConnectionFailed();
    }

    public ConnectThread(ConnectThreadListener callback, BluetoothDevice device, UUID serialPortProfileUUID) {
        mCallback = callback;
        mDevice = device;
        BluetoothSocket tmpSocket = null;

        // Get a BluetoothSocket for a connection with the
        // given BluetoothDevice
        try {
            // This does not connect yet. If it throws, the error is only logged and mSocket stays
            // null.
            tmpSocket = device.createRfcommSocketToServiceRecord(
                    serialPortProfileUUID);
        } catch (IOException e) {
            Log.e(TAG, "create() failed", e);
        }
        mSocket = tmpSocket;
    }

    public void run() {
        Log.i(TAG, "BEGIN mConnectThread");
        setName("ConnectThread");

        // Make a connection to the BluetoothSocket
        try {
            // This is a blocking call and will only return on a
            // successful connection or an exception
            mSocket.connect();
        } catch (IOException e) {
            try {
                // The failed socket is closed before the failure is reported, so the listener
                // never receives a half-open socket.
                mSocket.close();
            } catch (IOException e2) {
                Log.e(TAG, "unable to close() socket during connection failure", e2);
            }
            mCallback.onConnectionFailed();
            return;
        }

        mCallback.onConnected(mSocket, mDevice);
    }

    public void cancel() {
        try {
            // Closing the socket while run() is blocked in connect() makes connect() throw, so
            // run() then reports onConnectionFailed.
            mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close() of connect socket failed", e);
        }
    }
}
