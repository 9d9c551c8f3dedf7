/*
 * Stand-in for the device's native smart-card library "sdx" (libsdx.so): one inserted card with
 * logical channels 1 to 3 and one applet, answering as an ISO 7816-4 card does.
 */
#include <string.h>
#include "sdx.h"

#define CARD_ID 1
#define CHANNELS 4

static const unsigned char APPLET_AID[] = { 0xF0, 0x53, 0x44, 0x58, 0x30, 0x31 };
/* FCI of the applet: its AID and a proprietary template. */
static const unsigned char APPLET_FCI[] = {
    0x6F, 0x10, 0x84, 0x06, 0xF0, 0x53, 0x44, 0x58, 0x30, 0x31,
    0xA5, 0x06, 0x9F, 0x65, 0x01, 0xFF, 0x88, 0x01, 0x02, 0x00
};

static int card_open;
static int channel_open[CHANNELS];
static int applet_selected[CHANNELS];
/* Response data waiting for GET RESPONSE, and the channel it belongs to. */
static const unsigned char *pending;
static int pending_len;
static int pending_channel = -1;

static void reset_channels(void)
{
    memset(channel_open, 0, sizeof(channel_open));
    memset(applet_selected, 0, sizeof(applet_selected));
    channel_open[0] = 1;
    pending_channel = -1;
}

int sdx_enumerate(int *ids, int max)
{
    if (max < 1)
        return 0;
    ids[0] = CARD_ID;
    return 1;
}

int sdx_open(void)
{
    if (!card_open)
        reset_channels();
    card_open = 1;
    return SDX_OK;
}

int sdx_close(void)
{
    reset_channels();
    card_open = 0;
    return SDX_OK;
}

int sdx_wait_for_status_change(int zero_if_any)
{
    (void) zero_if_any;
    return SDX_NO_CHANGE;
}

const char *sdx_returncode_text(int rc)
{
    switch (rc) {
    case SDX_OK: return "OK";
    case SDX_NO_CHANGE: return "No card status change";
    case SDX_ERR_NOT_OPEN: return "Card not open";
    case SDX_ERR_PARAM: return "Invalid parameter";
    case SDX_ERR_BUFFER: return "Receive buffer too small";
    default: return "Unknown return code";
    }
}

static int answer(unsigned char *rx, const unsigned char *data, int len, int sw1, int sw2)
{
    if (len > 0)
        memcpy(rx, data, len);
    rx[len] = (unsigned char) sw1;
    rx[len + 1] = (unsigned char) sw2;
    return len + 2;
}

static int manage_channel(const unsigned char *tx, int txlen, unsigned char *rx)
{
    if (tx[2] == 0x00) {
        for (int ch = 1; ch < CHANNELS; ch++) {
            if (!channel_open[ch]) {
                unsigned char nr = (unsigned char) ch;
                channel_open[ch] = 1;
                applet_selected[ch] = 0;
                return answer(rx, &nr, 1, 0x90, 0x00);
            }
        }
        return answer(rx, NULL, 0, 0x6A, 0x81);
    }
    if (tx[2] == 0x80 && tx[3] > 0 && tx[3] < CHANNELS && channel_open[tx[3]]) {
        channel_open[tx[3]] = 0;
        applet_selected[tx[3]] = 0;
        if (pending_channel == tx[3])
            pending_channel = -1;
        return answer(rx, NULL, 0, 0x90, 0x00);
    }
    return answer(rx, NULL, 0, 0x6A, 0x86);
}

static int get_response(int ch, const unsigned char *tx, int txlen, unsigned char *rx)
{
    if (pending_channel != ch)
        return answer(rx, NULL, 0, 0x69, 0x85);
    int le = txlen > 4 ? tx[4] : 0;
    if (le == 0)
        le = 256;
    if (le > pending_len)
        return answer(rx, NULL, 0, 0x6C, pending_len);
    const unsigned char *data = pending;
    pending += le;
    pending_len -= le;
    if (pending_len > 0)
        return answer(rx, data, le, 0x61, pending_len);
    pending_channel = -1;
    return answer(rx, data, le, 0x90, 0x00);
}

int sdx_apdu(const unsigned char *tx, int txlen, unsigned char *rx, int rxmax)
{
    if (!card_open)
        return SDX_ERR_NOT_OPEN;
    if (tx == NULL || rx == NULL || txlen < 0)
        return SDX_ERR_PARAM;
    /* The largest answer is a command's data field (at most 255 bytes) with its status word. */
    if (rxmax < 257)
        return SDX_ERR_BUFFER;
    if (txlen < 4)
        return answer(rx, NULL, 0, 0x67, 0x00);

    int ch = (tx[0] & 0x40) ? 4 + (tx[0] & 0x0F) : tx[0] & 0x03;
    if (ch >= CHANNELS || !channel_open[ch])
        return answer(rx, NULL, 0, 0x68, 0x81);
    /* Lc and the data field, where the command has them. */
    int lc = txlen > 5 ? tx[4] : 0;
    if (txlen > 5 && 5 + lc > txlen)
        return answer(rx, NULL, 0, 0x67, 0x00);
    const unsigned char *data = tx + 5;

    switch (tx[1]) {
    case 0x70:
        return manage_channel(tx, txlen, rx);
    case 0xC0:
        return get_response(ch, tx, txlen, rx);
    case 0xA4:
        if (tx[2] != 0x04)
            break;
        pending_channel = -1;
        if (lc == sizeof(APPLET_AID) && memcmp(data, APPLET_AID, lc) == 0) {
            applet_selected[ch] = 1;
            pending = APPLET_FCI;
            pending_len = sizeof(APPLET_FCI);
            pending_channel = ch;
            return answer(rx, NULL, 0, 0x61, pending_len);
        }
        applet_selected[ch] = 0;
        return answer(rx, NULL, 0, 0x6A, 0x82);
    }
    if (!applet_selected[ch])
        return answer(rx, NULL, 0, 0x69, 0x86);
    /* The applet gives the command's data field back. */
    return answer(rx, data, lc, 0x90, 0x00);
}
