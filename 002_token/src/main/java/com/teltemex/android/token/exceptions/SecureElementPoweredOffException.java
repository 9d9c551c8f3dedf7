/*
 * Signals that the secure element is powered off, as a SecureElementException subtype alongside
 * the not-accessible and removed variants. Each constructor just forwards its message, cause and
 * reader upward, so the only data carried is what TokenReaderException stores.
 */
package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link SecureElementException} which gets thrown if the secure element communication
 * fails because the secure element is powered off.
 */
public class SecureElementPoweredOffException extends SecureElementException {

    private static final long serialVersionUID = -7321477324710928375L;

    public SecureElementPoweredOffException() {
        super();
    }

    public SecureElementPoweredOffException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Supplying the reader makes it available through getReader; the constructors without one
     * leave it null.
     */
    public SecureElementPoweredOffException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public SecureElementPoweredOffException(Throwable throwable) {
        super(throwable);
    }

    public SecureElementPoweredOffException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SecureElementPoweredOffException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }

}
