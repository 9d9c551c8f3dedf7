/*
 * Holds one file entry's size, timestamp, attribute byte and name as values fixed at construction,
 * and answers flag queries by masking the attribute byte. Every is-method routes its own bit
 * through checkAttribute, so a byte with several bits set reports true for each of them.
 */
package com.teltemex.android.token;

public class BcFileInfo {

    private final int mSize;
    private final byte mAttributes;
    private final long mTimestamp;
    private final String mName;

    /**
     * Each flag is a single distinct bit, so flags combine in one byte; 0x03, for example, reads
     * as both read-only and hidden.
     */
    private final byte ATTR_READONLY = 0x01;
    private final byte ATTR_HIDDEN = 0x02;
    private final byte ATTR_SYSTEM = 0x04;
    private final byte ATTR_DRIVER_NAME = 0x08;
    private final byte ATTR_LONG_NAME = 0x10;
    private final byte ATTR_DIR_NAME = 0x20;
    private final byte ATTR_ARCHIVE = 0x40;

    public BcFileInfo(int iSize, long lTimeStamp, byte iAttribute, String sName) {
        super();
        mSize = iSize;
        mAttributes = iAttribute;
        mTimestamp = lTimeStamp;
        mName = sName;
    }

    public int getSize() {
        return mSize;
    }

    public byte getAttributes() {
        return mAttributes;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getName() {
        return mName;
    }

    public boolean isReadOnly() {
        return checkAttribute(ATTR_READONLY);
    }

    public boolean isHidden() {
        return checkAttribute(ATTR_HIDDEN);
    }

    public boolean isSystem() {
        return checkAttribute(ATTR_SYSTEM);
    }

    public boolean isDriverName() {
        return checkAttribute(ATTR_DRIVER_NAME);
    }

    public boolean isLongName() {
        return checkAttribute(ATTR_LONG_NAME);
    }

    public boolean isDirectoryName() {
        return checkAttribute(ATTR_DIR_NAME);
    }

    public boolean isArchive() {
        return checkAttribute(ATTR_ARCHIVE);
    }

    private boolean checkAttribute(byte attr) {
        // A nonzero AND result means the bit is set: with mAttributes 0x21, the mask 0x20 gives
        // true and 0x10 gives false.
        return (mAttributes & attr) != 0;
    }

    @Override
    public String toString() {
        return getName() + " (" + getSize() + " bytes)";
    }
}
