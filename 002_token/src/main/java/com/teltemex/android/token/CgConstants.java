/*
 * Declares one method that gives each implementing constant its byte value.
 */
package com.teltemex.android.token;

interface CgConstants {
    byte getValue();
}
