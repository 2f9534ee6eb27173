package com.dalnetix.dil.tex.sdk.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalnetix.dil.tex.sdk.bluetooth.ConnectThread;
import com.dalnetix.dil.tex.sdk.bluetooth.ConnectedThread;

import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth connections with other devices. It has a thread for connecting with a device, and a
 * thread for performing data transmissions when connected.
 */
public class BluetoothService implements ConnectThread.ConnectThreadListener, ConnectedThread.ConnectedThreadListener {

	/** Tag to identify logs. */
	private static final String TAG = "BluetoothService";
	/** Name for the SDP record when creating server socket. */
	private static final String APP_NAME = "AXA_OBD2_ELM327";
	/** UUID for the app. */
	private static final UUID APP_UUID = UUID.fromString("0001101-0000-1000-8000-00805F9B34FB");
	/** Message identifier for the device name. */
	public static final int MESSAGE_DEVICE_NAME = 4;
	/** Message identifier for a toast. */
	public static final int MESSAGE_TOAST = 5;
	/** Key of device name in message data. */
	public static final String DEVICE_NAME = "device_name";
	/** Key of toast in message data. */
	public static final String TOAST = "toast";
	/** Message identifier for a read operation. */
	public static final int MESSAGE_READ = 2;
	/** Message identifier for a write operation. */
	public static final int MESSAGE_WRITE = 3;
	/** Message identifier for a change in state. */
	public static final int MESSAGE_STATE_CHANGE = 1;
	// ====================================================
	// Fields
	// ====================================================
	/** Local Bluetooth adapter. */
	private final BluetoothAdapter mAdapter;
	/** Constant that indicates the current connection state. */
	private ConnectionState mState;
	/** Handler to update UI. */
	private final Handler mHandler;
	/** Thread to attempt to connect to remote devices. */
	private ConnectThread mConnectThread;
	/** Thread to maintain connection with a connected device. */
	private ConnectedThread mConnectedThread;

	/**
	 * Constructor to be used by the handler that updates UI.
	 * 
	 * @param handler
	 *            Handler of the calling UI
	 */
	public BluetoothService(final Handler handler) {
		super();
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = ConnectionState.NONE;
		mHandler = handler;
	}

	// ====================================================
	// Main Methods
	// ====================================================

	/**
	 * Set the current state of the connection
	 * 
	 * @param state
	 *            The current connection state
	 */
	private synchronized void setState(final ConnectionState state) {
		// Every state change goes through here, so the handler always gets MESSAGE_STATE_CHANGE
		// with the ordinal in arg1; ConnectionState.fromOrdinal turns it back into a state.
		Log.d(TAG, "setState() " + mState + " -> " + state);
		mState = state;

		// Give the new state to the Handler so the UI Activity can update
		mHandler.obtainMessage(BluetoothService.MESSAGE_STATE_CHANGE, state.ordinal(), -1).sendToTarget();
	}

	/**
	 * Return the current connection state.
	 * 
	 * @return The current connection state.
	 */
	public synchronized ConnectionState getState() {
		return mState;
	}

	// ====================================================
	// Connection methods
	// ====================================================

	/**
	 * Start the ConnectThread to initiate a connection to a remote device.
	 * 
	 * @param device
	 *            The BluetoothDevice to connect
	 */
	public synchronized void connect(final BluetoothDevice device) {
		Log.d(TAG, "connect to: " + device.getName() + " " + device.getAddress());

		// Cancel any thread attempting to make a connection
		if (ConnectionState.CONNECTING == mState) {
			// Only a thread that is still connecting is cancelled; in other states mConnectThread
			// is left as it is.
			cancelThread(mConnectThread);
		}

		// Cancel any thread currently running a connection
		cancelThread(mConnectedThread);

		// Cancel discovery because it will slow down the connection
		mAdapter.cancelDiscovery();

		// Start the thread to connect with the given device
		mConnectThread = new ConnectThread(this, device, BluetoothService.APP_UUID);
		// Existing threads are cancelled before this one starts, so at most one connect and one
		// connected thread exist at a time.
		mConnectThread.start();
		setState(ConnectionState.CONNECTING);
	}

	/**
	 * Start the ConnectedThread to begin managing a Bluetooth connection.
	 * 
	 * @param socket
	 *            The BluetoothSocket on which the connection was made
	 * @param device
	 *            The BluetoothDevice that has been connected
	 */
	public synchronized void connected(final BluetoothSocket socket, final BluetoothDevice device) {
		Log.d(TAG, "connected");

		// Cancel the thread that completed the connection
		cancelThread(mConnectThread);

		// Cancel any thread currently running a connection
		cancelThread(mConnectedThread);

		// Start the thread to manage the connection and perform transmissions
		mConnectedThread = new ConnectedThread(this, socket);
		mConnectedThread.start();

		// Send the name of the connected device back to the UI Activity
		final Message msg = mHandler.obtainMessage(BluetoothService.MESSAGE_DEVICE_NAME);
		// The device name is queued before the CONNECTED state change on the same handler, so the
		// UI already knows the name when it sees that state.
		final Bundle bundle = new Bundle();
		bundle.putString(BluetoothService.DEVICE_NAME, device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);

		setState(ConnectionState.CONNECTED);
	}

	/**
	 * Resets the connection state.
	 */
	public synchronized void stop() {
		Log.d(TAG, "stop");

		// Both threads are cancelled, which closes their sockets, before the state is reset.
		cancelThread(mConnectThread);
		cancelThread(mConnectedThread);
		setState(ConnectionState.NONE);
	}

	/**
	 * Write to the ConnectedThread in an unsynchronized manner.
	 * 
	 * @param out
	 *            The bytes to write
	 * @see ConnectedThread#write(byte[])
	 */
	public void write(final byte[] out) {
		// Create temporary object
		ConnectedThread toWrite;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			// Outside CONNECTED the bytes are silently dropped.
			if (ConnectionState.CONNECTED != mState) {
				return;
			}
			// The reference is copied under the lock and the write is done outside it, so a
			// blocking write does not hold the monitor that connect, connected and getState need.
			toWrite = mConnectedThread;
		}
		// Perform the write unsynchronized
		toWrite.write(out);
	}

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	private void connectionFailed() {
		synchronized (this) {
			// An attempt that connect or stop has cancelled is no longer current and reports
			// nothing; the current one resets the state.
			if (Thread.currentThread() != mConnectThread) {
				return;
			}
			setState(ConnectionState.NONE);
		}
		// Send a failure message back to the Activity
		final Message msg = mHandler.obtainMessage(BluetoothService.MESSAGE_TOAST);
		final Bundle bundle = new Bundle();
		bundle.putString(BluetoothService.TOAST, "Unable to connect device");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	private void connectionLost() {
		synchronized (this) {
			// A connection that connect or stop has cancelled is no longer current and reports
			// nothing; the current one is dropped and the state reset.
			if (Thread.currentThread() != mConnectedThread) {
				return;
			}
			mConnectedThread = null;
			setState(ConnectionState.NONE);
		}
		// Send a failure message back to the Activity
		final Message msg = mHandler.obtainMessage(BluetoothService.MESSAGE_TOAST);
		final Bundle bundle = new Bundle();
		bundle.putString(BluetoothService.TOAST, "Device connection was lost");
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	/**
	 * Cancels a Thread Object.
	 * 
	 * @param thread
	 *            Thread to cancel.
	 */
	private void cancelThread(final Thread thread) {
		// Checking ConnectThread
		if ((null != mConnectThread) && mConnectThread.equals(thread)) {
			// Only a thread that is one of the two fields is cancelled and cleared; any other
			// thread, or null, is ignored.
			mConnectThread.cancel();
			mConnectThread = null;
		}
		// Checking ConnectedThread
		if ((null != mConnectedThread) && mConnectedThread.equals(thread)) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	// ====================================================
	// Child Threads Methods
	// ====================================================

	/**
	 * Indicate that the connection attempt failed and notify the UI Activity.
	 */
	@Override
	public void onConnectionFailed() {
		connectionFailed();
	}

	@Override
	public void onConnected(final BluetoothSocket socket, final BluetoothDevice device) {
		synchronized (this) {
			// Cleared first so that connected() finds no connect thread and does not call cancel()
			// on the thread that just produced this socket.
			mConnectThread = null;
		}
		connected(socket, device);
	}

	/**
	 * Indicate that the connection was lost and notify the UI Activity.
	 */
	@Override
	public void onConnectionLost() {
		connectionLost();
	}

	/**
	 * Method to forward data read on the connected thread.
	 */
	@Override
	public void onMessageRead(final String message) {
		// arg1 carries the string length in chars, e.g. 5 for "hello"; arg2 is unused (-1).
		mHandler.obtainMessage(BluetoothService.MESSAGE_READ, message.length(), -1, message).sendToTarget();
	}

	/**
	 * Method to forward data written on the connected thread.
	 */
	@Override
	public void onMessageWritten(final byte[] message) {
		// Share the sent message back to the UI Activity
		mHandler.obtainMessage(BluetoothService.MESSAGE_WRITE, -1, -1, message).sendToTarget();
	}
	
	// ====================================================
	// Inner Classes
	// ====================================================	

	/**
	 * ENUM to identify the connection state to the OBD2 device.
	 */
	public enum ConnectionState {
		/** Not connected. */
		NONE,
		/** Listening for incoming connections. */
		LISTEN,
		/** Initiating an outgoing connection. */
		CONNECTING,
		/** Connected to a remote device. */
		CONNECTED;

		/**
		 * Enum contructor from ordinal
		 * 
		 * @param ordinal
		 *            ordinal value. Should be between 0 and 3.
		 * @return the matching ConnectionState, or NONE if no match.
		 */
		public static ConnectionState fromOrdinal(final int ordinal) {
			// Any ordinal outside 0..3, e.g. -1 or 7, yields NONE rather than throwing.
			for (final ConnectionState value : values()) {
				if (ordinal == value.ordinal()) {
					return value;
				}
			}

			return NONE;
		}
	}
}
