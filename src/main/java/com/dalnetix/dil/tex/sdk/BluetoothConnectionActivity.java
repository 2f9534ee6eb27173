/*
 * Lets the user pick a paired Bluetooth device and hands it to the collector service as an OBD2
 * connection request. onCreate checks for an adapter and asks to enable it if it is off. Listing
 * starts straight away or after onActivityResult reports success. The chosen device comes back
 * through the dialog's listener callbacks. The activity finishes on each exit path it handles: no
 * adapter, enabling refused, nothing paired, dialog cancelled, or a device picked.
 */
package com.dalnetix.dil.tex.sdk;

import android.app.Activity;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dalnetix.dil.tex.sdk.service.CollectorService;
import com.dalnetix.dil.tex.sdk.util.ServiceMessager;

import java.util.Set;

public class BluetoothConnectionActivity extends Activity
        implements DeviceListDialogFragment.OnDeviceSelectedListener {

    /**
     * Lets onActivityResult pick out the reply to the enable-Bluetooth request.
     */
    private static final int BLUETOOTH_REQUEST_CODE = 9;

    private BluetoothAdapter mBluetoothAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, so nothing further can run.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth unavailable on this device", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // When Bluetooth is off, listing waits until the user agrees and onActivityResult sees
        // RESULT_OK.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, BLUETOOTH_REQUEST_CODE);
        } else {
            listDevices();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Other request codes are ignored, and any result but RESULT_OK, including a cancel, ends
        // the activity.
        if (BLUETOOTH_REQUEST_CODE == requestCode) {
            switch (resultCode) {
                case RESULT_OK:
                    listDevices();
                    break;

                default:
                    Toast.makeText(this, "Bluetooth must be enabled", Toast.LENGTH_LONG).show();
                    finish();
                    break;
            }
        }
    }

    private void listDevices() {
        Set<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices();

        // With nothing paired there is nothing to choose, so the activity closes instead of
        // showing an empty dialog.
        if (paired.size() == 0) {
            Toast.makeText(this, "No paired devices found", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The array goes in as a Parcelable array, which saved state can hold, and the dialog
        // copies it back into a BluetoothDevice[]. Its order fixes the list indices.
        BluetoothDevice[] pairedArray = paired.toArray(new BluetoothDevice[0]);
        DialogFragment devicesDialog = new DeviceListDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArray(DeviceListDialogFragment.DEVICE_LIST, pairedArray);
        devicesDialog.setArguments(args);

        devicesDialog.show(getFragmentManager(), "devices");
    }

    @Override
    public void onDeviceUnavailable() {
        // Reached when the dialog is cancelled, so the activity closes without contacting the
        // service.
        finish();
    }

    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        Bundle extras = new Bundle();
        // The device travels as a Parcelable under this key, paired with the CONNECT_OBD2 action
        // sent below.
        extras.putParcelable("com.dalnetix.dil.tex.sdk.OBD2_DEVICE", device);

        ServiceMessager.sendActionToService(
                getApplicationContext(), CollectorService.class, "com.dalnetix.dil.tex.sdk.CONNECT_OBD2", extras);

        // The connection is left to the service, so the activity is no longer needed.
        finish();
    }
}
