/*
 * Callback a link uses to report connect (true) or disconnect (false).
 */
package com.teltemex.android.token;

public interface IStatusChangeNotification {
    void connectionStateChanged(boolean connectionState);
}
