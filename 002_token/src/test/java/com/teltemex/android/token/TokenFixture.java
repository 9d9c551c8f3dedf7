/*
 * Bonds one token device as the only paired Bluetooth device of the Robolectric adapter, so
 * readers built in tests find it. connect registers a temporary listener, starts the connection
 * and waits for onConnected. connectedReader then gives the reader the token's session key, read
 * from its QR code, so that encrypted commands work.
 */
package com.teltemex.android.token;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.teltemex.stubs.TokenDevice;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A paired stand-in token, and readers connected to it as an app connects them. */
class TokenFixture {
    final TokenDevice token = new TokenDevice("CGBC-0001", "00:17:E9:00:00:01");

    /**
     * Runs for each fixture, so every test starts with the token as the only bonded device.
     */
    TokenFixture() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(token.getDevice()));
    }

    /** Listens for one connect and one disconnect. */
    static class Listener implements ITokenReaderStateChangeListener {
        /**
         * Each latch opens on the first event; later events change nothing.
         */
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);

        @Override
        public void onConnected(ITokenReader reader) {
            connected.countDown();
        }

        @Override
        public void onDisconnected(ITokenReader reader) {
            disconnected.countDown();
        }

        static boolean heard(CountDownLatch event) throws InterruptedException {
            // Returns false after 3 seconds instead of throwing, so callers wrap it in assertTrue.
            return event.await(3, TimeUnit.SECONDS);
        }
    }

    static void connect(ITokenReader reader) throws InterruptedException {
        Listener listener = new Listener();
        reader.registerTokenReaderStateChangeListener(listener);
        reader.connect(false);
        assertTrue(Listener.heard(listener.connected));
        // Unregistered so that the listener hears nothing after this connect.
        reader.unregisterTokenReaderStateChangeListener(listener);
    }

    /** A connected reader built as the app builds it, holding the token's session key. */
    CgTokenReader connectedReader(QRCodeReadCallback callback) throws Exception {
        CgTokenReader reader = new CgTokenReader(RuntimeEnvironment.getApplication(), token.getDevice(), callback);
        connect(reader);
        // The result is not checked: with no key and a null callback it is false, and setSk then
        // supplies the key.
        reader.synchronizeSkByQR();
        reader.setSk(token.readQRCode());
        return reader;
    }
}
