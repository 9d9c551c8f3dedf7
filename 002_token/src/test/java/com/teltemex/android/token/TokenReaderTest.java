/*
 * Covers the token reader stack against the token device: discovery among bonded devices, state
 * listeners, the session key that encrypts commands, reader information, the secure element and
 * frame checks. Most tests start from fixture.connectedReader. Two go below the reader: they take
 * the GATT callback the SDK registered from Robolectric's ShadowBluetoothGatt and swap in a
 * wrapper. One wrapper delays the token's reply past the request timeout, the other drops the link
 * instead of confirming a write. Together they check that a late reply is not matched to the next
 * request and that a lost link fails the pending command.
 */
package com.teltemex.android.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.InvalidApduException;
import com.teltemex.android.token.exceptions.SecureElementPoweredOffException;
import com.teltemex.stubs.TokenDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The reader, its session key and its secure element, over the stand-in token. */
@RunWith(RobolectricTestRunner.class)
public class TokenReaderTest {
    private final TokenFixture fixture = new TokenFixture();

    @Test
    public void findsPairedTokensOnly() {
        BluetoothDevice headset = ShadowBluetoothDevice.newInstance("00:22:33:44:55:66");
        shadowOf(headset).setName("Headset");
        BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:17:E9:00:00:02");
        // Three bonded devices: a headset with another name and address, a nameless device with
        // the token's address prefix, and the token.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(headset, nameless, fixture.token.getDevice()));

        List<ITokenReader> readers = new TokenManager(RuntimeEnvironment.getApplication()).getAvailableTokenReaders();
        // Only the token becomes a reader; sharing its address prefix is not enough for the
        // nameless device.
        assertEquals(1, readers.size());
        assertEquals("CGBC-0001", readers.get(0).getName());
    }

    @Test
    public void listenersHearConnectAndDisconnectUntilUnregistered() throws Exception {
        ITokenReader reader = new TokenManager(RuntimeEnvironment.getApplication()).getAvailableTokenReaders().get(0);
        TokenFixture.Listener listener = new TokenFixture.Listener();
        reader.registerTokenReaderStateChangeListener(listener);
        reader.connect(false);
        assertTrue(TokenFixture.Listener.heard(listener.connected));
        reader.disconnect();
        assertTrue(TokenFixture.Listener.heard(listener.disconnected));

        // The first listener is removed after it has heard both events.
        reader.unregisterTokenReaderStateChangeListener(listener);
        TokenFixture.Listener unregistered = new TokenFixture.Listener();
        reader.registerTokenReaderStateChangeListener(unregistered);
        // Registered and removed at once, this listener must hear neither event below.
        reader.unregisterTokenReaderStateChangeListener(unregistered);
        TokenFixture.connect(reader);
        reader.disconnect();
        // Both latches are still at 1, so no event reached it.
        assertEquals(1, unregistered.connected.getCount());
        assertEquals(1, unregistered.disconnected.getCount());
    }

    @Test
    public void aListenerThatUnregistersItselfLetsTheNextOneHearTheConnect() throws Exception {
        ITokenReader reader = new TokenManager(RuntimeEnvironment.getApplication()).getAvailableTokenReaders().get(0);
        TokenFixture.Listener once = new TokenFixture.Listener() {
            @Override
            public void onConnected(ITokenReader reader) {
                // Removing itself during the connect dispatch must not make the reader skip the
                // next listener.
                reader.unregisterTokenReaderStateChangeListener(this);
                super.onConnected(reader);
            }
        };
        TokenFixture.Listener next = new TokenFixture.Listener();
        reader.registerTokenReaderStateChangeListener(once);
        reader.registerTokenReaderStateChangeListener(next);
        reader.connect(false);
        assertTrue(TokenFixture.Listener.heard(once.connected));
        assertTrue(TokenFixture.Listener.heard(next.connected));
        reader.unregisterTokenReaderStateChangeListener(next);
        reader.disconnect();
    }

    @Test
    public void commandsAreEncryptedWithTheSessionKey() throws Exception {
        CgTokenReader reader = fixture.connectedReader(null);
        // The token answers because connectedReader set the session key from its QR code.
        assertEquals(TokenDevice.SERIAL, reader.getSerial());

        // A 32-byte key that is not the token's makes the exchange fail.
        reader.setSk(new byte[32]);
        assertThrows(InternalErrorException.class, reader::getSerial);
        reader.resetSk();
        // With no key at all, commands fail with the generic message.
        assertEquals("Internal Error", assertThrows(InternalErrorException.class, reader::getSerial).getMessage());
        // A 16-byte key is refused outright.
        assertThrows(InternalErrorException.class, () -> reader.setSk(new byte[16]));
    }

    @Test
    public void aReplyThatCameAfterItsRequestTimedOutIsNotTakenForTheNext() throws Exception {
        BleCommunication link = new BleCommunication(RuntimeEnvironment.getApplication(), fixture.token.getDevice());
        CountDownLatch up = new CountDownLatch(1);
        // Counts down on any state notification; the connected flag is not checked.
        link.registerStateNotificationCallBack(connected -> up.countDown());
        link.bleConnect(false);
        assertTrue(TokenFixture.Listener.heard(up));
        // The token's answer (a hash mismatch) is held back until the request has given up.
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(fixture.token.getDevice()).getBluetoothGatts().get(0));
        BluetoothGattCallback sdk = gatt.getGattCallback();
        Object heldBack = new Object();
        CountDownLatch late = new CountDownLatch(1);
        // The wrapper passes writes straight through, but it must take heldBack before forwarding
        // a notification.
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic written, int status) {
                sdk.onCharacteristicWrite(link, written, status);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt link, BluetoothGattCharacteristic changed) {
                synchronized (heldBack) {
                    sdk.onCharacteristicChanged(link, changed);
                }
                // Counts down only after the SDK has processed the late reply.
                late.countDown();
            }
        });
        byte[] wrongHash = new byte[18];
        wrongHash[0] = 17;
        link.setMessageReceivingTimeout(100);
        // While this thread holds heldBack the reply stays blocked, so the request runs into its
        // 100 ms timeout and returns CODE_NOT_RESPOND.
        synchronized (heldBack) {
            assertEquals(StatusCodes.CODE_NOT_RESPOND,
                    link.communicateToDevice(link.constructMessage((byte) 0x65, wrongHash), false).execStatus.getStatusCode());
        }
        // Waits until the late reply has reached the SDK, so it is already there when the next
        // request goes out.
        assertTrue(TokenFixture.Listener.heard(late));

        // With the token's key and a 1000 ms timeout, this is a normal encrypted exchange.
        link.setSessionKey(fixture.token.readQRCode());
        link.setMessageReceivingTimeout(1000);
        // The answer is the firmware byte, not the stale reply to the earlier request.
        assertArrayEquals(new byte[] {TokenDevice.FIRMWARE},
                link.communicateToDevice(link.constructMessage((byte) 0x20, null), true).messageGetData());
    }

    @Test
    public void aLinkLostBeforeAWriteIsConfirmedFailsTheCommandAndTellsTheListeners() throws Exception {
        CgTokenReader reader = fixture.connectedReader(null);
        TokenFixture.Listener listener = new TokenFixture.Listener();
        reader.registerTokenReaderStateChangeListener(listener);
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(fixture.token.getDevice()).getBluetoothGatts().get(0));
        BluetoothGattCallback sdk = gatt.getGattCallback();
        // No write is confirmed: the link drops with a supervision timeout (status 8) instead.
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt link, BluetoothGattCharacteristic written, int status) {
                // Every write confirmation is replaced by a disconnect with status 8, reported
                // from another thread, so the SDK never sees a write confirmed.
                new Thread(() -> sdk.onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED)).start();
            }
        });
        try {
            // The 3-second bound turns a hang into a test failure; an assertion failure inside
            // runAsync comes back from get as an ExecutionException.
            CompletableFuture.runAsync(() -> assertThrows(InternalErrorException.class, reader::getSerial))
                    .get(3, TimeUnit.SECONDS);
            // The disconnect also reaches listeners registered on the reader.
            assertTrue(TokenFixture.Listener.heard(listener.disconnected));
        } finally {
            // Removed so that the listener does not outlive the test on the reader.
            reader.unregisterTokenReaderStateChangeListener(listener);
        }
    }

    @Test
    public void synchronizesTheSessionKey() throws Exception {
        ITokenReader withoutCallback = new TokenManager(RuntimeEnvironment.getApplication()).getAvailableTokenReaders().get(0);
        TokenFixture.connect(withoutCallback);
        // With no key yet and no callback to read one, synchronization fails.
        assertFalse(withoutCallback.synchronizeSkByQR());
        withoutCallback.setSk(fixture.token.readQRCode());
        // Once setSk has supplied the key, synchronization succeeds without a callback.
        assertTrue(withoutCallback.synchronizeSkByQR());
        withoutCallback.disconnect();

        // A callback that returns 16 bytes gives no usable key, so synchronization fails.
        CgTokenReader wrongLength = new CgTokenReader(RuntimeEnvironment.getApplication(), fixture.token.getDevice(),
                () -> new byte[16]);
        TokenFixture.connect(wrongLength);
        assertFalse(wrongLength.synchronizeSkByQR());
        wrongLength.disconnect();

        // This callback reads the token's QR code.
        CgTokenReader withCallback = new CgTokenReader(RuntimeEnvironment.getApplication(), fixture.token.getDevice(),
                fixture.token::readQRCode);
        TokenFixture.connect(withCallback);
        assertTrue(withCallback.synchronizeSkByQR());
        // Reading the battery after synchronization shows that the synced key works for commands.
        assertEquals(87, withCallback.getBatteryLevel());
    }

    @Test
    public void readerInformation() throws Exception {
        CgTokenReader reader = fixture.connectedReader(null);
        assertEquals("CGBC-0001", reader.getName());
        assertEquals("2.1", reader.getFirmwareVersion());
        assertEquals("1.3", reader.getHardwareVersion());
        assertEquals(TokenDevice.SERIAL, reader.getSerial());
        assertEquals(TokenDevice.BATTERY, reader.getBatteryLevel());
    }

    @Test
    public void setsTimeAndPowersOff() throws Exception {
        CgTokenReader reader = fixture.connectedReader(null);
        // setTime returns the time it sent, which equals the token's clock afterwards.
        assertEquals(reader.setTime(), fixture.token.getTime());

        TokenFixture.Listener listener = new TokenFixture.Listener();
        reader.registerTokenReaderStateChangeListener(listener);
        try {
            // Powering off ends the link, and listeners hear this as a disconnect.
            reader.powerOff();
            assertTrue(TokenFixture.Listener.heard(listener.disconnected));
        } finally {
            reader.unregisterTokenReaderStateChangeListener(listener);
        }
    }

    @Test
    public void secureElement() throws Exception {
        IToken secureElement = fixture.connectedReader(null).getToken();
        // Powering on returns the secure element's ATR.
        assertArrayEquals(TokenDevice.ATR, secureElement.powerSecureElementOn());
        assertTrue(secureElement.setCommunicationProtocol((byte) 1));
        byte[] select = {0, (byte) 0xA4, 4, 0, 6, (byte) 0xF0, 0x54, 0x4F, 0x4B, 0x45, 0x4E};
        // The secure element holds an applet with this six-byte AID.
        assertArrayEquals(new byte[] {(byte) 0x90, 0}, secureElement.transmitAPDU(select));
        // Changing the last AID byte gives an AID that is not present, so the answer is 6A82.
        select[10] = 0;
        assertArrayEquals(new byte[] {0x6A, (byte) 0x82}, secureElement.transmitAPDU(select));
        // CLA 80 INS 10 echoes its one data byte, 12, with 9000.
        assertArrayEquals(new byte[] {0x12, (byte) 0x90, 0}, secureElement.transmitAPDU(new byte[] {(byte) 0x80, 0x10, 0, 0, 1, 0x12}));
        // Three bytes are shorter than the four-byte command header, so the APDU is refused.
        assertThrows(InvalidApduException.class, () -> secureElement.transmitAPDU(new byte[] {0, 1, 2}));
        assertTrue(secureElement.powerSecureElementOff());
        // After power off, transmitting fails with SecureElementPoweredOffException.
        assertThrows(SecureElementPoweredOffException.class, () -> secureElement.transmitAPDU(select));
    }

    @Test
    public void refusesProtocolsOtherThanT0AndT1BeforeSending() {
        IToken unconnected = new CgTokenReader(RuntimeEnvironment.getApplication(), fixture.token.getDevice(), null).getToken();
        // The reader never connected, so protocol 2 is refused without any exchange.
        assertEquals("Communication protocol is not supported: 2", assertThrows(InternalErrorException.class,
                () -> unconnected.setCommunicationProtocol((byte) 2)).getMessage());
    }

    @Test
    public void examinesTheTokensFrames() {
        byte[] frame = {0x20, 2, 0, 0, 0x21, 0};
        // The last byte is the CRC-8 of the five bytes before it.
        frame[5] = Utils.crc8(frame, 5);
        TokenResponseResult valid = new TokenResponseResult();
        valid.examineMessage(frame);
        assertEquals(TokenResponseResult.Status.BT_CMD_OK, valid.execStatus);
        // The data is the single byte 0x21.
        assertArrayEquals(new byte[] {0x21}, valid.messageGetData());

        byte[] badCrc = frame.clone();
        // The CRC is off by one.
        badCrc[5]++;
        byte[] badLength = frame.clone();
        // Only byte 1 differs from the valid frame.
        badLength[1] = 3;
        byte[] unknownStatus = {0x20, 1, 0, 0x0E, 0};
        // This CRC is correct, so the refusal does not come from the checksum.
        unknownStatus[4] = Utils.crc8(unknownStatus, 4);
        // The first frame is four bytes with no CRC computed; every one of the four must come out
        // as BT_INVALID_MESSAGE_ERROR.
        for (byte[] invalid : new byte[][] {{0x20, 1, 0, 0}, badLength, badCrc, unknownStatus}) {
            TokenResponseResult result = new TokenResponseResult();
            result.examineMessage(invalid);
            assertEquals(TokenResponseResult.Status.BT_INVALID_MESSAGE_ERROR, result.execStatus);
        }
    }
}
