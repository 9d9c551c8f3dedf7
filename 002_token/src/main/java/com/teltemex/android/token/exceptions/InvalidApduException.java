/*
 * Signals that an APDU stream holds no valid command; it is a SecureElementException and can also
 * carry the offending bytes. The apdu field is set only by the (String, byte[]) constructor and is
 * read back through getParameter, and every other constructor leaves it null.
 */
package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

/**
 * A {@link SecureElementException} which gets thrown if the APDU data stream does not contain a
 * valid APDU command.
 */
public class InvalidApduException extends SecureElementException {

    private static final long serialVersionUID = -6554968684994872940L;
    private byte[] apdu = null;

    public InvalidApduException() {
        super();
    }

    public InvalidApduException(String detailMessage) {
        super(detailMessage);
    }

    public InvalidApduException(String detailMessage, ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public InvalidApduException(Throwable throwable) {
        super(throwable);
    }

    public InvalidApduException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public InvalidApduException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }

    /**
     * Stores the caller's array reference itself, so later changes the caller makes to that array
     * show through getParameter; this constructor attaches no reader.
     */
    public InvalidApduException(String detailMessage, byte[] apdu) {
        super(detailMessage);
        this.apdu = apdu;
    }

    /**
     * Returns null unless the exception was built with the byte array constructor.
     */
    public byte[] getParameter() {
        return apdu;
    }
}
