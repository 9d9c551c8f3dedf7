/*
 * Runs as a program: main passes the class to JUnitCore so that Robolectric hosts the Android
 * application. serveTerminal then takes the terminal through a service's sequence and prints each
 * step. It checks presence before connecting, opens a channel with an applet and echoes data on
 * it, and shows a failed select. It then opens a bare channel, closes both, disconnects, and
 * prints the native library's version and return-code texts.
 */
package com.teltemex.examples;

import com.galrovio.openmobileapi.service.terminals.TeltemexPluginTerminal;
import com.teltemex.android.SmartCardJni;
import com.teltemex.android.SmartCardVersion;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.NoSuchElementException;

import static com.teltemex.android.token.util.Utils.bytesToHex;

/**
 * Does the SmartcardService's part for the terminal plug-in, with Robolectric as the Android host
 * and the stand-in SDX libraries under it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SmartcardServiceExample {
    /**
     * The card accepts a SELECT of this AID.
     */
    private static final byte[] APPLET = {(byte) 0xF0, 0x53, 0x44, 0x58, 0x30, 0x31};
    /**
     * A SELECT of this AID is answered with 6A82, which the open reports as
     * NoSuchElementException.
     */
    private static final byte[] MISSING_APPLET = {(byte) 0xA0, 0x00, 0x00, 0x00, 0x01};

    public static void main(String[] args) {
        runInHost(SmartcardServiceExample.class);
    }

    /** Runs an example's steps with Robolectric as the Android host. */
    static void runInHost(Class<?> example) {
        // Runs the tests without a test launcher; each failure's stack trace goes to standard
        // error.
        Result result = JUnitCore.runClasses(example);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit status is 0 only if every test passed, otherwise 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void serveTerminal() throws Exception {
        TeltemexPluginTerminal terminal = new TeltemexPluginTerminal(RuntimeEnvironment.getApplication());
        System.out.println("getName: " + terminal.getName());
        System.out.println("getAtr: " + bytesToHex(terminal.getAtr()));
        System.out.println("isCardPresent: " + terminal.isCardPresent());
        terminal.internalConnect();
        System.out.println("internalConnect: connected");

        int channel = terminal.internalOpenLogicalChannel(APPLET);
        System.out.println("internalOpenLogicalChannel(" + bytesToHex(APPLET) + "): channel " + channel);
        System.out.println("getSelectResponse: " + bytesToHex(terminal.getSelectResponse()));
        // CLA is the channel number, and INS 10 echoes the three data bytes 0A 0B 0C, so the
        // answer is 0A 0B 0C 90 00.
        byte[] command = {(byte) channel, 0x10, 0x00, 0x00, 0x03, 0x0A, 0x0B, 0x0C};
        // The answer must have at least 2 bytes and a status word of exactly 9000.
        System.out.println("transmit(" + bytesToHex(command) + "): "
                + bytesToHex(terminal.transmit(command, 2, 0x9000, 0xFFFF, "ECHO")));
        try {
            // The failed SELECT frees the channel it opened, so the bare open below can take that
            // number.
            terminal.internalOpenLogicalChannel(MISSING_APPLET);
        } catch (NoSuchElementException e) {
            System.out.println("internalOpenLogicalChannel(" + bytesToHex(MISSING_APPLET) + "): NoSuchElementException: "
                    + e.getMessage());
        }
        int second = terminal.internalOpenLogicalChannel();
        System.out.println("internalOpenLogicalChannel(): channel " + second);
        for (int open : new int[] {channel, second}) {
            // The channels are closed in the order they were opened.
            terminal.internalCloseLogicalChannel(open);
            System.out.println("internalCloseLogicalChannel(" + open + "): closed");
        }
        terminal.internalDisconnect();
        System.out.println("internalDisconnect: disconnected");

        // These static library calls still work after the disconnect.
        SmartCardVersion version = SmartCardJni.getLibraryVersion();
        System.out.println("getLibraryVersion: " + Integer.toHexString(version.Version) + " " + version.Release
                + " (" + version.Text + ")");
        System.out.println("getReturncodeText(0): " + SmartCardJni.getReturncodeText(0));
        System.out.println("getReturncodeText(-1): " + SmartCardJni.getReturncodeText(-1));
    }
}
