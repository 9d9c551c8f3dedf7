package com.teltemex.android.token;

import android.util.Log;

import com.teltemex.android.token.exceptions.DataNotAvailableException;
import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that implements {@link ITokenFs ITokenFs} interface
 *
 */
public class CgTokenFs implements ITokenFs
{
    private static final String TAG = "TokenFS";
    private final BleCommunication mCommunication;

    // Public constructor
    public CgTokenFs(BleCommunication bleCommunication)
    {
        mCommunication = bleCommunication;
    }

    /**
     * Types of commands related to Bluetooth Connector specific
     *
     */
    public enum BtCommand implements CgConstants
    {
        /** Opens/creates a chunk of data in the filesystem of secure-element with a particular access mode */
        BT_FS_OPEN_CREATE(0x70),
        /** Closes a previously opened file */
        BT_FS_CLOSE(0x75),
        /** Reads a chunk of data from a file of secure-element's filesystem */
        BT_FS_READ(0x80),
        /** Writes a chunk of data to a file of secure-element's filesystem */
        BT_FS_WRITE(0x85),
        /** Deletes a file from secure-element's filesystem */
        BT_FS_DELETE(0x90),
        /** Opens a directory of secure-element's filesystem */
        BT_FS_OPEN_DIR(0x95),
        /** Reads an entry from a directory */
        BT_FS_READ_DIR(0xA0),
        /** Mounts secure-element's filesystem */
        BT_FS_MOUNT_DISK(0xA5);

        private final byte mValue;
        BtCommand(int val)
        {
            // Values above 0x7F wrap to negative bytes, for example 0x80 becomes -128 and 0xA5
            // becomes -91. The bit pattern that is sent stays the same.
            mValue = (byte)val;
        }

        /**
         * Gets value of the command
         *
         * @return value of the command
         */
        @Override
        public byte getValue()
        {
            return mValue;
        }
    }


    /**
     * Opens the directory, then sends the same READ_DIR command until the parser returns null. A
     * non-OK status inside the loop throws and discards the entries collected so far. The end of
     * the listing must therefore arrive as data the parser rejects, not as an error status.
     */
    @Override
    public List<BcFileInfo> getListFiles(String path) throws TokenReaderConnectionException, InternalErrorException, DataNotAvailableException
    {
        //Open a directory at first
        TokenCommand command = TokenCommandBuilder.createCommand(BtCommand.BT_FS_OPEN_DIR).addArgument(path).build();
        TokenResponseResult result = command.execute(mCommunication);

        checkResponseAndThrowException(result, "Error opening directory: " + path);

        List<BcFileInfo> retval = new ArrayList<>();
        //Then start enumerating files
        command = TokenCommandBuilder.createCommand(BtCommand.BT_FS_READ_DIR).addArgument(path).build();
        while(true)
        {
            result = command.execute(mCommunication);
            checkResponseAndThrowException(result, "Error enumerating files in directory: " + path);
            BcFileInfo item = BcFileInfoParser.parseRawFileInfo(result.messageGetData());
            if(null == item)
            {
                //No more valid entries in the directory
                break;
            }
            retval.add(item);
        }

        return retval;
    }

    /**
     * The request holds one mode byte followed by the name. The handle is the first byte of the
     * reply data. An empty data field throws ArrayIndexOutOfBoundsException. The byte is
     * sign-extended, so 0x80 would be returned as -128, which validateFileHandle rejects later.
     */
    @Override
    public int openFile(String name, byte mode) throws TokenReaderConnectionException, InternalErrorException
    {
        int retval = -1;

        //BT Command structure:
        //File open/create mode is stored 1 byte;
        //followed by the file name
        TokenResponseResult result = TokenCommandBuilder.createCommand(BtCommand.BT_FS_OPEN_CREATE).addArgument(mode).addArgument(name).build().execute(mCommunication);

        checkResponseAndThrowException(result, "Error opening file [" + name + "]");

        //In case of successful BT command execution, the first byte of the data field
        //is the handle of the opened file
        retval = result.messageGetData()[0];

        Log.v(TAG, "File with name [" + name + "] has been opened successfully with handle: " + retval);
        return retval;
    }

    @Override
    public void closeFile(int hFile) throws TokenReaderConnectionException, InternalErrorException
    {
        // Handles outside the accepted range are rejected locally, before any command reaches the
        // reader.
        validateFileHandle(hFile);

        TokenCommand command = TokenCommandBuilder.createCommand(BtCommand.BT_FS_CLOSE).addArgument((byte)hFile).build();
        TokenResponseResult result = command.execute(mCommunication);
        checkResponseAndThrowException(result, "Error closing file with handle [" + hFile +"]");

        // This line is reached only after checkResponseAndThrowException has accepted BT_CMD_OK,
        // so the message is always logged.
        if(TokenResponseResult.Status.BT_CMD_OK == result.execStatus)
        {
            Log.v(TAG, "File with handle [" + hFile + "] has been closed successfully");
        }
    }

    /**
     * The request holds the handle byte, then the 16-bit length with the high byte first, then the
     * data. For 300 bytes the length is sent as 0x01 0x2C. The handle is not range-checked here,
     * and a null array throws NullPointerException. Every successful write returns 0.
     */
    @Override
    public int writeFile(int hFile, byte[] data) throws TokenReaderConnectionException, InternalErrorException
    {
        TokenCommand command = TokenCommandBuilder.createCommand(BtCommand.BT_FS_WRITE).addArgument((byte)hFile).add16bMsbLsbArgument(data.length).addArgument(data).build();
        TokenResponseResult result = command.execute(mCommunication);
        checkResponseAndThrowException(result, "Error writing data with length [" + data.length + "] to the file with handle [" + hFile + "]");

        Log.v(TAG, "Chunk of data of size [" + data.length + "] has been written successfully");
        return 0;
    }


    @Override
    public byte[] readFile(int hFile, int toRead) throws TokenReaderConnectionException, InternalErrorException
    {
        validateFileHandle(hFile);

        // This check runs after the handle check, so a bad handle is reported first. 0x1000 (4096)
        // is still allowed and is sent as 0x10 0x00.
        if(toRead > 0x1000)
        {
            throw new InternalErrorException("You can't read more than 4096 bytes per request");
        }

        byte[] retval = null;

        TokenCommand command = TokenCommandBuilder.createCommand(BtCommand.BT_FS_READ).addArgument((byte)hFile).add16bMsbLsbArgument(toRead).build();
        TokenResponseResult result = command.execute(mCommunication);
        checkResponseAndThrowException(result, "Error reading file with handle [" + hFile + "]");

        retval = result.messageGetData();
        Log.v(TAG, "Chunk of data of size [" + retval.length + "] has been read successfully");

        return retval;
    }

    @Override
    public void removeFile(String name) throws TokenReaderConnectionException, InternalErrorException
    {
        TokenCommand command = TokenCommandBuilder.createCommand(BtCommand.BT_FS_DELETE).addArgument(name).build();
        TokenResponseResult result = command.execute(mCommunication);
        checkResponseAndThrowException(result, "Error deleting file ["+ name + "]");

        Log.v(TAG, "File [" + name + "] has been removed successfully");
    }

    @Override
    public void mountFilesystem(FsType fsType) throws TokenReaderConnectionException, InternalErrorException
    {
        TokenCommand command = TokenCommandBuilder.createCommand(BtCommand.BT_FS_MOUNT_DISK).addArgument(fsType).build();
        TokenResponseResult result = command.execute(mCommunication);
        checkResponseAndThrowException(result, "Error mounting filesystem of type [" + fsType + "]");

        Log.i(TAG, "Filesystem of type [" + fsType + "] has been mounted successfully!");
    }


    /**
     * Checks token command execution status and throws an exception if runs into an error
     *
     * @param result Command execution result
     * @param errMsg Custom error message
     * @throws TokenReaderConnectionException Means that token might be not accessible anymore
     * @throws InternalErrorException Means some error occurred during command execution
     */
    private void checkResponseAndThrowException(TokenResponseResult result, String errMsg) throws TokenReaderConnectionException, InternalErrorException
    {
        // A null result is treated as an internal error, not as a lost connection.
        if(null == result)
        {
            throw new InternalErrorException("Command execution result is null!");
        }

        TokenResponseResult.Status execStatus = result.execStatus;
        // Status 255 is tested before the OK comparison so that a lost reader surfaces as
        // TokenReaderConnectionException. Every other non-OK status is logged with errMsg and
        // becomes InternalErrorException.
        if (execStatus.getStatusCode() == StatusCodes.CODE_CONNECTION_LOST)
        {
            throw new TokenReaderConnectionException(execStatus.getReasonPhrase());
        }
        else if(TokenResponseResult.Status.BT_CMD_OK != execStatus)
        {
            Log.e(TAG, errMsg + ": " + execStatus.getReasonPhrase());
            throw new InternalErrorException(execStatus.getReasonPhrase());
        }
    }

    /**
     * Accepts handles 1 to 5 inclusive. Zero, negative values and the initial -1 used in openFile
     * all fail.
     */
    private void validateFileHandle(int hFile) throws InternalErrorException
    {
        if(hFile < 1 || hFile > 5)
        {
            throw new InternalErrorException("File's handle should be between 1 and 5");
        }
    }
}
