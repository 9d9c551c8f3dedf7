/*
 * Carries framed byte messages between the app and one Bluetooth LE device, optionally under an
 * AES session key. communicateToDevice is the request path: it encrypts if asked, clears any stale
 * reply, and has writeMessage split the frame into packets. writePacket sends each packet and
 * waits for its write callback, then readMessage waits on a one-slot reply queue for up to
 * mWaitTimeout. The GATT callback object reassembles notified packets and posts the whole reply to
 * that queue, decrypted if the request was encrypted. bleConnect must run first; the link is ready
 * only after discovery, descriptor write and MTU request.
 */
package com.teltemex.android.token;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each instance holds the state for one device's link, and the callback object below shares these
 * fields with the request methods.
 */
public class BleCommunication {
    protected Context mContext;
    protected BluetoothDevice mBluetoothDevice;
    /**
     * Passed to connectGatt and checked on disconnection: true reconnects the same GATT object,
     * false closes it and drops the handles.
     */
    private boolean mAutoReConnect = false;
    /**
     * True from the start of writeMessage until communicateToDevice returns; a disconnection posts
     * a connection-lost reply only while it is set.
     */
    private boolean mOngoingTransfer = false;


    int mWaitTimeout = 1000;   // one second as default timeout for receiving message

    /* State change notification callback. */
    private IStatusChangeNotification mStateChangeCallback;

    /**
     * Used only for the cached-service lookup on connection; discovery matches the two
     * characteristics by UUID across every service.
     */
    private final static UUID TOKEN_SERVICE_UUID = UUID.fromString("A63928C5-F337-4181-9412-09B8A6D8826F");
    private final static UUID TOKEN_WRITE_CHARACTERISTIC_UUID = UUID.fromString("563E2883-5C3A-41DA-8E02-15640AE703E6");
    private final static UUID TOKEN_NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("5609A734-12C2-49E9-9EDD-6EBA3FDEDC92");
    /**
     * Descriptor on the notify characteristic that is written to turn on updates; the completion
     * of that write starts the MTU request.
     */
    private final static UUID TOKEN_CONFIGURATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Value recorded in sizeMTU when the MTU request fails; writeMessage splits packets using the
     * same 20-byte size as fixed numbers.
     */
    private final static int LE_PACKET_LENGTH_DEFAULT = 20;
    private static final int PACKET_ID_SIZE = 1;
    private static final int PACKET_LENGTH_SIZE = 2;


    /**
     * Size in bytes passed to requestMtu once notifications are enabled.
     */
    private static final int TOKEN_DESIRABLE_MTU = 200;
    private int sizeMTU;          /* Maximum Transmission Unit */

    private static final String TAG = BleCommunication.class.getSimpleName();

    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic mWrite;
    private boolean mReceivedMessage = false;
    /**
     * Capacity one: writePacket takes from it, the write callback puts true and a disconnection
     * offers false, so at most one packet is in flight.
     */
    private ArrayBlockingQueue<Boolean> mSendBlockingQueue;

    /**
     * Holds at most one whole reply; communicateToDevice clears it before sending and readMessage
     * polls it.
     */
    private ArrayBlockingQueue<TokenResponseResult> mMessageResponseQueue = new ArrayBlockingQueue<>(1);
    private byte[] mSessionKey = null;
    /**
     * Set by each communicateToDevice call; decides whether the next reassembled reply is
     * decrypted.
     */
    private boolean mSessionEncryptionFlag;

    public enum ERROR_CODES_WRITE_MESSAGE {
        WRITE_MSG_OK,
        WRITE_MSG_CONNECTION_LOST_OR_NOT_INITIALIZED,
        WRITE_MSG_PACKET_SEND_ERROR,
        WRITE_MESSAGE_DATA_EMPTY
    }

    public BleCommunication(Context cxt, BluetoothDevice device) {
        mContext = cxt;
        mBluetoothDevice = device;
        mSendBlockingQueue = new ArrayBlockingQueue<>(1);
    }

    public static BleCommunication create(Context ctx, BluetoothDevice device) {
        return new BleCommunication(ctx, device);
    }

    public void registerStateNotificationCallBack(IStatusChangeNotification stateChangeCallBack) {
        mStateChangeCallback = stateChangeCallBack;
    }

    /**
     * Accepts only a 32-byte key and keeps a copy, so later changes to the caller's array do not
     * affect it; any other length leaves the current key unchanged.
     */
    protected boolean setSessionKey(byte[] key) {
        if (key.length != 32)
            return false;
        mSessionKey = key.clone();
        return true;
    }

    protected void resetSessionKey() {
        mSessionKey = null;
    }

    /**
     * Returns the 16-byte MD5 digest of the session key, or null when no key is set or the digest
     * is unavailable.
     */
    protected byte[] getSessionKeyHASH() {
        if (mSessionKey == null)
            return null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(mSessionKey);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

    }

    protected boolean isSessionKeyExist() {
        if (mSessionKey != null)
            return true;
        else
            return false;
    }


    /**
     * Replaces any session key with a fresh 256-bit AES key drawn from SecureRandom; on failure
     * the previous key stays.
     */
    protected boolean generateSessionKey() {
        SecretKey secretKey;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            SecureRandom random = new SecureRandom();
            keyGen.init(256, random);
            secretKey = keyGen.generateKey();
            mSessionKey = secretKey.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "SK generation error: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * PKCS5 padding lets any message length be encrypted; null comes back with no key or on any
     * cipher error, and communicateToDevice turns that into an internal error.
     */
    private byte[] encryptAES256(byte[] message) {
        if (mSessionKey == null)
            return null;

        try {
            SecretKeySpec keySpec = new SecretKeySpec(mSessionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            return cipher.doFinal(message);
        } catch (InvalidKeyException
                | NoSuchAlgorithmException
                | NoSuchPaddingException
                | IllegalBlockSizeException
                | BadPaddingException e) {
            Log.e(TAG, "Encrypt error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Decrypts without padding, so the reply must be a multiple of 16 bytes or doFinal fails and
     * null is returned; a session key must already be set.
     */
    private byte[] decryptAES256(byte[] message) {
        Log.d(TAG, "mSessionKey(" + mSessionKey.length + ")");
        Log.d(TAG, "Message(" + message.length + "): " + Utils.bytesToHex(message));

        try {
            SecretKeySpec keySpec = new SecretKeySpec(mSessionKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            return cipher.doFinal(message);
        } catch (InvalidKeyException
                | NoSuchAlgorithmException
                | NoSuchPaddingException
                | IllegalBlockSizeException
                | BadPaddingException e) {
            Log.e(TAG, "Decrypt error: " + e.getMessage());
            return null;
        }
    }


    /**
     * Callbacks arrive on a Bluetooth thread, not the caller's; the queues carry results across to
     * the thread waiting in writePacket or readMessage.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        private ByteArrayOutputStream mRxStream = new ByteArrayOutputStream();
        // Reassembly state for one reply: length announced in packet 0, ID of the last accepted
        // packet, and data bytes gathered so far.
        private int mResponseLength = 0;
        private byte mPacketId = -1;
        private int mReceived = 0;
        // Record whether discovery found each characteristic; the inner loop stops once both are
        // set.
        boolean mNotifySet = false;
        boolean mWriteSet = false;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected");
                // A token left from a write on the previous link would let the next writePacket
                // return before its own callback, so it is drained here.
                if (mSendBlockingQueue != null && !mSendBlockingQueue.isEmpty()) {
                    try {
                        Log.d(TAG, "Reset sending queue");
                        mSendBlockingQueue.take();
                    } catch (InterruptedException ignore) {
                    }
                }
                BluetoothGattService service = gatt.getService(TOKEN_SERVICE_UUID);
                // With services already cached, discovery is skipped and the discovery handler is
                // called directly with success.
                if (service != null) { // Cached Services
                    Log.d(TAG, "cgbcToken Service found");
                    onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                } else { // First time connection, no cached services
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected");
                // A packet write still waiting for its callback gets none from a lost link.
                mSendBlockingQueue.offer(false);

                // Posts a connection-lost reply only if a transfer is under way; otherwise nothing
                // is queued.
                processReceivedMessage(false, null);

                // After a failed link the callback thread pauses two seconds before reconnecting
                // or closing.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ignore) {
                    }
                }


                // With auto-reconnect the same GATT object reconnects; otherwise it is closed and
                // both handles cleared, so writeMessage then fails at its first check.
                if (mAutoReConnect) {
                    Log.d(TAG, "Reconnect");
                    mBluetoothGatt.connect();
                } else {
                    Log.d(TAG, "Close");
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                    mWrite = null;
                }

                if (mStateChangeCallback != null)
                    mStateChangeCallback.connectionStateChanged(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "OnServiceDiscovered");

            // On failed discovery nothing is set and no connected notification follows.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "BluetoothGatt.GATT_SUCCESS");
                // A new link has new characteristics: look for both again.
                mNotifySet = false;
                mWriteSet = false;

                List<BluetoothGattService> services = gatt.getServices();
                //TODO: Add service UUID check
                for (BluetoothGattService service : services) {

                    List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();

                    for (BluetoothGattCharacteristic characteristic : characteristics) {

                        if (characteristic.getUuid().equals(TOKEN_WRITE_CHARACTERISTIC_UUID)) {
                            Log.d(TAG, "Write characteristic found");
                            mWrite = characteristic;
                            mWriteSet = true;
                        } else if (characteristic.getUuid().equals(TOKEN_NOTIFY_CHARACTERISTIC_UUID)) {
                            Log.d(TAG, "Notify characteristic found");
                            // Notifications are enabled locally and through the configuration
                            // descriptor; the descriptor write completes in onDescriptorWrite.
                            gatt.setCharacteristicNotification(characteristic, true);
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(TOKEN_CONFIGURATION_DESCRIPTOR_UUID);
                            if (descriptor != null) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                                gatt.writeDescriptor(descriptor);
                            }
                            mNotifySet = true;
                        }

                        // The break leaves only the characteristic loop; the loop over services
                        // keeps running.
                        if (mNotifySet && mWriteSet)
                            break;
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The link is reported connected only here, after the descriptor write succeeds and
            // requestMtu is accepted; if the MTU request is refused, no connected notification is
            // sent.
            if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(TOKEN_CONFIGURATION_DESCRIPTOR_UUID)) {
                Log.d(TAG, "Configuration register written, Status=" + status);
                if (changeMTU()) {
                    Log.d(TAG, "MTU set successfully");
                    if (mStateChangeCallback != null)
                        mStateChangeCallback.connectionStateChanged(true);
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] characteristicData;

            if (characteristic.getUuid().equals(TOKEN_NOTIFY_CHARACTERISTIC_UUID)) {
                characteristicData = characteristic.getValue();

                if (characteristicData.length == 0) {
                    Log.e(TAG, "Received zero length packet !?");
                    return;
                }
                // Packet 0 carries a 3-byte header (ID, then length low and high byte), and at
                // least one data byte must follow.
                if (characteristicData[0] == 0) {
                    if (characteristicData.length <= 3) {
                        Log.e(TAG, "Packet length with ID = 0 has incorrect length");
                        return;
                    }

                    // Length bytes are unsigned (low byte first)
                    mResponseLength = ((characteristicData[2] & 0xFF) << 8) + (characteristicData[1] & 0xFF);
                    // Packet 0 always restarts reassembly and drops any partial reply; for example
                    // 00 2C 01 followed by 17 data bytes gives length 300 with 17 received.
                    mRxStream.reset();
                    mPacketId = characteristicData[0];
                    mReceived = characteristicData.length - 3;
                    mRxStream.write(characteristicData, 3, mReceived);
                    // A reply that fits in packet 0 is delivered at once; otherwise later packets
                    // continue it.
                    if (mResponseLength == mReceived) {
                        Log.d(TAG, "Message mReceived. Number of packets: " + (mPacketId + 1) + ". Size: " + mResponseLength + "(bytes).");
                        processReceivedMessage(true, mRxStream.toByteArray());
                    }
                    Log.d(TAG, String.format("ID0 Packet mReceived (message length = %d) (packet length = %d)",
                            mResponseLength, mReceived));
                } else if (characteristicData[0] != (byte) (mPacketId + 1)) {
                    Log.e(TAG, "Incorrect packet ID: " + characteristicData[0] + ". Must be: " + (mPacketId + 1));
                    mPacketId = -1;
                    mRxStream.reset();
                    mResponseLength = 0;
                    mReceived = 0;
                    return;
                } else {
                    mPacketId = characteristicData[0];
                    // A continuation has a 1-byte header, so its data is the packet length minus
                    // one.
                    mReceived += characteristicData.length - 1;
                    Log.d(TAG, String.format("ID%d Packet mReceived (packet length = %d)",
                            mPacketId, characteristicData.length - 1));

                    mRxStream.write(characteristicData, 1, characteristicData.length - 1);

                    // Completion needs the count to equal the announced length exactly; the reply
                    // is then decrypted if needed and queued.
                    if (mResponseLength == mReceived) {
                        Log.d(TAG, "Message mReceived. Number of packets: " + (mPacketId + 1) + ". Size: " + mResponseLength + "(bytes).");
                        processReceivedMessage(true, mRxStream.toByteArray());
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            try {
                Log.d(TAG, "Release Sending Blocking Queue");
                // add throws when the slot is already full, for example with a false left by a
                // disconnection; the exception is logged and this token dropped.
                mSendBlockingQueue.add(true);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Sending queue interrupted");
            }
        }


        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d(TAG, "MTU size successfully changed to " + mtu + "bytes");
                // On failure the 20-byte default is recorded rather than the reported value.
                sizeMTU = mtu;
            } else {
                Log.d(TAG, "MTU size set to default " + mtu + "bytes");
                sizeMTU = LE_PACKET_LENGTH_DEFAULT;
            }
        }
    };

    /**
     * Sets how long readMessage waits for a reply; takes effect from the next request.
     */
    public void setMessageReceivingTimeout(int milliSeconds) {
        mWaitTimeout = milliSeconds;
    }

    /**
     * connectionStatus false signals a lost link and message is not used; true delivers a
     * reassembled reply, decrypted when the current request was encrypted, then parsed by
     * TokenResponseResult.
     */
    private void processReceivedMessage(boolean connectionStatus, byte[] message) {
        TokenResponseResult messageResponse = new TokenResponseResult();
        byte[] msg;

        if (!connectionStatus) {
            if (mOngoingTransfer)
            {
                Log.e(TAG, "Response error. Remote device disconnected");
                messageResponse.changeStatus(StatusCodes.CODE_CONNECTION_LOST);
                onMessageReceived(messageResponse);
            }
        } else {
            if (mSessionEncryptionFlag) {
                // processReceivedMessage decryption
                msg = decryptAES256(message);
                if (msg == null) {
                    messageResponse.changeStatus(StatusCodes.CODE_ENC_DEC_ERROR);
                    onMessageReceived(messageResponse);
                    return;
                }
            } else
                msg = message;

            messageResponse.examineMessage(msg);
            onMessageReceived(messageResponse);
        }
    }

    /**
     * put waits while an earlier reply still fills the single slot, holding the callback thread
     * until readMessage or a clear frees it.
     */
    private void onMessageReceived(TokenResponseResult response) {
        try {
            mMessageResponseQueue.put(response);
        } catch (InterruptedException ignore) { /* ignore */ }
    }

    /**
     * Waits up to mWaitTimeout ms; no reply becomes CODE_NOT_RESPOND and an interrupt becomes
     * CODE_CONNECTION_LOST, so it never returns null.
     */
    private TokenResponseResult readMessage() {
        TokenResponseResult result = null;
        try {
            result = mMessageResponseQueue.poll(mWaitTimeout, TimeUnit.MILLISECONDS);
            if (result == null) {
                Log.d(TAG, "Response not mReceived");
                result = new TokenResponseResult();
                result.changeStatus(StatusCodes.CODE_NOT_RESPOND);
            }
        } catch (InterruptedException ignored) {
            Log.d(TAG, "Message Response Blocking Queue Interrupted");
            result = new TokenResponseResult();
            result.changeStatus(StatusCodes.CODE_CONNECTION_LOST);
        }
        return result;
    }

    /**
     * Sends one packet and blocks until its write is confirmed; it locks the same monitor
     * writeMessage holds, so the lock is re-entered and packets from concurrent senders cannot
     * interleave.
     */
    private synchronized ERROR_CODES_WRITE_MESSAGE writePacket(byte[] packet) {
        boolean result = mWrite.setValue(packet);
        if (!result) {
            Log.w(TAG, "Characteristic could not be set");
            return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_PACKET_SEND_ERROR;
        }

        // false means the stack did not start the write, so no callback will come and waiting
        // would hang.
        if (!mBluetoothGatt.writeCharacteristic(mWrite)) {
            Log.w(TAG, "Packet could not be send");
            return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_PACKET_SEND_ERROR;
        }

        // Wait until the write callback releases the queue, or a lost link releases it with false
        try {
            // Blocks with no timeout; only the write callback or a disconnection ends the wait.
            if (!mSendBlockingQueue.take()) {
                return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_CONNECTION_LOST_OR_NOT_INITIALIZED;
            }
            Log.d(TAG, "Sending Blocking Queue Released");
        } catch (InterruptedException ignore) {
            Log.e(TAG, "Send Blocking Queue Malfunction");
            return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_PACKET_SEND_ERROR;

        }
        return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_OK;
    }

    /**
     * Sends packets in order and stops at the first failed one; the checks run before locking, and
     * a null mWrite is reported as WRITE_MESSAGE_DATA_EMPTY.
     */
    private final ERROR_CODES_WRITE_MESSAGE writeMessage(final byte[] message) {
        if (mWrite == null) {
            Log.e(TAG, "Write message is null");
            return ERROR_CODES_WRITE_MESSAGE.WRITE_MESSAGE_DATA_EMPTY;
        }
        if (mBluetoothGatt == null) {
            Log.e(TAG, "Connection has been lost");
            return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_CONNECTION_LOST_OR_NOT_INITIALIZED;
        }
        synchronized (BleCommunication.this) {
            // Set before the first packet so a disconnection while sending or awaiting the reply
            // produces a connection-lost reply.
            mOngoingTransfer = true;
            int messageLength = message.length;

            // Header size is 3 bytes for the first packet and 1 byte for all other packets.
            // 20 bytes - 3 header bytes = 17 data bytes
            // 20 bytes - 1 header byte = 19 data bytes.
            int offset = 0;
            byte packetId = 0x00;

            ByteArrayOutputStream firstChunk = new ByteArrayOutputStream();
            byte[] header = new byte[3];
            header[0] = packetId;
            // Length is stored low byte first and kept to 16 bits; for 300 bytes the header is 00
            // 2C 01.
            header[1] = (byte) (messageLength & 0x00FF);
            header[2] = (byte) ((messageLength >> 8) & (0x00FF));
            int toRead = 0;

            // toRead - the length of data that will be read to buffer
            toRead = (messageLength - 17 > 0) ? 17 : messageLength;

            // Worked example: 300 bytes go as 17 in packet 0, then 14 packets of 19 and one of 17,
            // 16 packets in all.
            firstChunk.write(header, 0, 3);
            firstChunk.write(message, 0, toRead);
            if (writePacket(firstChunk.toByteArray()) != ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_OK) {
                return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_PACKET_SEND_ERROR;
            }
            offset += toRead;
            packetId += 1;

            while (offset < messageLength) {
                ByteArrayOutputStream chunk = new ByteArrayOutputStream();
                header[0] = packetId;

                // toRead - the length of data that will be read to buffer
                toRead = (messageLength - offset - 19 > 0) ? 19 : messageLength - offset;

                chunk.write(header, 0, 1);
                chunk.write(message, offset, toRead);
                if (writePacket(chunk.toByteArray()) != ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_OK) {
                    return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_PACKET_SEND_ERROR;
                }

                offset += toRead;
                packetId += 1;
            }
            // packetId now equals the number of packets sent.
            Log.d(TAG, "Written " + packetId + " chunks");
        }
        return ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_OK;
    }

    /**
     * Builds the frame for communicateToDevice: command byte, data length low byte first, the
     * data, then a CRC-8 from Utils.crc8; null or empty data gives 4 bytes, two data bytes give 6.
     */
    public byte[] constructMessage(byte command, byte[] data) {

        byte[] header = new byte[4];
        int dataLength = 0;

        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        header[0] = command;

        if (data == null) {
            header[1] = 0;
            header[2] = 0;
        } else {
            dataLength = data.length;
            // Only the low 16 bits of the length are kept.
            header[1] = (byte) dataLength;
            header[2] = (byte) (dataLength >> 8);
        }

        // Write Header
        msg.write(header, 0, 3);

        if (dataLength != 0) { // Write Data
            msg.write(data, 0, dataLength);
        }

        // Write CRC
        header[3] = Utils.crc8(msg.toByteArray(), dataLength + 3);
        // The checksum covers the 3 header bytes and the data; header[3] holds it so it is
        // appended from the same array.
        msg.write(header, 3, 1);

        return msg.toByteArray();

    }


    /**
     * Sends one request and always returns a result: write failures map to CODE_INTERNAL_ERROR or
     * CODE_CONNECTION_LOST, and silence maps to CODE_NOT_RESPOND; overlapping requests share the
     * reply queue and encryption flag.
     */
    public TokenResponseResult communicateToDevice(byte[] msgToDevice, boolean encrypt) {

        TokenResponseResult response = null;
        byte[] msgData;

        if (encrypt) {
            msgData = encryptAES256(msgToDevice);
            if (msgData == null) {
                response = new TokenResponseResult();
                response.changeStatus(StatusCodes.CODE_INTERNAL_ERROR);
                Log.e(TAG, "Can't encrypt message");
                return response;
            }
        } else
            msgData = msgToDevice;

        // Set before sending so the reply is decrypted exactly when the request was encrypted.
        mSessionEncryptionFlag = encrypt;
        // A reply that came after its request timed out is not the answer to this one.
        mMessageResponseQueue.clear();

        ERROR_CODES_WRITE_MESSAGE writeStatus;
        if ((writeStatus = writeMessage(msgData)) != ERROR_CODES_WRITE_MESSAGE.WRITE_MSG_OK) {
            switch (writeStatus) {
                case WRITE_MESSAGE_DATA_EMPTY:
                    response = new TokenResponseResult();
                    response.changeStatus(StatusCodes.CODE_INTERNAL_ERROR);
                    break;
                case WRITE_MSG_CONNECTION_LOST_OR_NOT_INITIALIZED:
                    response = new TokenResponseResult();
                    response.changeStatus(StatusCodes.CODE_CONNECTION_LOST);
                    break;
                case WRITE_MSG_PACKET_SEND_ERROR:
                    response = new TokenResponseResult();
                    response.changeStatus(StatusCodes.CODE_INTERNAL_ERROR);
                    break;
            }

        } else {
            response = readMessage();
            if (response != null) {
                Log.d(TAG, "Received: " + response.messageGetDataHEXString());
            }
        }

        // Cleared after the reply or failure, so later disconnections post no reply.
        mOngoingTransfer = false;

        return response;
    }


    /**
     * Readiness is reported through the registered callback after discovery, descriptor write and
     * MTU request; autoReConnect is both the connectGatt flag and the reconnect choice on
     * disconnection.
     */
    public final void bleConnect(final boolean autoReConnect) {
        mAutoReConnect = autoReConnect;
        mBluetoothGatt = mBluetoothDevice.connectGatt(this.mContext, mAutoReConnect, mGattCallback);
    }

    /**
     * Only starts disconnecting; cleanup happens in the disconnection callback.
     */
    public final void bleDisconnect() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.disconnect();
    }

    /**
     * Returns whether the MTU request was accepted, not the final size, which arrives in
     * onMtuChanged; below API 21 requestMtu does not exist and false is returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean changeMTU() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!mBluetoothGatt.requestMtu(TOKEN_DESIRABLE_MTU)) {
                Log.d(TAG, "Use default MTU");
                return false;
            } else {
                Log.d(TAG, "MTU changed successfully");
                return true;
            }
        }
        return false;
    }

}
