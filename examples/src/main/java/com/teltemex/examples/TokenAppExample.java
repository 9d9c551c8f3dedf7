/*
 * Drives the token SDK as an app would, inside a Robolectric test: the token's device becomes the
 * adapter's only bonded device, the first reader TokenManager offers is connected, and each step's
 * result is printed. Two latches link the listener's callbacks, which can arrive on another
 * thread, to the test's waits. The order of steps matters: the session key is synchronised before
 * the reader queries, the secure element is powered before APDUs, the file system is mounted
 * before file calls, and disconnect comes last.
 */
package com.teltemex.examples;

import android.bluetooth.BluetoothAdapter;

import com.teltemex.android.token.BcFileInfo;
import com.teltemex.android.token.CgTokenReader;
import com.teltemex.android.token.IToken;
import com.teltemex.android.token.ITokenEnvVar;
import com.teltemex.android.token.ITokenFs;
import com.teltemex.android.token.ITokenReader;
import com.teltemex.android.token.ITokenReaderStateChangeListener;
import com.teltemex.android.token.TokenManager;
import com.teltemex.stubs.TokenDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.teltemex.android.token.util.Utils.bytesToHex;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does an app's part with the token SDK, with Robolectric as the Android host and the stand-in
 * token paired.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TokenAppExample {

    public static void main(String[] args) {
        SmartcardServiceExample.runInHost(TokenAppExample.class);
    }

    @Test
    public void useToken() throws Exception {
        TokenDevice token = new TokenDevice("CGBC-0001", "00:17:E9:00:00:01");
        // get(0) below throws IndexOutOfBoundsException if TokenManager offers no reader.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(token.getDevice()));

        ITokenReader reader = new TokenManager(RuntimeEnvironment.getApplication()).getAvailableTokenReaders().get(0);
        System.out.println("getAvailableTokenReaders: " + reader.getName());
        // Each latch opens once; await returns false after five seconds without a callback, and
        // that result is not checked, so the test goes on either way.
        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        reader.registerTokenReaderStateChangeListener(new ITokenReaderStateChangeListener() {
            @Override
            public void onConnected(ITokenReader changed) {
                System.out.println("listener: " + changed.getName() + " connected");
                connected.countDown();
            }

            @Override
            public void onDisconnected(ITokenReader changed) {
                System.out.println("listener: " + changed.getName() + " disconnected");
                disconnected.countDown();
            }
        });
        reader.connect(false);
        // The token reports the link up about 50 ms after the GATT connection, from its own
        // thread, so this wait keeps the queries below from starting early.
        connected.await(5, TimeUnit.SECONDS);

        // The token compares an MD5 of its own random key with the hash in this request; on a
        // mismatch it answers with a mismatch status and shows its key, so readQRCode returns that
        // key rather than null. The second call repeats the check with that key set.
        System.out.println("synchronizeSkByQR: " + reader.synchronizeSkByQR());
        reader.setSk(token.readQRCode());
        System.out.println("setSk with the key the token's screen shows: done");
        System.out.println("synchronizeSkByQR: " + reader.synchronizeSkByQR());
        System.out.println("getFirmwareVersion: " + reader.getFirmwareVersion());
        System.out.println("getHardwareVersion: " + reader.getHardwareVersion());
        System.out.println("getSerial: " + reader.getSerial());
        System.out.println("getBatteryLevel: " + reader.getBatteryLevel());
        System.out.println("setTime: " + reader.setTime());

        IToken secureElement = reader.getToken();
        // Until the element is powered on, the token answers every APDU with a card-powered-off
        // status.
        System.out.println("powerSecureElementOn: ATR " + bytesToHex(secureElement.powerSecureElementOn()));
        System.out.println("setCommunicationProtocol(T1): " + secureElement.setCommunicationProtocol((byte) 1));
        // SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 06, then the six bytes of
        // TokenDevice.APPLET_AID, so the token answers 90 00; any other AID gets 6A 82.
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x06, (byte) 0xF0, 0x54, 0x4F, 0x4B, 0x45, 0x4E};
        System.out.println("transmitAPDU(" + bytesToHex(select) + "): " + bytesToHex(secureElement.transmitAPDU(select)));
        // Not a SELECT, so the token echoes the two data bytes and appends 90 00, giving 12 34 90
        // 00.
        byte[] command = {(byte) 0x80, 0x10, 0x00, 0x00, 0x02, 0x12, 0x34};
        System.out.println("transmitAPDU(" + bytesToHex(command) + "): " + bytesToHex(secureElement.transmitAPDU(command)));
        System.out.println("powerSecureElementOff: " + secureElement.powerSecureElementOff());

        ITokenFs fs = ((CgTokenReader) reader).getTokenFs();
        // Until a mount succeeds, the token refuses open, read, write, close, list and remove with
        // a file-system error.
        fs.mountFilesystem(ITokenFs.FsType.FLASH_INT);
        System.out.println("mountFilesystem(FLASH_INT): done");
        byte mode = (byte) (ITokenFs.FileMode.WRITE.getValue() | ITokenFs.FileMode.CREATE_ALWAYS.getValue());
        // The token gives out the lowest free handle from 1 to 5, so a fresh run gets 1.
        int file = fs.openFile("notes.txt", mode);
        System.out.println("openFile(notes.txt, WRITE|CREATE_ALWAYS): handle " + file);
        System.out.println("writeFile: " + fs.writeFile(file, "kept on the token".getBytes(StandardCharsets.UTF_8)));
        // Closing frees the handle; the reopen below gets a new handle at position 0 with READ
        // mode.
        fs.closeFile(file);
        System.out.println("closeFile: done");
        file = fs.openFile("notes.txt", ITokenFs.FileMode.READ.getValue());
        // Asks for up to 100 bytes from the read position; the 17 bytes written come back and the
        // position moves to the end.
        System.out.println("readFile: " + new String(fs.readFile(file, 100), StandardCharsets.UTF_8));
        fs.closeFile(file);
        // The token lists every stored file whatever the path, and each entry's timestamp is the
        // value last given by setTime.
        for (BcFileInfo info : fs.getListFiles("/")) {
            System.out.println("getListFiles(/): " + info + ", timestamp " + info.getTimestamp() + ", archive " + info.isArchive());
        }
        fs.removeFile("notes.txt");
        // With notes.txt the only file created, a fresh token reports 0 files left.
        System.out.println("removeFile(notes.txt): done, " + fs.getListFiles("/").size() + " files left");

        ITokenEnvVar variables = ((CgTokenReader) reader).getTokenEnvVar();
        variables.setVariable("PIN_TRIES", "3");
        System.out.println("setVariable(PIN_TRIES, 3): done");
        // Reads back the 3 just set; the token answers unsetVariable with an error status if the
        // name is not set.
        System.out.println("getVariable(PIN_TRIES): " + variables.getVariable("PIN_TRIES"));
        variables.unsetVariable("PIN_TRIES");
        System.out.println("unsetVariable(PIN_TRIES): done");

        reader.disconnect();
        disconnected.await(5, TimeUnit.SECONDS);
    }
}
