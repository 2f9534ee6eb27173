/*
 * Robolectric tests for the Bluetooth device picker and for BluetoothService. The picker is hosted
 * by a Host subclass that records what the dialog reports. The service is built with a main-looper
 * Handler that collects read replies and toast texts into heard, in arrival order. Connection
 * tests take a socket from the shadow device, connect the service, wait on its state or on heard
 * through the harness, then feed, close or stop the socket to drive each outcome.
 */
package com.dalnetix.dil.tex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.dalnetix.dil.tex.sdk.service.BluetoothService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The OBD2 reader's link: the device picker, and BluetoothService connecting, reading and ending. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BluetoothConnectionTest {

    /**
     * Service results arrive asynchronously, so tests poll through waitFor instead of asserting at
     * once.
     */
    private final SdkHarness sdk = new SdkHarness();
    private final BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
    /** The replies read and the toasts, as the service hands them to its handler. */
    private final List<Object> heard = Collections.synchronizedList(new ArrayList<>());
    private final BluetoothService service = new BluetoothService(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Other message kinds are ignored, so heard holds only replies and toast texts.
            if (msg.what == BluetoothService.MESSAGE_READ) {
                heard.add(msg.obj);
            } else if (msg.what == BluetoothService.MESSAGE_TOAST) {
                heard.add(msg.getData().getString(BluetoothService.TOAST));
            }
        }
    });

    /** The picker's host, noting what the dialog reports. */
    public static class Host extends BluetoothConnectionActivity {
        /**
         * Each Host records its own reports, so two pickers in one test can be checked separately.
         */
        final List<String> reports = new ArrayList<>();

        @Override
        public void onDeviceSelected(BluetoothDevice device) {
            reports.add(device.getAddress());
            super.onDeviceSelected(device);
        }

        @Override
        public void onDeviceUnavailable() {
            reports.add("unavailable");
            super.onDeviceUnavailable();
        }
    }

    private BluetoothSocket socket() throws IOException {
        // The tests rely on this being the socket the service uses, since they feed, close and
        // check it through its shadow.
        return reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    private BluetoothSocket connected() throws Exception {
        BluetoothSocket socket = socket();
        service.connect(reader);
        // Returns only once the service reports CONNECTED, so the socket is in use before the test
        // feeds it.
        sdk.waitFor(() -> service.getState() == BluetoothService.ConnectionState.CONNECTED);
        return socket;
    }

    private ActivityController<Host> picker() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled, with the reader as its only bonded device, so item 0 in the
        // dialog is always the reader.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
        // setup drives the activity through create, start and resume, which is when the picker
        // dialog is expected to be showing.
        return Robolectric.buildActivity(Host.class).setup();
    }

    private static AlertDialog dialog(Host host) {
        return (AlertDialog) ((DialogFragment) host.getFragmentManager().findFragmentByTag("devices")).getDialog();
    }

    @Test
    public void pickerReportsOnePickOrCancel() {
        Host picked = picker().get();
        // One test picks, the other cancels; pump runs the pending main-thread work before both
        // report lists are checked, and each must hold exactly one entry.
        shadowOf(dialog(picked)).clickOnItem(0);
        Host cancelled = picker().get();
        dialog(cancelled).cancel();
        sdk.pump();

        assertEquals(Arrays.asList("00:1D:A5:68:98:8B"), picked.reports);
        assertEquals(Arrays.asList("unavailable"), cancelled.reports);
    }

    @Test
    public void pickerOutlivesSavedState() {
        Bundle saved = new Bundle();
        picker().saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        // The saved state goes through a real Parcel, so anything in it that cannot be parcelled
        // would fail here.
        saved.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        Host restored = Robolectric.buildActivity(Host.class).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        // The restored activity has to show the dialog again, and its pick must still reach the
        // new host.
        shadowOf(dialog(restored)).clickOnItem(0);
        assertEquals(Arrays.asList("00:1D:A5:68:98:8B"), restored.reports);
    }

    @Test
    public void repliesArrivingTogetherAreEachRead() throws Exception {
        // Two replies arrive in a single write. Each is expected as its own read, with its "\r\r"
        // kept and the ">" prompt dropped, after a leading empty entry.
        shadowOf(connected()).getInputStreamFeeder().write("410D3C\r\r>410C1AF8\r\r>".getBytes());
        sdk.waitFor(() -> heard.size() == 3);
        assertEquals(Arrays.asList("", "410D3C\r\r", "410C1AF8\r\r"), heard);
    }

    @Test
    public void lostConnectionEndsConnectedState() throws Exception {
        // Closing the input feed ends the read side, which must produce the lost-connection toast
        // and state NONE.
        shadowOf(connected()).getInputStreamFeeder().close();
        sdk.waitFor(() -> heard.contains("Device connection was lost"));
        assertEquals(BluetoothService.ConnectionState.NONE, service.getState());
    }

    @Test
    public void failedAttemptEndsConnectingState() throws Exception {
        // the stand-in socket refuses to connect once closed
        socket().close();
        // The connect attempt on the closed socket has to fail, producing the toast and returning
        // the service to NONE.
        service.connect(reader);
        sdk.waitFor(() -> heard.contains("Unable to connect device"));
        assertEquals(BluetoothService.ConnectionState.NONE, service.getState());
    }

    @Test
    public void stopClosesTheConnection() throws Exception {
        BluetoothSocket socket = connected();
        service.stop();
        // Checked right after stop with no waiting, so stop must close the socket before it
        // returns.
        assertFalse(socket.isConnected());
        assertEquals(BluetoothService.ConnectionState.NONE, service.getState());
        shadowOf(socket).getInputStreamFeeder().close();
    }
}
