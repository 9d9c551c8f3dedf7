/*
 * Contract for one token reader: listener registration, connect and disconnect, session-key setup
 * and synchronisation, and device queries. In CgTokenReader each query sends one framed command
 * and waits for its reply. A dropped link throws TokenReaderConnectionException, and other
 * failures throw InternalErrorException.
 */
package com.teltemex.android.token;

import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;

public interface ITokenReader {
    public void registerTokenReaderStateChangeListener(ITokenReaderStateChangeListener listener);

    public void unregisterTokenReaderStateChangeListener(ITokenReaderStateChangeListener listener);

    public void connect(boolean autoReConnect);

    public void disconnect() throws TokenReaderConnectionException;

    public void setSk(byte[] AES256key) throws InternalErrorException;

    public void resetSk();

    /**
     * True on a hash match or an accepted QR key; false when no usable key is obtained.
     */
    public boolean synchronizeSkByQR() throws TokenReaderConnectionException, InternalErrorException;

    public String getName();

    public String getFirmwareVersion() throws TokenReaderConnectionException, InternalErrorException;

    public String getHardwareVersion() throws TokenReaderConnectionException, InternalErrorException;

    public String getSerial() throws TokenReaderConnectionException, InternalErrorException;

    public int getBatteryLevel() throws TokenReaderConnectionException, InternalErrorException;

    public IToken getToken();

    public void powerOff() throws TokenReaderConnectionException, InternalErrorException;

    /**
     * Returns the seconds stamp that was sent to the device.
     */
    public int setTime() throws TokenReaderConnectionException, InternalErrorException;
}
