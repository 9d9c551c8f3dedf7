package com.teltemex.android.token;

/**
 * Values of execStatus.getStatusCode(). Most CgTokenReader calls treat only CODE_CMD_OK as success
 * and CODE_CONNECTION_LOST as a link failure.
 */
public class StatusCodes {
    /* Command executed without errors. */
    public final static int CODE_CMD_OK = 0x00;
    /* The command is not supported. */
    public final static int CODE_CMD_NOT_SUPPORTED = 0x01;
    /* A supported command caused an smart card error. */
    public final static int CODE_CARD_ERROR = 0x02;
    /* The command requires the smart card is powered on. */
    public final static int CODE_CARD_POWERED_OFF = 0x03;
    /* Indicates a transport protocol error. */
    public final static int CODE_TRANSPORT_PROTOCOL_ERROR = 0x04;
    /* Indicates a Battery Level error. */
    public final static int CODE_BATTERY_LEVEL_ERROR = 0x05;
    /* Indicates a set time error. */
    public final static int CODE_SET_TIME_ERROR = 0x06;
    /* Indicates a Serial Number error. */
    public final static int CODE_GET_SERIAL_ERROR = 0x07;
    /* Indicates a incorrect APDU sent to the board. */
    public final static int CODE_INVALID_APDU_ERROR = 0x08;
    /* Indicates a incorrect message. */
    public final static int CODE_INVALID_MESSAGE_ERROR = 0x09;

    /**
     * 10 is 0x0A. The token's session key hash differs from the local one, so synchronizeSkByQR
     * asks for a QR code.
     */
    public final static int CODE_INVALID_SK_HASH_ERROR = 10;
    /* Indicates a file system error. */
    public final static int CODE_FS_ERROR = 0x0B;
    /* Indicates an environment error. */
    public final static int CODE_ENV_ERROR = 0x0C;
    public final static int CODE_GET_HV_ERROR = 0x0D;
    
    public final static int CODE_ENC_DEC_ERROR = 0xFC;
    /* An internal error occurred */
    public final static int CODE_INTERNAL_ERROR = 0xFD;
    /* Board is not responding */
    public final static int CODE_NOT_RESPOND = 0xFE;
    /* Board connection is lost */
    public final static int CODE_CONNECTION_LOST = 0xFF;

}
