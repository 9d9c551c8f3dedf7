/*
 * Signals that the secure element was removed, as a further SecureElementException subtype. Its
 * constructors forward message, cause and reader to the parent unchanged and keep no state of
 * their own.
 */
package com.teltemex.android.token.exceptions;

import com.teltemex.android.token.ITokenReader;

public class SecureElementRemovedException extends SecureElementException {

    private static final long serialVersionUID = -7908612882350426257L;

    public SecureElementRemovedException() {
        super();
    }

    public SecureElementRemovedException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * TokenReaderException keeps the reader passed here and returns it from getReader.
     */
    public SecureElementRemovedException(String detailMessage,  ITokenReader tokenReader) {
        super(detailMessage, tokenReader);
    }

    public SecureElementRemovedException(Throwable throwable) {
        super(throwable);
    }

    public SecureElementRemovedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SecureElementRemovedException(String detailMessage, Throwable throwable, ITokenReader tokenReader) {
        super(detailMessage, throwable, tokenReader);
    }

}
