package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link TokenReaderException} which gets thrown if the
 * connection to the Token Reader device is lost.
 */
public class TokenReaderConnectionException extends TokenReaderException {

    private static final long serialVersionUID = 2050045659613166933L;

    /**
     * No constructor takes both a cause and a reader, so a wrapped failure always reports a null
     * reader.
     */
    public TokenReaderConnectionException() {
        super();
    }

    public TokenReaderConnectionException(String detailMessage) {
        super(detailMessage);
    }

    public TokenReaderConnectionException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public TokenReaderConnectionException(Throwable throwable) {
        super(throwable);
    }
}
