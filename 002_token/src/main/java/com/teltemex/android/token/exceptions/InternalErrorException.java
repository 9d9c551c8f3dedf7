/*
 * Signals an internal error as a direct TokenReaderException subtype, outside the
 * SecureElementException branch. Its constructors pass message, cause and reader straight to the
 * parent without adding state.
 */
package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link TokenReaderException} which signals an internal error.
 */
public class InternalErrorException extends TokenReaderException {
    private static final long serialVersionUID = -5823718612123044521L;

    public InternalErrorException() {
        super();
    }

    public InternalErrorException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Only the constructors that take an ITokenReader make getReader return a non-null value.
     */
    public InternalErrorException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public InternalErrorException(Throwable throwable) {
        super(throwable);
    }

    public InternalErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InternalErrorException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }
}
