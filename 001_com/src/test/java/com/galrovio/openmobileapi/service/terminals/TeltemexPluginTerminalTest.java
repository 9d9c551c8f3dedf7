/*
 * Drives the terminal plug-in through the calls a smart card service makes: connect, raw and
 * checked transmit, opening logical channels with or without an applet SELECT, and closing them.
 * Every test gets a new terminal that @Before has already connected and @After disconnects, so
 * each test begins on a freshly connected terminal. Two subclasses override only internalTransmit.
 * One refuses MANAGE CHANNEL open to force the basic-channel fallback. The other replays scripted
 * answers and records what it was sent, so tests can check the exact APDUs behind 6Cxx resends,
 * 61xx GET RESPONSE chaining and the class byte of high channels.
 */
package com.galrovio.openmobileapi.service.terminals;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.teltemex.android.SmartCardJni;
import com.teltemex.android.SmartCardVersion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;

/** The terminal as the SmartcardService drives it, over the stand-in SDX libraries and their card. */
@RunWith(RobolectricTestRunner.class)
public class TeltemexPluginTerminalTest {
    /**
     * AID the card accepts; its SELECT is answered with FCI, and most channel tests select it.
     */
    private static final byte[] APPLET = {(byte) 0xF0, 0x53, 0x44, 0x58, 0x30, 0x31};
    /**
     * The 20 bytes (0x14) the card returns for a SELECT of APPLET; transmitsAnApdu expects exactly
     * this length in the 61xx status word.
     */
    private static final byte[] FCI = {0x6F, 0x10, (byte) 0x84, 0x06, (byte) 0xF0, 0x53, 0x44, 0x58, 0x30, 0x31,
            (byte) 0xA5, 0x06, (byte) 0x9F, 0x65, 0x01, (byte) 0xFF, (byte) 0x88, 0x01, 0x02, 0x00};
    /**
     * Status word 9000; the full select response is FCI followed by it, 22 bytes in all.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private TeltemexPluginTerminal terminal;

    /**
     * JUnit builds a new instance per test, so this runs before every test, including those that
     * build their own subclassed terminals.
     */
    @Before
    public void connect() throws Exception {
        terminal = new TeltemexPluginTerminal(RuntimeEnvironment.getApplication());
        terminal.internalConnect();
    }

    @After
    public void disconnect() throws Exception {
        // checkedTransmit has already disconnected, so for that test to pass this second
        // disconnect must not throw.
        terminal.internalDisconnect();
    }

    /**
     * Arrays.copyOf allocates the full length, copies first and leaves zeros in the tail, which
     * arraycopy then fills; FCI (20 bytes) plus OK (2) gives 22 bytes ending 90 00.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    @Test
    public void identity() {
        assertEquals("cg: teltemex Card", terminal.getName());
        assertArrayEquals(TeltemexPluginTerminal._atr, terminal.getAtr());
    }

    @Test
    public void cardPresence() throws Exception {
        assertTrue(terminal.isCardPresent());
    }

    @Test
    public void disconnectClosesTheCard() throws Exception {
        terminal.internalDisconnect();
        // Once disconnected, a raw transmit fails with IllegalStateException instead of returning
        // a status word.
        assertThrows(IllegalStateException.class, () -> terminal.internalTransmit(new byte[] {0, 0x10, 0, 0}));
        terminal.internalConnect();
        // After reconnecting, the card answers a basic-channel command with 6986, since nothing is
        // selected there.
        assertArrayEquals(new byte[] {0x69, (byte) 0x86}, terminal.internalTransmit(new byte[] {0, 0x10, 0, 0}));
    }

    @Test
    public void transmitsAnApdu() throws Exception {
        byte[] select = concat(new byte[] {0, (byte) 0xA4, 0x04, 0x00, 0x06}, APPLET);
        // internalTransmit returns the card's answer as it is: the SELECT gets 61 14 (FCI.length),
        // and no GET RESPONSE follows.
        assertArrayEquals(new byte[] {0x61, (byte) FCI.length}, terminal.internalTransmit(select));
    }

    @Test
    public void opensChannelsUntilNoneIsFree() throws Exception {
        // Numbers start at 1; the basic channel 0 is not handed out.
        assertEquals(1, terminal.internalOpenLogicalChannel());
        assertEquals(2, terminal.internalOpenLogicalChannel());
        assertEquals(3, terminal.internalOpenLogicalChannel());
        // With 1 to 3 taken, none is free, and the terminal reports this as
        // MissingResourceException.
        assertThrows(MissingResourceException.class, () -> terminal.internalOpenLogicalChannel());
    }

    @Test
    public void selectsAnAppletAcrossGetResponse() throws Exception {
        // Opening with an AID also SELECTs it; because the card answers 61 14, the terminal has to
        // fetch the FCI with GET RESPONSE before returning.
        assertEquals(1, terminal.internalOpenLogicalChannel(APPLET));
        // The select response is the FCI plus the final 9000, i.e. the whole answer after GET
        // RESPONSE.
        assertArrayEquals(concat(FCI, OK), terminal.getSelectResponse());
    }

    @Test
    public void failedSelectFreesItsChannel() throws Exception {
        // The card answers a SELECT of this AID with 6A82.
        NoSuchElementException e = assertThrows(NoSuchElementException.class,
                () -> terminal.internalOpenLogicalChannel(new byte[] {(byte) 0xA0, 0, 0, 0, 1}));
        // The message carries the status word as four lowercase hex digits.
        assertEquals("SELECT SW1/2 error: 6a82", e.getMessage());
        // Channel 1, opened for the failed SELECT, was closed again, so the next open gets it
        // back.
        assertEquals(1, terminal.internalOpenLogicalChannel());
    }

    @Test
    public void closesAChannel() throws Exception {
        int channel = terminal.internalOpenLogicalChannel(APPLET);
        terminal.internalCloseLogicalChannel(channel);
        // The card now refuses CLA 01 with 6881, logical channel not supported.
        assertArrayEquals(new byte[] {0x68, (byte) 0x81}, terminal.internalTransmit(new byte[] {1, 0x10, 0, 0}));
        // A closed number is reused by the next open.
        assertEquals(channel, terminal.internalOpenLogicalChannel());
    }

    @Test
    public void checkedTransmit() throws Exception {
        int channel = terminal.internalOpenLogicalChannel(APPLET);
        // CLA is the channel number; INS 10 echoes the two data bytes 12 34 back with 9000.
        byte[] echo = {(byte) channel, 0x10, 0, 0, 2, 0x12, 0x34};
        // The arguments are command, minimum length, expected status word, mask and name; the
        // 4-byte answer 12 34 90 00 meets a minimum of 2.
        assertArrayEquals(new byte[] {0x12, 0x34, (byte) 0x90, 0}, terminal.transmit(echo, 2, 0x9000, 0xFFFF, "ECHO"));
        // The same 4-byte answer falls short of a minimum of 5, and the message starts with the
        // given name.
        assertEquals("ECHO response too small",
                assertThrows(IOException.class, () -> terminal.transmit(echo, 5, 0x9000, 0xFFFF, "ECHO")).getMessage());
        // 9000 masked with FF00 stays 9000, which is not the expected 6100, so this fails; with a
        // null name the message has no prefix.
        assertEquals("SW1/2 error: 9000",
                assertThrows(IOException.class, () -> terminal.transmit(echo, 2, 0x6100, 0xFF00, null)).getMessage());
        byte[] unselected = {0, 0x10, 0, 0};
        // A mask of 0 turns every status word into 0, which matches the expected 9000 masked to 0,
        // so the 6986 answer passes with a minimum length of 0.
        assertArrayEquals(new byte[] {0x69, (byte) 0x86}, terminal.transmit(unselected, 0, 0x9000, 0, "ANY"));
        terminal.internalDisconnect();
        // The IllegalStateException that internalTransmit throws after disconnect comes out of
        // transmit as an IOException named after the command.
        assertEquals("ECHO transmit failed",
                assertThrows(IOException.class, () -> terminal.transmit(echo, 2, 0x9000, 0xFFFF, "ECHO")).getMessage());
    }

    @Test
    public void nativeLibraryInformation() {
        // These static calls need no terminal and no open card.
        SmartCardVersion version = SmartCardJni.getLibraryVersion();
        assertEquals(0x010000, version.Version);
        assertEquals("1.0.0-standin", version.Release);
        assertEquals("Card not open", SmartCardJni.getReturncodeText(-1));
        assertEquals(1, SmartCardJni.waitForStatusChange(0));
    }

    /** Answers MANAGE CHANNEL open with 6881, as a card without logical channels does. */
    private static class BasicChannelOnlyTerminal extends TeltemexPluginTerminal {
        BasicChannelOnlyTerminal() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public byte[] internalTransmit(byte[] command) throws Exception {
            // Only INS 70 with P1 00, the open form of MANAGE CHANNEL, is intercepted; the close
            // form (P1 80) and every other command reach the card.
            if (command[1] == 0x70 && command[2] == 0) {
                return new byte[] {0x68, (byte) 0x81};
            }
            return super.internalTransmit(command);
        }
    }

    @Test
    public void fallsBackToTheBasicChannelOn6881() throws Exception {
        // This terminal is never connected itself; its commands go through super.internalTransmit
        // while the @Before terminal holds the connection.
        TeltemexPluginTerminal fallback = new BasicChannelOnlyTerminal();
        // The 6881 refusal does not fail the open: channel 1 is still returned, and the applet is
        // selected on the basic channel.
        assertEquals(1, fallback.internalOpenLogicalChannel(APPLET));
        assertArrayEquals(concat(FCI, OK), fallback.getSelectResponse());
        // CLA 01 reaches the card as the basic channel, where the applet was selected.
        assertArrayEquals(new byte[] {0x55, (byte) 0x90, 0}, fallback.internalTransmit(new byte[] {1, 0x10, 0, 0, 1, 0x55}));
        // The one emulated channel is in use, so no further channel can be opened.
        assertThrows(MissingResourceException.class, () -> fallback.internalOpenLogicalChannel());
        fallback.internalCloseLogicalChannel(1);
        // After closing, CLA 01 is no longer mapped onto the basic channel, and the card refuses
        // it with 6881.
        assertArrayEquals(new byte[] {0x68, (byte) 0x81}, fallback.internalTransmit(new byte[] {1, 0x10, 0, 0}));
    }

    /** Gives scripted answers and keeps the commands it was sent. */
    private static class ScriptedTerminal extends TeltemexPluginTerminal {
        /**
         * Answers are taken front first; remove throws NoSuchElementException when the script runs
         * out, so a test must script an answer for every command it triggers.
         */
        final Deque<byte[]> answers = new ArrayDeque<>();
        /**
         * Each command is cloned, so a later change to the caller's array does not alter the
         * record.
         */
        final List<byte[]> sent = new ArrayList<>();

        ScriptedTerminal(byte[]... answers) {
            super(RuntimeEnvironment.getApplication());
            this.answers.addAll(Arrays.asList(answers));
        }

        @Override
        public byte[] internalTransmit(byte[] command) {
            sent.add(command.clone());
            return answers.remove();
        }
    }

    @Test
    public void resendsWithTheLeOf6Cxx() throws Exception {
        // 6C02 gives the correct Le, 2; the second answer is returned as it is.
        ScriptedTerminal scripted = new ScriptedTerminal(new byte[] {0x6C, 0x02}, new byte[] {0x0A, 0x0B, (byte) 0x90, 0});
        assertArrayEquals(new byte[] {0x0A, 0x0B, (byte) 0x90, 0},
                scripted.transmit(new byte[] {0, (byte) 0xB0, 0, 0, 0}, 2, 0x9000, 0xFFFF, "READ"));
        // The resend is the first command with its Le byte, originally 00, replaced by 02.
        assertArrayEquals(new byte[] {0, (byte) 0xB0, 0, 0, 2}, scripted.sent.get(1));
    }

    @Test
    public void chainsGetResponseWhile61xx() throws Exception {
        // 61 02 leads to a GET RESPONSE with Le 02; its answer 01 02 61 01 announces one more
        // byte, which is fetched with Le 01.
        ScriptedTerminal scripted = new ScriptedTerminal(new byte[] {0x61, 0x02},
                new byte[] {0x01, 0x02, 0x61, 0x01}, new byte[] {0x03, (byte) 0x90, 0});
        // The data parts 01 02 and 03 are joined, and only the last status word, 9000, is kept.
        assertArrayEquals(new byte[] {1, 2, 3, (byte) 0x90, 0},
                scripted.transmit(new byte[] {2, 0x10, 0, 0}, 2, 0x9000, 0xFFFF, "CMD"));
        // GET RESPONSE keeps the CLA 02 of the original command, so it goes out on the same
        // channel.
        assertArrayEquals(new byte[] {2, (byte) 0xC0, 0, 0, 1}, scripted.sent.get(2));
    }

    @Test
    public void channelsAboveThreeAreAddressedWithTheFurtherClass() throws Exception {
        // In order, the answers are: MANAGE CHANNEL open returning channel 05 with 9000, then 9000
        // for the SELECT, then 9000 for the close.
        ScriptedTerminal scripted = new ScriptedTerminal(new byte[] {5, (byte) 0x90, 0}, OK, OK);
        assertEquals(5, scripted.internalOpenLogicalChannel(APPLET));
        scripted.internalCloseLogicalChannel(5);
        // Channel 5 is CLA 0x41 for the SELECT and for the MANAGE CHANNEL close.
        assertEquals(0x41, scripted.sent.get(1)[0]);
        // For channels 4 and up the class is 0x40 plus (channel minus 4), here 0x40 + 1 = 0x41;
        // the close carries P1 80 and the channel number 5 in P2.
        assertArrayEquals(new byte[] {0x41, 0x70, (byte) 0x80, 5}, scripted.sent.get(2));
    }

    @Test
    public void anAnswerWithoutStatusWordIsRefused() {
        // A single byte cannot hold both SW1 and SW2.
        ScriptedTerminal scripted = new ScriptedTerminal(new byte[] {(byte) 0x90});
        // The minimum length here is 0, so the refusal comes from the absent status word alone.
        assertEquals("CMD SW1/2 not available", assertThrows(IOException.class,
                () -> scripted.transmit(new byte[] {0, 0x10, 0, 0}, 0, 0x9000, 0xFFFF, "CMD")).getMessage());
    }

    @Test
    public void refusesAManageChannelAnswerOfAnotherShape() {
        // A MANAGE CHANNEL open answer is expected as one channel byte plus the status word; these
        // 5 bytes are not read as a channel.
        ScriptedTerminal garbled = new ScriptedTerminal(new byte[] {0x01, 0x02, 0x03, (byte) 0x90, 0});
        // This is reported as MissingResourceException, the same as when no channel is free.
        assertThrows(MissingResourceException.class, () -> garbled.internalOpenLogicalChannel());
    }
}
