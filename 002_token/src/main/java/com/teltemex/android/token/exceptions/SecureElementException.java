package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link TokenReaderException} which gets thrown if the secure element communication
 * fails in general (not easily subdivided into more detailed errors).
 */
public class SecureElementException extends TokenReaderException {
    /**
     * Base of the secure element exceptions, so one catch of this type covers all of them.
     */
    private static final long serialVersionUID = 4160753774482206460L;

    public SecureElementException() {
        super();
    }

    public SecureElementException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Only constructors taking a reader make getReader return non-null.
     */
    public SecureElementException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public SecureElementException(Throwable throwable) {
        super(throwable);
    }

    public SecureElementException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SecureElementException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }
}
