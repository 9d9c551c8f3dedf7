package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * Generic base class for token reader exceptions.
 * <p/>
 * The {@link #getReader()} method can be used to inspect the {@link com.teltemex.android.token.ITokenReader}
 * causing the exception. It is <code>null</code> if not available.
 */
public class TokenReaderException extends Exception {
    /**
     * Fixed serialization identifier shared by no subclass; changing it breaks reading stored
     * instances.
     */
    private static final long serialVersionUID = 2496779715956339439L;
    
    /**
     * Null unless a constructor taking a reader was used.
     */
    private ITokenReader tokenReader = null;

    public TokenReaderException() {
        super();
    }

    public TokenReaderException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Not public, so code outside this package attaches a reader only through the three-argument
     * constructor or a subclass.
     */
    TokenReaderException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage);
        this.tokenReader = tokenReader;
    }

    public TokenReaderException(Throwable throwable) {
        super(throwable);
    }

    public TokenReaderException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public TokenReaderException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable);
        this.tokenReader = tokenReader;
    }

    public ITokenReader getReader() {
        return tokenReader;
    }
}
