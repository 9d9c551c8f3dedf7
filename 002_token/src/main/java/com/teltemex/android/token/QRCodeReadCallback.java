/*
 * Returns session-key bytes read from a QR code, or null on failure.
 */
package com.teltemex.android.token;

public interface QRCodeReadCallback {
    public byte[] readQRCode();
}
