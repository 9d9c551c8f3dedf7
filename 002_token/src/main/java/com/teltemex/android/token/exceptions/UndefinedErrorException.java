/*
 * Signals that an operation on the token reader failed without a more specific type, as a direct
 * TokenReaderException subtype. The constructors mirror the parent's six overloads and forward
 * their arguments unchanged.
 */
package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link TokenReaderException} which gets thrown if the operation
 * on the Token Reader device is unsuccessful.
 */
public class UndefinedErrorException extends TokenReaderException {

    private static final long serialVersionUID = 1L;

    public UndefinedErrorException() {
        super();
    }

    public UndefinedErrorException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Only the overloads that take a reader give getReader a non-null result.
     */
    public UndefinedErrorException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public UndefinedErrorException(Throwable throwable) {
        super(throwable);
    }

    public UndefinedErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public UndefinedErrorException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }
}
