/*
 * Collects command arguments in call order and passes them to TokenCommand. TokenCommand places
 * them one after another after the header, with no separators or per-argument lengths, so each
 * argument's encoding here sets the payload format.
 */
package com.teltemex.android.token;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for construct cgbcToken commands.
 * 
 */
class TokenCommandBuilder {

    private List<byte[]> mData = new ArrayList<byte[]>();
    private CgConstants mType;

    private TokenCommandBuilder(CgConstants type) {
        mType = type;
    }

    static TokenCommandBuilder createCommand(CgConstants type) {
        return new TokenCommandBuilder(type);
    }

    /**
     * The array is stored as given, not copied, so later changes to it appear in a command built
     * afterwards.
     */
    TokenCommandBuilder addArgument(byte[] data) {
        mData.add(data);
        return this;
    }

    TokenCommandBuilder addArgument(byte data) {
        mData.add(new byte[] {
                data
        });
        return this;
    }

    TokenCommandBuilder addArgument(CgConstants data) {
        mData.add(new byte[] {
                data.getValue()
        });
        return this;
    }

    /**
     * Writes the low 16 bits high byte first, so 0x1234 becomes 0x12, 0x34. This is the opposite
     * order of the frame's length field.
     */
    TokenCommandBuilder add16bMsbLsbArgument(int data) {
        byte[] twoBytesMsbLsb = new byte[2];
        twoBytesMsbLsb[0] = (byte) (data >>> 8);
        twoBytesMsbLsb[1] = (byte) data;
        mData.add(twoBytesMsbLsb);
        return this;
    }

    /**
     * A null or empty string adds nothing, not even a terminator. Otherwise each char is cut to
     * its low byte and a 0 follows, so "ab" becomes 0x61 0x62 0x00.
     */
    public TokenCommandBuilder addArgument(String data) {
        byte[] byteArrayData;

        if ((null == data) || (data.isEmpty())) {
            return this;
        }

        int strlen = data.length();
        byteArrayData = new byte[strlen + 1];
        for (int i = 0; i < strlen; i++) {
            byteArrayData[i] = (byte) data.charAt(i);
        }
        byteArrayData[strlen] = 0;
        mData.add(byteArrayData);
        return this;
    }

    public TokenCommand build() {

        return TokenCommand.createCommand(mType.getValue(), mData);

    }
}
