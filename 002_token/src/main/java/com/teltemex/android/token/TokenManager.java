/*
 * Lists already-bonded Bluetooth devices whose names start with the token prefix and wraps each
 * one in a new CgTokenReader. No discovery is run, so a token must be paired beforehand to appear.
 * The readers are built without a QR callback, so their synchronizeSkByQR returns false on a hash
 * mismatch. Each call creates fresh readers, but all of them share CgTokenReader's static listener
 * list.
 */
package com.teltemex.android.token;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * TelteMex Token Manager for TelteMex Bluetooth enabled Cryptographic Tokens.
 */

public class TokenManager extends Application {

    /**
     * Case-sensitive prefix compared against each bonded device name in getPairedTokens.
     */
    private static String TOKEN_NAME = "CGBC";
    private static String TOKEN_IDENTIFIER = "00:17:";
    private static String TAG = "TokenManager";
    private final Context context;

    /**
     * SDK entry point.
     * 
     * @param context context used to create the token readers
     */
    public TokenManager(Context context) {
    	this.context=context;
    }

    /**
     * Method for getting available TelteMex bluetooth devices.
     * @return token readers for the paired TelteMex devices
     */
    public List<ITokenReader> getAvailableTokenReaders() {

        // Device details are only logged and do not affect which readers are returned.
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        int version = Build.VERSION.SDK_INT;
        String versionRelease = Build.VERSION.RELEASE;
        Log.d(TAG, "Phone manufacturer: " + manufacturer);
        Log.d(TAG, "Phone model: " + model);
        Log.d(TAG, "Phone SDK ver: " + version);
        Log.d(TAG, "Phone build ver: " + versionRelease);

        // Stays empty when no matching device is bonded. Two calls give distinct reader objects
        // for the same device.
        List<ITokenReader> tokenReaderList = new ArrayList<ITokenReader>();
        List<BluetoothDevice> pairedTokens = getPairedTokens();
        Iterator<BluetoothDevice> iterator = pairedTokens.iterator();
        if (!pairedTokens.isEmpty()) {
            while (iterator.hasNext()) {
                BluetoothDevice bluetoothDevice = iterator.next();
                CgTokenReader reader = new CgTokenReader(context, bluetoothDevice,
                        null);
                tokenReaderList.add(reader);
            }
        }
        return tokenReaderList;
    }

    /**
     * Bluetooth Device inquiry - Paired
     */
    private List<BluetoothDevice> getPairedTokens() {
        List<BluetoothDevice> pairedTokens = new ArrayList<BluetoothDevice>(
                1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
        for (Iterator<BluetoothDevice> iterator = bondedDevices.iterator(); iterator.hasNext();) {
            BluetoothDevice btDevice = iterator.next();
            // getName can return null for a bonded device, and such devices are skipped.
            String name = btDevice.getName();
            btDevice.getAddress();
            // Determine if the given device is a teltemex device.
            if (name != null && name.startsWith(TOKEN_NAME)) {
                pairedTokens.add(btDevice);
            }
        }
        return pairedTokens;
    }
}
