/*
 * Parses one framed reply from the Bluetooth reader into a command byte, a status and payload
 * bytes. examineMessage checks the frame in a fixed order: the minimum size, then the
 * little-endian length field, then the CRC8 from Utils.crc8 over every byte before the checksum,
 * and last the status code. At the first failure it sets execStatus to BT_INVALID_MESSAGE_ERROR
 * and returns. Only a frame that passes every check has its payload appended to mMessage, which
 * messageGetData and messageGetDataHEXString then read. The buffer is never cleared, so a second
 * call appends after the first, and changeStatus sets the status without a frame.
 */
package com.teltemex.android.token;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * Class to process the response from the Bluetooth Reader
 */
class TokenResponseResult {
    private static final String TAG = TokenResponseResult.class.getSimpleName();

    public enum Status implements StatusType {
        BT_CMD_OK                       (0x00, "Command executed successfully"),
        BT_CMD_NOT_SUPPORTED            (0x01, "Command not supported"),
        BT_CARD_ERROR                   (0x02, "Error during Smart Card communication"),
        BT_CARD_POWERED_OFF             (0x03, "Card not initialized"),
        BT_TRANSPORT_PROTOCOL_ERROR     (0x04, "Transport protocol does not set correctly"),
        BT_BATTERY_LEVEL_ERROR          (0x05, "Can't read battery charge level"),
        BT_SET_TIME_ERROR               (0x06, "Error in time set"),
        BT_GET_SERIAL_ERROR             (0x07, "Error during reading serial number"),
        BT_INVALID_APDU_ERROR           (0x08, "Invalid APDU"),
        BT_INVALID_MESSAGE_ERROR        (0x09, "Message format error"),
        BT_INVALID_AES_HASH_ERROR       (0x0A, "HASH for remote key does not equal to local HASH value"),
        BT_FS_ERROR                     (0x0B, "Error during operation with file system"),
        BT_ENV_ERROR                    (0x0C, "Environment variable error"),
        BT_GET_HV_ERROR                 (0x0D, "Hardware version is not set"),
        BT_ENC_DEC_ERROR                (0xFC, "Encryption/Decryption Error"),
        BT_INTERNAL_ERROR               (0xFD, "Internal Error"),
        BT_DEVICE_NOT_RESPOND           (0xFE, "Device not respond"),
        BT_CONNECTION_TERMINATED        (0xFF, "BLE connection with remote device terminated"),
        ;

        private final int statusCode;
        private final String statusMessage;

        Status(int code, String phrase) {
            statusCode = code;
            statusMessage = phrase;
        }

        @Override
        public int getStatusCode() {
            return statusCode;
        }

        @Override
        public String getReasonPhrase() {
            return statusMessage;
        }

        @Override
        public String toString() {
            return getReasonPhrase();
        }

        /**
         * Linear search over all constants; it returns null for any code that has no constant,
         * such as 0x0E or 0x10, so callers must handle null.
         */
        public static Status fromStatusCode(int statusCode) {
            for (Status s :values()) {
                if (s.statusCode == statusCode) {
                    return s;
                }
            }
            return null;
        }
    }

    public interface StatusType {
        public int getStatusCode();
        public String getReasonPhrase();
    }

    /**
     * Frame layout sizes: one command byte, two length bytes, one status byte and one trailing
     * CRC8 byte, so the smallest frame accepted is 5 bytes.
     */
    private static final int mResponseCMD_Size = 1;
    private static final int mResponseLength_Size = 2;
    private static final int mResponseStatus_Size = 1;
    private static final int mResponseCRC8_Size = 1;
    /**
     * Holds byte 0 of the last frame whose CRC matched; it is set even when the status byte that
     * follows is then rejected.
     */
    public byte mCmd;

    private ByteArrayOutputStream mMessage = new ByteArrayOutputStream();       // Smart card response in byte array
    /**
     * Null until examineMessage or changeStatus runs, and null again after changeStatus with an
     * unknown code.
     */
    Status execStatus;                                                          // Command status code

    public final byte[] messageGetData() {
        return mMessage.toByteArray();
    }

    /**
     * Converts the smart card message to String
     *
     * @return message data in String
     */
    public final String messageGetDataHEXString() {
        StringBuilder sb = new StringBuilder();
        // Each byte becomes two uppercase hex digits plus a space, so bytes 0x0A, 0xFF give "0A FF
        // " and an empty buffer gives an empty string.
        byte bytes[] = mMessage.toByteArray();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }

    /**
     * Processes the message from the Bluetooth Reader
     *
     * @param messageRaw byte array which contains the message from the device
     */
    public final void examineMessage(byte[] messageRaw) {

        int calculatedMessageLength, messageLength;
        messageLength = messageRaw.length;

        Log.d(TAG, "Received message: " + Utils.bytesToHex(messageRaw));

        // Anything shorter than 5 bytes cannot hold command, length, status and CRC, so bytes 1
        // and 2 are indexed only after this check.
        if (messageLength < mResponseCMD_Size + mResponseLength_Size + mResponseStatus_Size + mResponseCRC8_Size) {
            Log.e(TAG, "Response error. Message is invalid");
            execStatus = Status.BT_INVALID_MESSAGE_ERROR;
            return;
        }

        //Get Length (little endian, unsigned bytes)
        calculatedMessageLength = messageRaw[2] & 0xFF;
        calculatedMessageLength <<= 8;
        calculatedMessageLength += messageRaw[1] & 0xFF;

        Log.d(TAG, "Data Length: " + calculatedMessageLength + " bytes (including status)");

        // The length counts the status byte plus the payload, so the CRC sits right after them.
        // For the frame 10 03 00 00 AA BB followed by the CRC, the length is 3, the CRC index is
        // 1+2+3=6, and bytes 0 to 5 are checksummed.
        int messageCRC8toIndex = mResponseCMD_Size + mResponseLength_Size + calculatedMessageLength;

        // A zero length would leave no status byte, and a CRC index at or past the end would read
        // outside the array; bytes after the CRC are accepted and ignored.
        if (calculatedMessageLength < mResponseStatus_Size || messageCRC8toIndex >= messageLength) {
            Log.e(TAG, "Response error. Message length is invalid");
            execStatus = Status.BT_INVALID_MESSAGE_ERROR;
            return;
        }

        //check message CRC8
        byte fromMessageCRC8 = messageRaw[messageCRC8toIndex];
        byte calculatedCRC8 = Utils.crc8(messageRaw, messageCRC8toIndex);
        if (calculatedCRC8 != fromMessageCRC8) {
            Log.e(TAG, "Response error. Message CRC8 is invalid");
            execStatus = Status.BT_INVALID_MESSAGE_ERROR;
            return;
        }

        mCmd = messageRaw[0];

        // Masking with 0xFF keeps codes 0xFC to 0xFF positive, so they match the enum constants
        // instead of becoming negative ints.
        if(Status.fromStatusCode(messageRaw[mResponseCMD_Size + mResponseLength_Size] & 0xFF) == null){
            Log.e(TAG, "Response error. Status code is out of range");
            execStatus = Status.BT_INVALID_MESSAGE_ERROR;
            return;
        } else
        {
            execStatus = Status.fromStatusCode(messageRaw[mResponseCMD_Size + mResponseLength_Size] & 0xFF);
        }

        // The payload is the length minus the status byte; in the example above, 2 bytes starting
        // at index 4 are appended, and a length of 1 appends nothing.
        if (calculatedMessageLength - 1 > 0)
            mMessage.write(messageRaw, mResponseCMD_Size + mResponseLength_Size + mResponseStatus_Size, calculatedMessageLength - 1);
    }

    /**
     * Sets the status of the command
     *
     * @param statusCode the status code
     */
    public final void changeStatus(int statusCode) {
        // An unrecognised code makes execStatus null rather than setting an error status.
        execStatus = Status.fromStatusCode(statusCode);
    }
}
