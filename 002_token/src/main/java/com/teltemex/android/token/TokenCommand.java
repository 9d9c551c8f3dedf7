/*
 * Frames a command once at construction and sends the stored bytes on each execute call. The frame
 * is the type byte, then a 16-bit payload length with the low byte first, then the arguments
 * joined in order, then a CRC-8 from Utils.crc8 over everything before it.
 */
package com.teltemex.android.token;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class TokenCommand {

    private final byte[] mMsgToSend;

    private TokenCommand(byte type, List<byte[]> data) {
        mMsgToSend = constructMessage(type, data);
    }

    private byte[] constructMessage(byte type, List<byte[]> data) {
        byte[] header = new byte[4];
        int dataLength = 0;

        ByteArrayOutputStream msg = new ByteArrayOutputStream();

        // Prepare Command header
        header[0] = type;
        if (data.isEmpty()) {
            header[1] = 0;
            header[2] = 0;
        } else {
            for (byte[] it : data) {
                dataLength += it.length;
            }
            // Little-endian and limited to 16 bits: a 300-byte payload gives 0x2C and then 0x01.
            header[1] = (byte) dataLength;
            header[2] = (byte) (dataLength >> 8);

        }
        msg.write(header, 0, 3);
        if (dataLength != 0) {
            for (byte[] it : data) {
                msg.write(it, 0, it.length);
            }
        }

        // The checksum covers the 3 header bytes plus the payload, which is dataLength + 3 bytes.
        header[3] = Utils.crc8(msg.toByteArray(), dataLength + 3);
        msg.write(header, 3, 1);
        return msg.toByteArray();
    }

    public static TokenCommand createCommand(byte type, List<byte[]> data) {
        return new TokenCommand(type, data);
    }

    public TokenResponseResult execute(BleCommunication communication) {
        return communication.communicateToDevice(mMsgToSend, true);
    }
}
