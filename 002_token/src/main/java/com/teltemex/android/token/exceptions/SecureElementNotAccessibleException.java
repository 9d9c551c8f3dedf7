/*
 * Signals that the secure element could not be accessed. As a SecureElementException subtype,
 * catch blocks for SecureElementException or TokenReaderException also receive it. The
 * constructors add no state; they forward message, cause and reader to the parent.
 */
package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link SecureElementException} which gets thrown if the secure element communication
 * fails because the secure element cannot be accessed.
 */
public class SecureElementNotAccessibleException extends SecureElementException {

    private static final long serialVersionUID = -5093799931622850707L;

    public SecureElementNotAccessibleException() {
        super();
    }

    public SecureElementNotAccessibleException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Passing the reader lets handlers find the failing device through getReader; the other
     * overloads leave it null.
     */
    public SecureElementNotAccessibleException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public SecureElementNotAccessibleException(Throwable throwable) {
        super(throwable);
    }

    public SecureElementNotAccessibleException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SecureElementNotAccessibleException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }

}
