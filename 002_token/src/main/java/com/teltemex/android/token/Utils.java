package com.teltemex.android.token;

public class Utils {
    /**
     * calculates the CRC checksum of the buffer
     *
     * @param buffer byte buffer
     * @param length byte buffer length
     * @return byte CRC8 checksum
     */
    public static byte crc8(byte[] buffer, int length) {
        int i;
        int cnt;
        byte POL = 0x18;
        byte b;
        byte fb;

        // Bits are taken least significant first, starting from 0; only the first length bytes are
        // read, and length 0 returns 0.
        byte crc = 0;

        for (i = 0; i < length; i++) {
            cnt = 8;
            b = buffer[i];
            while (cnt-- != 0) {
                fb = (byte) ((crc ^ b) & 0x01);
                if (fb == 1) crc ^= POL;
                // The mask clears the bit that >> copies in from the sign of a negative byte.
                crc = (byte) ((crc >> 1) & 0x7F);
                if (fb == 1) crc |= 0x80;
                b >>= 1;
            }
        }

        return crc;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }
        return sb.toString();
    }
}
