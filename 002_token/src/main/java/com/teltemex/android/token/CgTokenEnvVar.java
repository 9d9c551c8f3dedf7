/*
 * Reads, writes and removes named string variables on a token through a shared BleCommunication
 * link. Each public method checks its argument lengths, builds a command with TokenCommandBuilder,
 * executes it, and passes the result to one shared check that turns failures into exceptions.
 * Setting and removing both use the write command; removing sends only the name.
 */
package com.teltemex.android.token;

import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;
import com.teltemex.android.token.log.impl.Log;
import com.teltemex.android.token.util.Utils;

public class CgTokenEnvVar implements ITokenEnvVar {

    private static final String TAG = "CgTokenEnvVar";
    /**
     * Command codes sent to the token; each int is narrowed to a byte, so 0xB0 is stored as -80.
     */
    public static enum BtCommand implements CgConstants {

        BT_ENV_VAR_READ (0xB0),
        BT_ENV_VAR_WRITE (0x60);

        private final byte mValue;
        BtCommand(int val) {
            mValue = (byte) val;
        }
        @Override
        public byte getValue() {
            return mValue;
        }
    }

    /**
     * Measured with String.length(), so the limit counts chars, not encoded bytes: 255 chars pass,
     * 256 are rejected.
     */
    private static final int ARG_MAX_LEN = 255;

    private final BleCommunication mCommunication;

    public CgTokenEnvVar(BleCommunication communication) {
        mCommunication = communication;
    }

    @Override
    public void setVariable(String name, String value) throws InternalErrorException, TokenReaderConnectionException {

        // Both checks run before anything is sent, so an oversize name or value fails without
        // touching the link.
        validateArgLength(name);
        validateArgLength(value);

        final TokenResponseResult result = TokenCommandBuilder.createCommand(BtCommand.BT_ENV_VAR_WRITE)
                .addArgument(name)
                .addArgument(value)
                .build()
                .execute(mCommunication);

        checkResponseAndThrowException(result, "Error setting variable [" + name + "] with value [" + value + "]");
        Log.debug(TAG, "Environment variable [" + name + "] set to value [" + value +  "]");
    }

    @Override
    public String getVariable(String name) throws InternalErrorException, TokenReaderConnectionException {
        validateArgLength(name);

        final TokenResponseResult result = TokenCommandBuilder.createCommand(BtCommand.BT_ENV_VAR_READ)
                .addArgument(name)
                .build()
                .execute(mCommunication);

        checkResponseAndThrowException(result, "Error retrieving value for variable [" + name + "]");

        // Only reached when the status is BT_CMD_OK; the reply payload is the variable's value.
        final String value = Utils.getStringFromByteArray(result.messageGetData());

        Log.debug(TAG, "Retrieved value [" + value + "] for environment variable [" + name + "]");

        return value;
    }

    @Override
    public void unsetVariable(String name) throws InternalErrorException, TokenReaderConnectionException {

        validateArgLength(name);

        // Same write command as setVariable, but with the name as its only argument.
        final TokenResponseResult result = TokenCommandBuilder.createCommand(BtCommand.BT_ENV_VAR_WRITE)
                .addArgument(name)
                .build()
                .execute(mCommunication);

        checkResponseAndThrowException(result, "Error removing the variable [" + name + "]");

        Log.debug(TAG, "Environment variable [" + name + "] has been removed successfully");
    }

    /**
     * Checks run in order: a null result, then a lost connection, then any status other than
     * BT_CMD_OK.
     */
    private void checkResponseAndThrowException(TokenResponseResult result, String errMsg) throws TokenReaderConnectionException, InternalErrorException {
        if (null == result) {
            throw new InternalErrorException("Command execution result is null!");
        }

        TokenResponseResult.Status execStatus = result.execStatus;

        // Tested before the OK comparison so a lost link raises TokenReaderConnectionException
        // rather than InternalErrorException.
        if (execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST) {
            throw new TokenReaderConnectionException(execStatus.getReasonPhrase());
        }

        if (TokenResponseResult.Status.BT_CMD_OK != execStatus){
            Log.error(TAG, errMsg + ": " + execStatus.getReasonPhrase());
            throw new InternalErrorException(execStatus.getReasonPhrase());
        }
    }

    /**
     * Throws an unchecked exception, so callers see it although no throws clause declares it; a
     * null argument fails here with a NullPointerException.
     */
    private void validateArgLength(String arg) {
        if (arg.length() > ARG_MAX_LEN) {
            throw  new IndexOutOfBoundsException("Argument's [" + arg + "] length should not exceed " + ARG_MAX_LEN);
        }
    }
}
