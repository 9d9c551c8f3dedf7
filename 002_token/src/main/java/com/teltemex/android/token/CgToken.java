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
 * Class realizing {@link IToken}: gives access to the secure element of a token through the reader,
 * communicating with it over a {@link BleCommunication} channel
 *
 */
public class CgToken implements IToken
{

    /** Turn on power of the secure element */
    private static final byte BT_POWER_SIM_ON = 0x45;
    /** Turn off power of the secure element */
    private static final byte BT_POWER_SIM_OFF = 0x50;
    /** Transmit command that contains of an application protocol data unit (APDU) directly to protected device */
    private static final byte BT_SEND_APDU = 0x15;
    /** Select protocol T0 or T1 for use in current session */
    private static final byte BT_SET_TP = 0x55;
    /** Default timeout for receiving a response from the reader. In milliseconds*/
    private static final int TOKEN_DEFAULT_TIMEOUT = 1000;
    /** Maximal timeout for receiving the response to an APDU command. In milliseconds*/
    private static final int TOKEN_APDU_TIMEOUT = 120000;
    /** Timeout for receiving the response to powering on the secure element. In milliseconds */
    private static final int TOKEN_ATR_TIMEOUT = 30000;
    /** Instance of the {@link BleCommunication}. Used to communicate directly to the reader */
    private final BleCommunication mReaderBleCommunication;


    /**
     * Constructor to create {@link CgToken} class
     *
     * @param communication  this should be a pre-allocated instance of {@link BleCommunication} class used to transfer
     *                        data to and from the reader over BLE channel
     */
    public CgToken(BleCommunication communication)
    {
        mReaderBleCommunication = communication;
    }


    /**
     * Powers on the secure element and returns the data field of a successful reply as received.
     * Status 0 yields the data, 2 maps to DataNotAvailableException, 255 to
     * TokenReaderConnectionException, and any other code to InternalErrorException.
     */
    @Override
    public byte[] powerSecureElementOn() throws TokenReaderConnectionException, InternalErrorException, SecureElementRemovedException,
            SecureElementPoweredOffException, SecureElementNotAccessibleException, DataNotAvailableException, NotSupportedException,
            UndefinedErrorException
{
        // Timeout of response is set to higher value
        TokenResponseResult responseFromTarget;
        byte[] powerSecureElementOnRequest;
        byte[] powerSecureElementOnResponse = null;

        // The ATR timeout of 30000 ms (30 s) must be set before communicateToDevice is called.
        // Each command sets its own value instead of relying on the one left by the previous call.
        mReaderBleCommunication.setMessageReceivingTimeout(TOKEN_ATR_TIMEOUT);
        // This command carries no payload.
        powerSecureElementOnRequest = mReaderBleCommunication.constructMessage(BT_POWER_SIM_ON, null);
        responseFromTarget = mReaderBleCommunication.communicateToDevice(powerSecureElementOnRequest, true);
        // A null result means no reply was obtained at all. It is reported as an internal error,
        // not as a lost connection.
        if (null == responseFromTarget)
        {
            throw new InternalErrorException("Can't power Secure Element On");
        }
        else if (responseFromTarget.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK)
        {
            powerSecureElementOnResponse = responseFromTarget.messageGetData();
        }
        else if (responseFromTarget.execStatus.getStatusCode() == StatusCodes.CODE_CARD_ERROR)
        {
            throw new DataNotAvailableException(responseFromTarget.execStatus.getReasonPhrase());
        }
        else if (responseFromTarget.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST)
        {
            throw new TokenReaderConnectionException(responseFromTarget.execStatus.getReasonPhrase());
        }
        else
        {
            throw new InternalErrorException(responseFromTarget.execStatus.getReasonPhrase());
        }

        // the response data is returned as received
        return powerSecureElementOnResponse;
    }

    /**
     * Selects T0 (0) or T1 (1). Any other value throws before the reader is contacted. Status 0
     * returns true and statuses 255 and 4 throw. Every other status returns false instead of
     * throwing.
     */
    @Override
    public boolean setCommunicationProtocol(byte protocol) throws InternalErrorException, TokenReaderConnectionException
    {
        // payload of the request: the selected protocol
        byte[] frameBuffer = new byte[]{protocol};
        // only protocols 0 (T0) and 1 (T1) are supported
        if((protocol == 0) || (protocol == 1))
        {
            // set timeout to the normal value
            mReaderBleCommunication.setMessageReceivingTimeout(TOKEN_DEFAULT_TIMEOUT);
            byte[] setCommunicationProtocolRequest = mReaderBleCommunication.constructMessage(BT_SET_TP, frameBuffer);
            TokenResponseResult setCommunicationProtocolResponse = mReaderBleCommunication.communicateToDevice(setCommunicationProtocolRequest, true);
            if(null == setCommunicationProtocolResponse)
            {
                throw new InternalErrorException("Can't set communication protocol");
            }
            else if (setCommunicationProtocolResponse.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK)
            {
                return true;
            }
            else if (setCommunicationProtocolResponse.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST)
            {
                throw new TokenReaderConnectionException(setCommunicationProtocolResponse.execStatus.getReasonPhrase());
            }
            else if (setCommunicationProtocolResponse.execStatus.getStatusCode() == StatusCodes.CODE_TRANSPORT_PROTOCOL_ERROR)
            {
                throw new InternalErrorException(setCommunicationProtocolResponse.execStatus.getReasonPhrase());
            }
            else
            {
                // Unlisted status codes do not raise an error here, so callers must check the
                // returned flag.
                return false;
            }

        }
        throw new InternalErrorException("Communication protocol is not supported: " + protocol);
    }

    /**
     * Sends one APDU and returns the data field of the reply. Status 3 means the secure element is
     * powered off, so powerSecureElementOn must have succeeded first. Statuses 8 and 254 both map
     * to InvalidApduException, and any other non-zero code maps to InternalErrorException.
     */
    @Override
    public byte[] transmitAPDU(byte[] apdu) throws InternalErrorException, TokenReaderConnectionException, SecureElementPoweredOffException, InvalidApduException
    {
        byte[] sendApduResponse;

        // Timeout of response is set to higher value for exchange APDU
        mReaderBleCommunication.setMessageReceivingTimeout(TOKEN_APDU_TIMEOUT);

        // The 120000 ms (2 minute) timeout set above must already be in place when this request is
        // sent.
        byte[] sendApduRequest = mReaderBleCommunication.constructMessage(BT_SEND_APDU, apdu);
        TokenResponseResult sendApduResponseTotal = mReaderBleCommunication.communicateToDevice(sendApduRequest,true);
        if(null == sendApduResponseTotal)
        {
            throw new InternalErrorException("Can't send APDU to device");
        }
        else if (sendApduResponseTotal.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK)
        {
            sendApduResponse = sendApduResponseTotal.messageGetData();
        }
        else if (sendApduResponseTotal.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST)
        {
            throw new TokenReaderConnectionException(sendApduResponseTotal.execStatus.getReasonPhrase());
        }
        else if (sendApduResponseTotal.execStatus.getStatusCode() == StatusCodes.CODE_CARD_POWERED_OFF)
        {
            throw new SecureElementPoweredOffException(sendApduResponseTotal.execStatus.getReasonPhrase());
        }
        else if (sendApduResponseTotal.execStatus.getStatusCode() == StatusCodes.CODE_INVALID_APDU_ERROR)
        {
            throw new InvalidApduException(sendApduResponseTotal.execStatus.getReasonPhrase());
        }
        else if (sendApduResponseTotal.execStatus.getStatusCode() == StatusCodes.CODE_NOT_RESPOND)
        {
            throw new InvalidApduException(sendApduResponseTotal.execStatus.getReasonPhrase());
        }
        else
        {
            throw new InternalErrorException(sendApduResponseTotal.execStatus.getReasonPhrase());
        }

        return sendApduResponse;
    }

    /**
     * Powers off the secure element using the 1000 ms default timeout. Status 0 returns true and
     * statuses 255 and 254 throw. Any other status returns false.
     */
    @Override
    public boolean powerSecureElementOff() throws InternalErrorException, TokenReaderConnectionException
    {
        // set timeout to the normal value
        mReaderBleCommunication.setMessageReceivingTimeout(TOKEN_DEFAULT_TIMEOUT);
        byte[] setScPowerOffRequest = mReaderBleCommunication.constructMessage(BT_POWER_SIM_OFF, null);
        TokenResponseResult setScPowerOffResponse = mReaderBleCommunication.communicateToDevice(setScPowerOffRequest, true);
        if(null == setScPowerOffResponse)
        {
            throw new InternalErrorException("Can't switch SE Power to Off state");
        }
        else if (setScPowerOffResponse.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK)
        {
            return true;
        }
        else if (setScPowerOffResponse.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST)
        {
            throw new TokenReaderConnectionException(setScPowerOffResponse.execStatus.getReasonPhrase());
        }
        else if (setScPowerOffResponse.execStatus.getStatusCode() == StatusCodes.CODE_NOT_RESPOND)
        {
            throw new InternalErrorException(setScPowerOffResponse.execStatus.getReasonPhrase());
        }
        else
        {
            return false;
        }

    }
}
