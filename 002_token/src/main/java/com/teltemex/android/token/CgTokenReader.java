/*
 * Wraps one Bluetooth device as a token reader. It builds the device link, hands it to the token,
 * file-system and environment-variable helpers, and passes link up and down events to registered
 * listeners. Each device query follows the same steps: set the receive timeout, frame a command
 * byte with an optional payload through constructMessage, send it with communicateToDevice, then
 * map the status code. CODE_CMD_OK yields data. CODE_CONNECTION_LOST becomes
 * TokenReaderConnectionException. A null response or any other status becomes
 * InternalErrorException, except in session-key synchronisation, where a hash mismatch starts a
 * QR-code read instead.
 */
package com.teltemex.android.token;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Reader for one Bluetooth token. The token, file-system and environment-variable objects built
 * here share one BleCommunication, so commands from all of them go over the same link and share
 * its receive timeout.
 */
public class CgTokenReader implements ITokenReader {
    public static final String TAG = "CgTokenReader";
    /**
     * One-byte command codes, passed to constructMessage as the request type.
     */
    private static final byte BT_GET_HV = 0x25;
    private static final byte BT_GET_FV = 0x20;
    private static final byte BT_GET_SN = 0x30;
    private static final byte BT_GET_BL = 0x35;
    private static final byte BT_POWER_OFF = 0x40;
    private static final byte BT_SET_TIME = 0x10;
    private static final byte BT_SK_SYNCHRO = 0x65;
    /**
     * Type tags for the three length-prefixed fields of the synchronisation payload built in
     * synchronizeSkByQR.
     */
    private static final byte SK_SYNCHRO_TYPE_HASH = 0x00;
    private static final byte SK_SYNCHRO_TYPE_SCREEN_FORMAT = 0x01;
    private static final byte SK_SYNCHRO_TYPE_REMOTE_NAME = 0x02;
    /**
     * Receive timeout set on the shared link before every command in this class, in whatever unit
     * setMessageReceivingTimeout takes.
     */
    private static final int READER_DEFAULT_TIMEOUT = 1000;
    /**
     * State callback handed to the link in the constructor; it turns link events into listener
     * calls.
     */
    IStatusChangeNotification mConnectionState;
    /**
     * The list is static, so a listener registered through any CgTokenReader hears connect and
     * disconnect events from every reader. The synchronized wrapper covers single add and remove
     * calls, and notification iterates over a copy.
     */
    private static List<ITokenReaderStateChangeListener> mStateChangeListeners = Collections
            .synchronizedList(new ArrayList<ITokenReaderStateChangeListener>(1));
    private final BleCommunication mCommunication;
    private final IToken mToken;
    private final ITokenFs mTokenFs;
    private final ITokenEnvVar mTokenEnvVar;
    /**
     * Supplies a new session key when the token reports a hash mismatch. It may be null, as
     * TokenManager passes it, and then synchronizeSkByQR returns false on a mismatch.
     */
    private QRCodeReadCallback mQRCodeReadCallback;

    /**
     * Receives link state changes from BleCommunication and calls each registered listener with
     * the outer reader as the argument.
     */
    class BtleConnectionState implements IStatusChangeNotification {

        @Override
        public void connectionStateChanged(boolean connectionState) {
            if (!connectionState) {
                Log.d(TAG, "BT device disconnected");

            } else {
                Log.d(TAG, "BT device connected");
            }
            // Returning early when no one listens avoids copying the list.
            if (mStateChangeListeners == null || mStateChangeListeners.isEmpty()) {
                return;
            }
            // Iterating a snapshot lets a listener register or unregister from inside its callback
            // without a ConcurrentModificationException.
            for (Iterator<ITokenReaderStateChangeListener> tokenStateChangeIterator = new ArrayList<>(
                    mStateChangeListeners).iterator(); tokenStateChangeIterator.hasNext();) {
                ITokenReaderStateChangeListener listener = tokenStateChangeIterator.next();
                // An exception from one listener is printed and swallowed, so the listeners after
                // it are still notified.
                try {
                    if (connectionState)
                        listener.onConnected(CgTokenReader.this);
                    else
                        listener.onDisconnected(CgTokenReader.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The link is created first because the three helpers take it in their constructors. The state
     * callback is registered only after them. qrCodeCallback may be null.
     */
    public CgTokenReader(Context context, BluetoothDevice device, QRCodeReadCallback qrCodeCallback) {
        mCommunication = new BleCommunication(context, device);
        mToken = new CgToken(mCommunication);
        mTokenFs = new CgTokenFs(mCommunication);
        mTokenEnvVar = new CgTokenEnvVar(mCommunication);

        mConnectionState = new BtleConnectionState();
        mCommunication.registerStateNotificationCallBack(mConnectionState);
        mQRCodeReadCallback = qrCodeCallback;
    }

    @Override
    public void registerTokenReaderStateChangeListener(ITokenReaderStateChangeListener listener) {
        // Null and duplicate listeners are ignored, so one add leads to at most one notification
        // per event for that listener.
        if (listener != null && !mStateChangeListeners.contains(listener)) {
            mStateChangeListeners.add(listener);
        }
    }

    @Override
    public void unregisterTokenReaderStateChangeListener(ITokenReaderStateChangeListener listener) {
        if (listener != null && mStateChangeListeners.contains(listener)) {
            mStateChangeListeners.remove(listener);
        }
    }

    @Override
    public IToken getToken() {
        return mToken;
    }

    public ITokenFs getTokenFs() {
        return mTokenFs;
    }

    public ITokenEnvVar getTokenEnvVar() {
        return mTokenEnvVar;
    }

    /**
     * Create connection to the cgbcToken
     */
    @Override
    public void connect(boolean autoReConnect) {
        Log.i(TAG, "Connect to cgbcToken");
        // autoReConnect is passed to the link unchanged.
        mCommunication.bleConnect(autoReConnect);
    }

    /**
     * Disconnect from the cgbcToken
     */
    @Override
    public void disconnect() {
        Log.i(TAG, "Disconnect from cgbcToken");
        mCommunication.bleDisconnect();
    }

    /**
     * Falls back to the adapter's hardware address when the local name is null. The result is sent
     * to the token as the remote-name field.
     */
    private String getLocalBluetoothName() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String name = adapter.getName();
        if (name == null) {
            name = adapter.getAddress();
        }
        return name;
    }

    @Override
    public void setSk(byte[] AES256key) throws InternalErrorException {

        // setSessionKey reports a rejected key with false. Here that becomes an exception, while
        // synchronizeSkByQR returns the same flag to its caller.
        if (!mCommunication.setSessionKey(AES256key)) {
            Log.e(TAG, "SK key is not set (length is invalid)");
            throw new InternalErrorException("SK key is not set (length is invalid)");
        }
        Log.i(TAG, "SK Key successfully set");
    }

    @Override
    public void resetSk() {
        mCommunication.resetSessionKey();
    }

    /**
     * Checks that the token holds the same session key by sending its hash. Returns true on a
     * match or after a key is taken from a QR code. Returns false when no callback is set or the
     * callback yields null or a key of the wrong length. A lost link or any other status throws.
     */
    @Override
    public boolean synchronizeSkByQR() throws TokenReaderConnectionException, InternalErrorException {

        ByteArrayOutputStream constructedCommand = new ByteArrayOutputStream();
        byte[] hash = null;
        byte[] qrCodeSynchroRequest;
        byte[] qrCodeSK = null;

        // A key is generated on first use, so there is always a hash to offer the token.
        if (!mCommunication.isSessionKeyExist()) {
            if (!mCommunication.generateSessionKey()) {
                throw new InternalErrorException("Can't generate initial Session Key");
            }
        }

        hash = mCommunication.getSessionKeyHASH();

        if (hash == null) {
            throw new InternalErrorException("Can't generate hash value for sk");
        }
        // Hash
        constructedCommand.write(17);
        constructedCommand.write(SK_SYNCHRO_TYPE_HASH);
        constructedCommand.write(hash, 0, hash.length);

        // Screen Format
        constructedCommand.write(2);
        constructedCommand.write(SK_SYNCHRO_TYPE_SCREEN_FORMAT);
        constructedCommand.write(0);
        // Local Bluetooth name

        byte[] localBTname = getLocalBluetoothName().getBytes();
        constructedCommand.write(1 + localBTname.length);
        constructedCommand.write(SK_SYNCHRO_TYPE_REMOTE_NAME);
        constructedCommand.write(localBTname, 0, localBTname.length);

        // Construct QR code synchronization request
        mCommunication.setMessageReceivingTimeout(READER_DEFAULT_TIMEOUT);
        qrCodeSynchroRequest = mCommunication.constructMessage(BT_SK_SYNCHRO,
                constructedCommand.toByteArray());
        // Sent with the flag false, while every other command in this class passes true.
        TokenResponseResult response = mCommunication.communicateToDevice(qrCodeSynchroRequest,
                false);
        if (response == null) {
            throw new InternalErrorException("Can't get answer for SynchroSK command");
        }
        if (response.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK) {
            Log.i(TAG, "Session Key matched");
            return true;
        } else if (response.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST) {
            throw new TokenReaderConnectionException(response.execStatus.getReasonPhrase());
        } else if (response.execStatus.getStatusCode() == StatusCodes.CODE_INVALID_SK_HASH_ERROR) {
            Log.i(TAG, "Session Key is not matched");
            Log.i(TAG, "Start QR Code Reading procedure for update sk");
            if (mQRCodeReadCallback == null) {
                Log.e(TAG, "QR Code processing callback is not properly set");
                return false;
            }
            // The callback runs on the caller's thread, and this method returns only after
            // readQRCode does.
            qrCodeSK = mQRCodeReadCallback.readQRCode(); // Call to callback and wait for the QR code data
            if (qrCodeSK == null) {
                Log.e(TAG, "QR Code processing error");
                return false;
            }
            Log.i(TAG, "Set new Session Key");
            // The result reflects only whether the link accepted the key. The token is not asked
            // again here.
            return mCommunication.setSessionKey(qrCodeSK);

        } else {
            throw new TokenReaderConnectionException(response.execStatus.getReasonPhrase());
        }
    }

    @Override
    public String getName() {
        // Read from the Bluetooth device object; no command is sent to the token.
        return mCommunication.mBluetoothDevice.getName();
    }

    @Override
    public String getFirmwareVersion() throws TokenReaderConnectionException,
            InternalErrorException {
        mCommunication.setMessageReceivingTimeout(READER_DEFAULT_TIMEOUT);
        byte[] getFirmwareVersionRequest = mCommunication.constructMessage(BT_GET_FV, null);
        TokenResponseResult response = mCommunication.communicateToDevice(getFirmwareVersionRequest,
                true);

        if (response == null) {
            throw new InternalErrorException("Can't get Firmware version");
        }
        if (response.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK) {
            StringBuffer sb = new StringBuffer();
            byte[] answer = response.messageGetData();
            // The version is packed into one byte, with the high nibble as major and the low
            // nibble as minor. For 0x23, major is 0x20 >>> 4 = 2 and minor is 3, giving "2.3". The
            // mask after the shift removes the sign-extended bits, so 0xA1 gives "10.1".
            byte major = (byte) (answer[0] & 0xF0);
            major = (byte) (major >>> 4);
            major = (byte) (major & 0xF);
            byte minor = (byte) (answer[0] & 0xF);
            sb.append(major).append('.').append(minor);
            return sb.toString();
        } else if (response.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST) {
            throw new TokenReaderConnectionException(response.execStatus.getReasonPhrase());
        } else {
            throw new InternalErrorException(response.execStatus.getReasonPhrase());
        }
    }

    @Override
    public String getHardwareVersion() throws TokenReaderConnectionException,
            InternalErrorException {
        mCommunication.setMessageReceivingTimeout(READER_DEFAULT_TIMEOUT);
        byte[] getHardwareVersionRequest = mCommunication.constructMessage(BT_GET_HV, null);
        TokenResponseResult response = mCommunication.communicateToDevice(getHardwareVersionRequest,
                true);

        if (response == null) {
            throw new InternalErrorException("Can't get Hardware Revision");
        }
        if (response.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK) {
            byte[] answer = response.messageGetData();
            StringBuffer sb = new StringBuffer();
            // Same nibble decoding as getFirmwareVersion.
            byte major = (byte) (answer[0] & 0xF0);
            major = (byte) (major >>> 4);
            major = (byte) (major & 0xF);
            byte minor = (byte) (answer[0] & 0xF);
            sb.append(major).append('.').append(minor);
            return sb.toString();
        } else if (response.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST) {
            throw new TokenReaderConnectionException(response.execStatus.getReasonPhrase());
        } else {
            throw new InternalErrorException(response.execStatus.getReasonPhrase());
        }
    }

    @Override
    public String getSerial() throws TokenReaderConnectionException, InternalErrorException {
        mCommunication.setMessageReceivingTimeout(READER_DEFAULT_TIMEOUT);
        byte[] getSerialNumberRequest = mCommunication.constructMessage(BT_GET_SN, null);
        TokenResponseResult response = mCommunication.communicateToDevice(getSerialNumberRequest,
                true);

        if (response == null) {
            throw new InternalErrorException("Can't get Serial Number");
        }
        if (response.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK) {
            byte[] answer = response.messageGetData();
            // Every returned byte is decoded with the platform default charset.
            return new String(answer, 0, answer.length);
        } else if (response.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST) {
            throw new TokenReaderConnectionException(response.execStatus.getReasonPhrase());
        } else {
            throw new InternalErrorException(response.execStatus.getReasonPhrase());
        }
    }

    @Override
    public int getBatteryLevel() throws TokenReaderConnectionException, InternalErrorException {
        mCommunication.setMessageReceivingTimeout(READER_DEFAULT_TIMEOUT);
        byte[] getBatteryLevelRequest = mCommunication.constructMessage(BT_GET_BL, null);
        TokenResponseResult response = mCommunication.communicateToDevice(getBatteryLevelRequest,
                true);

        if (response == null) {
            throw new InternalErrorException("Can't get Battery Level");
        }
        if (response.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK) {
            byte[] answer = response.messageGetData();
            // Returned as a signed byte, so a raw value of 200 reads as -56.
            return answer[0];
        } else if (response.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST) {
            throw new TokenReaderConnectionException(response.execStatus.getReasonPhrase());
        } else {
            throw new InternalErrorException(response.execStatus.getReasonPhrase());
        }
    }

    @Override
    public void powerOff() throws TokenReaderConnectionException, InternalErrorException {
        mCommunication.setMessageReceivingTimeout(READER_DEFAULT_TIMEOUT);
        byte[] powerOffRequest = mCommunication.constructMessage(BT_POWER_OFF, null);
        TokenResponseResult response = mCommunication.communicateToDevice(powerOffRequest, true);

        if (response == null) {
            throw new InternalErrorException("Can't switch Power Off");
        }
        if (response.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK) {
            return;
        } else if (response.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST) {
            throw new TokenReaderConnectionException(response.execStatus.getReasonPhrase());
        } else {
            throw new InternalErrorException(response.execStatus.getReasonPhrase());
        }
    }

    @Override
    public int setTime() throws TokenReaderConnectionException, InternalErrorException {
        mCommunication.setMessageReceivingTimeout(READER_DEFAULT_TIMEOUT);
        // Time stamp depend from local time zone.
        // c.getTimeInMillis() returns UTC time so need to correct that with
        // local time zone raw offset
        Calendar c = Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset ignores daylight saving, so in a zone at UTC+2 the stamp is UTC seconds
        // plus 7200 all year. The int cast keeps the low 32 bits of the seconds.
        int timeStamp = (int) ((c.getTimeInMillis() + tz.getRawOffset()) / 1000);
        byte[] stamp = new byte[4];
        // The stamp is sent big-endian, most significant byte first.
        stamp[0] = (byte) (timeStamp >>> 24);
        stamp[1] = (byte) (timeStamp >>> 16);
        stamp[2] = (byte) (timeStamp >>> 8);
        stamp[3] = (byte) timeStamp;
        byte[] setTimeRequest = mCommunication.constructMessage(BT_SET_TIME, stamp);
        TokenResponseResult response = mCommunication.communicateToDevice(setTimeRequest, true);

        if (response == null) {
            throw new InternalErrorException("Can't set time in the device");
        }
        if (response.execStatus.getStatusCode() == StatusCodes.CODE_CMD_OK) {
            // Returns the same stamp that was sent to the device.
            return timeStamp;
        } else if (response.execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST) {
            throw new TokenReaderConnectionException(response.execStatus.getReasonPhrase());
        } else {
            throw new InternalErrorException(response.execStatus.getReasonPhrase());
        }
    }
}
