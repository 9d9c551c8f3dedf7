package com.teltemex.android.token;

import com.teltemex.android.token.exceptions.DataNotAvailableException;
import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.InvalidApduException;
import com.teltemex.android.token.exceptions.NotSupportedException;
import com.teltemex.android.token.exceptions.SecureElementNotAccessibleException;
import com.teltemex.android.token.exceptions.SecureElementPoweredOffException;
import com.teltemex.android.token.exceptions.SecureElementRemovedException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;
import com.teltemex.android.token.exceptions.UndefinedErrorException;

/**
 * Secure-element access on the token. CgTokenReader builds its instance over the same
 * BleCommunication as the file system, so the two share one link and one receive timeout.
 * transmitAPDU is declared to throw SecureElementPoweredOffException, so callers power the element
 * on with powerSecureElementOn before sending APDUs and off with powerSecureElementOff when done.
 * Link failures surface as TokenReaderConnectionException, separate from errors the token reports.
 */
public interface IToken {
    /**
     * Sends a command APDU to token, awaits result and returns it.
     * 
     * @param inputCmdApdu input command apdu
     * @return response apdu
     * @throws SecureElementPoweredOffException - if the secure element is powered off
     * @throws InvalidApduException - if the apdu is invalid
     * @throws TokenReaderConnectionException - if error occurs during BLE data transmission
     * @throws InternalErrorException - if error internal occurs during communicating
     */
    public byte[] transmitAPDU(byte[] inputCmdApdu) throws InternalErrorException,
            TokenReaderConnectionException, SecureElementPoweredOffException,
            InvalidApduException;

    /**
     * Sets a communication protocol to token firmware.
     * 
     * @param protocolNbr - protocol number to set
     * @return returns true if protocol set
     * @throws TokenReaderConnectionException - if error occurs during BLE data transmission
     * @throws InternalErrorException - if error internal occurs during communicating
     */
    public boolean setCommunicationProtocol(byte protocolNbr) throws InternalErrorException,
            TokenReaderConnectionException;

    /**
     * Powers up the secure element.
     * 
     * @return the response of the secure element
     * @throws SecureElementRemovedException - if the secure element was removed
     * @throws SecureElementPoweredOffException - if the secure element is powered off
     * @throws SecureElementNotAccessibleException - if the secure element is not accessible
     * @throws DataNotAvailableException - if no data was received
     * @throws UndefinedErrorException
     * @throws NotSupportedException - if the firmware does not support this function
     * @throws InternalErrorException - if error internal occurs during communicating
     * @throws TokenReaderConnectionException - if error occurs during BLE data transmission
     */
    public byte[] powerSecureElementOn() throws TokenReaderConnectionException,
            InternalErrorException, SecureElementRemovedException,
            SecureElementPoweredOffException, SecureElementNotAccessibleException,
            DataNotAvailableException, NotSupportedException, UndefinedErrorException;

    /**
     * Powers down the secure element.
     * 
     * @return the result of the power down
     * @throws InvalidApduException - if the apdu is invalid
     * @throws TokenReaderConnectionException - if error occurs during BLE data transmission
     * @throws InternalErrorException - if error internal occurs during communicating
     */
    public boolean powerSecureElementOff() throws InternalErrorException,
            TokenReaderConnectionException, InvalidApduException;

}
