/*
 * Signals that requested data is not available. As a SecureElementException subtype, it is also
 * caught by handlers for SecureElementException or TokenReaderException. Each constructor only
 * forwards its arguments to the matching parent constructor.
 */
package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link SecureElementException} which gets thrown if requested data
 * is not available.
 */
public class DataNotAvailableException extends SecureElementException {

    private static final long serialVersionUID = 798716018187696148L;

    public DataNotAvailableException() {
        super();
    }

    public DataNotAvailableException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The reader passed here is what getReader later returns; the constructors without a reader
     * leave it null.
     */
    public DataNotAvailableException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public DataNotAvailableException(Throwable throwable) {
        super(throwable);
    }

    public DataNotAvailableException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public DataNotAvailableException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }
}
