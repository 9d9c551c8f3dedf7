/*
 * Drives a smart card through the native SmartCardJni calls and handles ISO 7816 APDUs on top of
 * them. internalConnect and internalDisconnect open and close the native connection. Every command
 * then passes through internalTransmit, which hands it to SmartCardJni.apdu. transmit and
 * protocolTransmit add status-word checks and follow up on 0x6C and 0x61 replies. Logical channels
 * are opened with MANAGE CHANNEL followed by an AID SELECT. When the card answers the open with
 * 0x6881, a fallback flag is set instead; it later strips channel bits from each CLA and turns
 * closing into a local flag reset.
 */
package com.galrovio.openmobileapi.service.terminals;

import android.content.Context;
import android.util.Log;

import com.teltemex.android.SmartCardJni;

import java.io.IOException;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;

public class TeltemexPluginTerminal {

	// Tag for logging
    private static final String LOG_TAG = "cgCardTerminal";
    // used to identify connection state of the terminal
    private boolean _isConnected = false;
    // TODO is this needed with the teltemex lib?
    private boolean _isLogicalChannelJCOPOpened = false;

    /**
     * Return code SmartCardJni.open must give for internalConnect to succeed.
     */
    private static final int TELTEMEX_OK = 0;

    private String _name = "cg: teltemex Card";
	
	/**
	 * Fixed ATR returned by getAtr; it is not read from the card.
	 */
	static byte[] _atr = { 0x3B, (byte)0x88, 0x01, 0x63, 0x65, 0x72, 0x74,
			0x67, 0x61, 0x74, 0x65, (byte)0x9E }; // historical bytes: "teltemex"

    /**
     * Full reply, SW1/SW2 included, of the last successful SELECT from
     * internalOpenLogicalChannel(byte[]). It stays null until one succeeds.
     */
    private byte[] selectResponse;

    /**
     * The context is ignored, and no native call happens until internalConnect.
     */
    public TeltemexPluginTerminal(Context context) {
	}
	
    public String getName() {
        Log.d(LOG_TAG, "getName");
        return _name;
    }

    public byte[] getAtr() {

    	Log.d(LOG_TAG, "get ATR");
        return _atr;
    }

    /**
     * True when the native enumeration reports at least one card; errors from the native call
     * propagate.
     */
    public boolean isCardPresent() throws Exception {
        int[] cards = SmartCardJni.enumerateCards();
        if (cards.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * A nonzero return code from open is thrown with the code in the message, and _isConnected is
     * left unchanged.
     */
    public void internalConnect() throws Exception {
    	Log.d(LOG_TAG, "internalConnect");
        int rc = SmartCardJni.open();
        if ( rc != TELTEMEX_OK ) {
            throw new IllegalStateException("Card connect failed " + rc);
        }
        _isConnected = true;
    }
	
    public void internalDisconnect() throws Exception {
		
    	Log.d(LOG_TAG, "internalDisconnect");
    	SmartCardJni.close();
        _isConnected = false;
    }

	/**
	 * Copies the first length bytes into a new array; if length exceeds array.length, arraycopy
	 * throws.
	 */
	private static byte[] shrinkByteArray (byte[] array, int length) {
		byte shrinked[] = new byte[length];
		System.arraycopy(array, 0, shrinked, 0, length);
		return shrinked;
	}
	
	/**
	 * Sends one APDU and returns the reply trimmed to the length the native call reports. In
	 * fallback mode the caller's command array is changed in place. A length below 2 means no
	 * status word came back, so it is thrown.
	 */
	public byte[] internalTransmit(final byte[] command) throws Exception {
		
        if (_isLogicalChannelJCOPOpened) {
            // remove logical channel number from class-byte
            command[0] = (byte) (command[0] & 0xFC);
        }
		// TODO consider to use the size from jni
		byte[] output = new byte[512];
		int len = SmartCardJni.apdu(command, output);
		if (len < 2) {
			throw new IllegalStateException("internal error");
		}
		return shrinkByteArray(output, len);
	}

    public int internalOpenLogicalChannel() throws Exception {
        if (_isLogicalChannelJCOPOpened) {
            throw new MissingResourceException("No free channel available", "", "");
        }
        try {
            // MANAGE CHANNEL open
            byte[] manageChannel = new byte[5];
            // MANAGE CHANNEL open: CLA 0, INS 0x70, P1 and P2 0, and Le 1 asking for a one-byte
            // channel number.
            manageChannel[1] = 0x70;
            manageChannel[4] = 1;

            byte[] response = internalTransmit(manageChannel);
            int channelNr = 1;
            // A 3-byte reply is the channel byte plus SW1/SW2. 0x6A81 means no channel is free.
            // 0x6881 switches to fallback mode and keeps channelNr at 1.
            if (response != null && response.length >= 2) {
                if (response.length == 3) {
                    channelNr = response[0] & 0xff;
                } else if (response.length == 2 && response[0] == 0x6A && response[1] == -127) {
            		throw new MissingResourceException("No free channel available", "", "");
                } else if (response.length == 2 && response[0] == 0x68 && response[1] == -127) {
                    _isLogicalChannelJCOPOpened = true;
                } else {
            		throw new MissingResourceException("internal error", "", "");
            	}
            } else {
        		throw new MissingResourceException("internal error", "", "");
            }
            // Only 1 to 19 are accepted, the range the CLA encoding used here covers.
            if ((channelNr == 0) ||
                    (channelNr > 19)) {
        		throw new MissingResourceException("Invalid channel number returned", "", "");
            }
            return channelNr;
        } catch (MissingResourceException e) {
            throw e;
        } catch (Exception e) {
        	throw new MissingResourceException("internal error", "", "");
        }
    }

    public int internalOpenLogicalChannel(byte[] aid) throws Exception {
        if (aid == null) {
            throw new NullPointerException("AID must not be null");
        }
        int channelNr = internalOpenLogicalChannel();

        // Header of 5 bytes, then the AID, then one trailing Le byte left 0. Example: a 7-byte AID
        // gives 13 bytes, with the AID at indexes 5 to 11.
        byte[] select = new byte[aid.length + 6];
        if (!_isLogicalChannelJCOPOpened) {
            select[0] = (byte)channelNr; // CLA
        }
        // Channels 4 to 19 take CLA 0x40 plus the channel number minus 4. In fallback mode CLA
        // stays 0.
        if (channelNr > 3) {
            // Example: channel 5 gives 0x40 | 1 = 0x41.
            select[0] = (byte)(0x40 | (channelNr - 4));
        }
        select[1] = (byte)0xA4; // INSTRUCTION
        select[2] = 0x04; // P1
        select[4] = (byte)aid.length; // LEN
        System.arraycopy(aid, 0, select, 5, aid.length);

        try {
            // Accepts only SW 0x9000 on a reply of at least 2 bytes. The reply goes through
            // protocolTransmit, so 0x61 and 0x6C answers are followed up first.
            selectResponse = transmit(select, 2, 0x9000, 0xFFFF, "SELECT");
        } catch (Exception exp) {
            // The channel is released before the error is reported, so a failed SELECT does not
            // leave it open.
            internalCloseLogicalChannel(channelNr);
            throw new NoSuchElementException(exp.getMessage());
        }

        return channelNr;
    }

    public byte[] getSelectResponse() {
        return selectResponse;
    }

    public void internalCloseLogicalChannel(int channelNumber) throws Exception {
        // In fallback mode no channel was opened on the card, so only the flag is cleared.
        if (_isLogicalChannelJCOPOpened) {
            _isLogicalChannelJCOPOpened = false;
        } else if (channelNumber > 0) {
            byte cla = (byte)channelNumber;
            if (channelNumber > 3) {
                cla = (byte)(0x40 | (channelNumber - 4));
            }
            // MANAGE CHANNEL close: P1 0x80, P2 the channel number, and CLA encoded as on open;
            // for example, channel 2 gives 0x02 and channel 6 gives 0x42.
            byte[] manageChannelClose = new byte[] {
                    cla, 0x70, (byte)0x80, (byte)channelNumber
            };
            try {
                byte[] response = internalTransmit(manageChannelClose);
                if (response == null || response.length < 2) {
                    throw new IllegalStateException("Channel close failed");
                }
            } catch (Exception e) {
                throw new IllegalStateException("Channel close failed");
            }
        }
    }


	/**
	 * Example: swExpected 0x9000 with swMask 0xFFFF accepts only replies ending 90 00, while one
	 * ending 6A 82 throws "SELECT SW1/2 error: 6a82". A zero swMask or minRspLength skips that
	 * check.
	 */
	public byte[] transmit(byte[] cmd, int minRspLength, int swExpected,
							int swMask, String commandName) throws IOException {
		byte[] rsp = null;
		try {
			rsp = protocolTransmit(cmd);
		} catch (Exception e) {
			throw new IOException(createMessage(commandName, "transmit failed"));
		}
		if (minRspLength > 0) {
			if ((rsp == null) || (rsp.length < minRspLength)) {
				throw new IOException(createMessage(commandName, "response too small"));
			}
		}
		if (swMask != 0) {
			if ((rsp == null) || (rsp.length < 2)) {
				throw new IOException(createMessage(commandName, "SW1/2 not available"));
			}
			int sw1 = rsp[rsp.length - 2] & 0xff;
			int sw2 = rsp[rsp.length - 1] & 0xff;
			int sw = (sw1 << 8) | sw2;
			if ((sw & swMask) != (swExpected & swMask)) {
				throw new IOException(createMessage(commandName, sw));
			}
		}
		return rsp;
	}
	
	static String createMessage(String commandName, String message) {
		if (commandName == null) {
			return message;
		} else {
			return commandName + " " + message;
		}
	}
	
	static String createMessage(String commandName, int sw) {
		StringBuffer message = new StringBuffer();
		if (commandName != null) {
			message.append(commandName).append(" ");
		}
		message.append("SW1/2 error: ");
		// ORing with 0x10000 and dropping the first digit pads to four hex digits; for example,
		// 0x0090 becomes 10090, then 0090.
		message.append(Integer.toHexString(sw | 0x10000).substring(1));
		return message.toString();
	}

	/**
	 * Synchronized so a resend or GET RESPONSE sequence is not interleaved with another call on
	 * this object.
	 */
	protected synchronized byte[] protocolTransmit(byte[] cmd) throws Exception {
		byte[] rsp = internalTransmit(cmd);
		if (rsp.length < 2) {
			return rsp;
		}
		int sw1 = rsp[rsp.length - 2] & 0xff;
		if (sw1 == 0x6c) { // wrong Le field, resend command with Le set to value from SW2
			// Writes SW2 into the last byte of the caller's command as the new Le, then sends once
			// more.
			cmd[cmd.length - 1] = rsp[rsp.length - 1];
			rsp = internalTransmit(cmd);
		} else if (sw1 == 0x61) { // more response data
			// GET RESPONSE reuses the original CLA so it reaches the same channel, and each round
			// asks for the SW2 count of the previous reply.
			byte[] getResponse = new byte[] {
				cmd[0], (byte)0xC0, 0, 0, 0
			};
			byte[] response = new byte[rsp.length - 2];
			System.arraycopy(rsp, 0, response, 0, rsp.length - 2);
			while (true) {
				getResponse[4] = rsp[rsp.length - 1];
				rsp = internalTransmit(getResponse);
				// Data from intermediate 0x61 replies is kept without the SW. The final reply is
				// appended whole, so its status word ends the result.
				if ((rsp.length >= 2) && (rsp[rsp.length - 2] == 0x61)) {
					response = appendResponse(response, rsp, rsp.length - 2);
				} else {
					response = appendResponse(response, rsp, rsp.length);
					break;
				}
			}
			rsp = response;
		}
		return rsp;
	}
	
	/**
	 * Returns a new array holding previousResponse followed by the first len bytes of rsp.
	 */
	static byte[] appendResponse(byte[] previousResponse, byte[] rsp, int len) {
		byte[] response = new byte[previousResponse.length + len];
		System.arraycopy(previousResponse, 0, response, 0, previousResponse.length);
		System.arraycopy(rsp, 0, response, previousResponse.length, len);
		return response;
	}

}
