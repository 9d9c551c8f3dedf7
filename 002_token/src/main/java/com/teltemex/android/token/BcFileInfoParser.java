/*
 * Splits a raw byte record into four NUL-terminated UTF-8 fields, read in the order size,
 * timestamp, attribute and name, and builds a BcFileInfo from them. Each parser instance keeps a
 * cursor that every getNextPart call moves past one field and its terminator, so the fields must
 * be read in sequence.
 */
package com.teltemex.android.token;

import java.nio.charset.Charset;
import java.text.ParseException;

public class BcFileInfoParser {
    private int mCurrentIndex = 0;
    private final byte[] mData;

    private BcFileInfoParser(byte[] rawData) {
        mData = rawData;
    }

    /**
     * Returns null when any field is empty, because that ParseException is caught here. Truncated
     * data or unparsable numbers, such as an attribute outside -128..127, escape as unchecked
     * exceptions.
     */
    static BcFileInfo parseRawFileInfo(byte[] rawData){
        BcFileInfoParser parser = new BcFileInfoParser(rawData);
        BcFileInfo retval = null;
        try {
            String size = parser.getNextPart();
            String timestamp = parser.getNextPart();
            String attrs = parser.getNextPart();
            String fileName = parser.getNextPart();
            if (null == fileName)
                return null;
            retval = new BcFileInfo(Integer.parseInt(size),
                    Long.parseLong(timestamp), Byte.parseByte(attrs),
                    fileName);
        } catch (ParseException ex) {

        }
        return retval;
    }

    private String getNextPart() throws ParseException {
        int position = mCurrentIndex;
        int count = 0;
        String retval = null;
        while (true) {
            if(position >= mData.length)
                throw new IndexOutOfBoundsException("Unexpected end of input data");
            // The loop counts bytes until a zero. For example, bytes '1','2',0 at the cursor yield
            // "12", and the cursor then sits just after the zero.
            if (mData[position] == 0) {
                // found end of section
                if (count == 0) {
                    throw new ParseException("Expected ASCII char but found NULL!", position);
                }
                retval = new String(mData, mCurrentIndex, count, Charset.forName("UTF-8"));
                break;
            }
            ++position;
            ++count;
        }
        // eat up ending null byte
        mCurrentIndex = position + 1;
        return retval;
    }
}
