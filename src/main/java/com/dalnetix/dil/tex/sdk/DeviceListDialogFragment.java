package com.dalnetix.dil.tex.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Shows the devices from DEVICE_LIST and reports the choice to the host activity. The host must
 * implement OnDeviceSelectedListener.
 */
public class DeviceListDialogFragment extends DialogFragment {

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice device);

        void onDeviceUnavailable();
    }

    public static final String DEVICE_LIST = "DeviceListDialogFragment.DEVICE_LIST";

    private BluetoothDevice[] mDevices;
    private OnDeviceSelectedListener mCallback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments must carry a Parcelable array of BluetoothDevice under DEVICE_LIST. Restored
        // from saved state it comes back as a Parcelable[], so it is copied into the typed array.
        // Its order matches the item indices below.
        Parcelable[] devices = getArguments().getParcelableArray(DEVICE_LIST);
        mDevices = Arrays.copyOf(devices, devices.length, BluetoothDevice[].class);
        CharSequence[] devicesNames = new CharSequence[mDevices.length];

        for (int i = 0; i < mDevices.length; i++) {
            // Each entry shows the name above the address. A device with no name shows "null".
            devicesNames[i] = mDevices[i].getName() + "\n" + mDevices[i].getAddress();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Pick the OBD2 reader")
            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mCallback.onDeviceUnavailable();
                }
            })
            .setItems(devicesNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped index, the same in devicesNames and mDevices.
                    mCallback.onDeviceSelected(mDevices[which]);
                }
            });

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mCallback.onDeviceUnavailable();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs after every dismissal, including after a pick or a cancel, which have already
        // reported, so it reports nothing itself.
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host without the interface fails at attach time, not at the first callback.
            mCallback = (OnDeviceSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDeviceSelectedListener");
        }
    }
}
