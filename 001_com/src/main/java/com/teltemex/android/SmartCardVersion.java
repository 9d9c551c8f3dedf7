/*
 * Plain holder for a version number plus release and text strings.
 */
package com.teltemex.android;

public class SmartCardVersion {
    public int Version;
    public String Release;
    public String Text;
}
