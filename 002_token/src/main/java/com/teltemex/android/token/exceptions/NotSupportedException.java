/*
 * Signals that an operation is not supported, as a direct TokenReaderException subtype. Its
 * constructors forward message, cause and optional reader to the parent and add no state of their
 * own.
 */
package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link TokenReaderException} which signals that an operation is not supported.
 */
public class NotSupportedException extends TokenReaderException {
    private static final long serialVersionUID = -2793424824671922602L;

    public NotSupportedException() {
        super();
    }

    public NotSupportedException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * The reader given here becomes the value of getReader; without it, getReader returns null.
     */
    public NotSupportedException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public NotSupportedException(Throwable throwable) {
        super(throwable);
    }

    public NotSupportedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public NotSupportedException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }
}
