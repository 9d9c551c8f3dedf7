/*
 * Static byte helpers: a CRC-8 checksum, hex dumping for display, and decoding a zero-terminated
 * UTF-8 string.
 */
package com.teltemex.android.token.util;

import java.nio.charset.Charset;

public class Utils {

    // bitwise CRC-8, least significant bit first, polynomial 0x18
    public static byte crc8(byte[] buffer, int length) {
        byte crc = 0;              // initial value
        byte b;
        int i, cnt;
        final byte POL = 0x18;
        for (i = 0; i < length; i++) {
            cnt = 8;
            b = buffer[i];
            while (cnt-- != 0) {
                byte fb = (byte) ((crc ^ b) & 1);
                if (fb == 1) crc ^= POL;
                // Masking clears the sign-extended top bit that >> would copy from a negative
                // byte.
                crc = (byte) ((crc >> 1) & 0x7f);
                if (fb == 1) crc |= 0x80;

                b >>= 1;
            }
        }
        return crc;
    }

    /**
     * Each byte yields two uppercase digits plus a space, e.g. {0x0A, (byte) 0xFF} gives "0A FF ".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X ", b));
        }//end for each
        return sb.toString();
    }

    /**
     * Decodes the bytes before the first zero; with no zero byte, including an empty array, it
     * throws IndexOutOfBoundsException.
     */
    public static String getStringFromByteArray(byte[] data) {
        for (int i = 0, count = 0; i < data.length; i++, count++) {
            if (data[i] == 0) {
                return new String(data, 0, count, Charset.forName("UTF-8"));
            }
        }//end for loop
        throw new IndexOutOfBoundsException("Unexpected end of input data");
    }
}
