package com.teltemex.android.token;

import com.teltemex.android.token.exceptions.DataNotAvailableException;
import com.teltemex.android.token.exceptions.InternalErrorException;
import com.teltemex.android.token.exceptions.TokenReaderConnectionException;

import java.util.List;

/**
 * File access on the token's storage. The int returned by openFile is the descriptor that
 * writeFile, readFile and closeFile take.
 */
public interface ITokenFs {

    /**
     * Flag bits OR-ed into the byte passed to openFile: READ|WRITE gives 0x03. OPEN_EXISTING is 0,
     * so it adds no bit and is what remains when no create or open-always bit is set.
     */
    public static enum FileMode implements CgConstants {
        READ(0x01), /* Specifies read access to the object. Data can be read from the file. */
        WRITE(0x02), /*
                      * Specifies write access to the object. Data can be written to the file.
                      * Combine with <b>READ</b> for read-write access.
                      */
        CREATE_NEW(0x04), /*
                           * Creates a new file. The function fails if the specified file already
                           * exists.
                           */
        CREATE_ALWAYS(0x08), /*
                              * Creates a new file, always. If the specified file exists and is
                              * writable, the function overwrites the file.
                              */
        OPEN_EXISTING(0x00), /*
                              * Opens the file. The function fails if the file is not existing.
                              */
        OPEN_ALWAYS(0x10); /*
                            * Opens the file, if it is existing. If the file does not exist, a new
                            * file is created.
                            */
        private final byte mValue;

        /**
         * Narrowed to a byte; every value fits between 0x00 and 0x10.
         */
        FileMode(int val) {
            mValue = (byte) val;
        }

        @Override
        public byte getValue() {
            return mValue;
        }

    }

    /**
     * Storage choice for mountFilesystem; values 0 to 2 fit in the byte getValue returns.
     */
    public static enum FsType implements CgConstants {
        FLASH_INT(0),
        FLASH_EXT(1),
        SD_CARD(2);
        private final byte mValue;

        FsType(int val) {
            mValue = (byte) val;
        }

        @Override
        public byte getValue() {
            return mValue;
        }
    }

    public void mountFilesystem(FsType fsType) throws TokenReaderConnectionException,
            InternalErrorException;

    public List<BcFileInfo> getListFiles(String name) throws TokenReaderConnectionException,
            InternalErrorException, DataNotAvailableException;

    public int openFile(String name, byte flags) throws TokenReaderConnectionException,
            InternalErrorException;

    public void closeFile(int fileDescriptor) throws TokenReaderConnectionException,
            InternalErrorException;

    public int writeFile(int fileDescriptor, byte[] data) throws TokenReaderConnectionException,
            InternalErrorException;

    public byte[] readFile(int fileDescriptor, int maxSize) throws TokenReaderConnectionException,
    InternalErrorException;

    public void removeFile(String name) throws TokenReaderConnectionException,
    InternalErrorException;
}
