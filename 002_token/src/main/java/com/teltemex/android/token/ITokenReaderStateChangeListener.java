/*
 * Each method receives the reader whose link went up or down.
 */
package com.teltemex.android.token;

public interface ITokenReaderStateChangeListener {
    public void onConnected(ITokenReader reader);

    public void onDisconnected(ITokenReader reader);
}
