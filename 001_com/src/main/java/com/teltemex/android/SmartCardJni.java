package com.teltemex.android;

/**
 * Static native bridge to the SDX libraries; every call goes through the loaded native code.
 */
public class SmartCardJni {

    static {
        // If either library cannot load, UnsatisfiedLinkError is thrown when this class first
        // initializes.
        System.loadLibrary("sdx");
        System.loadLibrary("sdx_jni");
    }

    // Returns currently loaded SDX libraries version numbers
    public static native SmartCardVersion getLibraryVersion();

    // Returns a text for a given returncode value.
    public static native String getReturncodeText(int returnCode);

    // Returns an int array describing the existing cards.
    public static native int[] enumerateCards();

    // Opens a connection to the card.
    // Returns 0 upon success.
    public static native int open();

    // Closes an open card connection.
    public static native int close();

    // Waits for a card status change for open cards.
    public static native int waitForStatusChange(int zeroIfAnyStatusChangeReturns);

    // Sends a single APDU command and receives an answer.
    // Returns the received answer-length upon success.
    public static native int apdu(byte[] pcbTx, byte[] pcbRx);
}
