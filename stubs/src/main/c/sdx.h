/*
 * Stand-in for the device's native smart-card library "sdx": no such library can be had here,
 * so this one simulates a reader with one inserted card (see sdx.c).
 */
#ifndef SDX_H
#define SDX_H

#define SDX_VERSION 0x010000
#define SDX_RELEASE "1.0.0-standin"
#define SDX_TEXT "SDX stand-in: simulated reader with one inserted card"

#define SDX_OK 0
#define SDX_NO_CHANGE 1
#define SDX_ERR_NOT_OPEN (-1)
#define SDX_ERR_PARAM (-2)
#define SDX_ERR_BUFFER (-3)

/* Fills ids with the present cards' ids and returns their count (at most max). */
int sdx_enumerate(int *ids, int max);
int sdx_open(void);
/* Closes the card and frees every logical channel. */
int sdx_close(void);
/* Sends tx to the card; returns the answer's length in rx, or a negative return code. */
int sdx_apdu(const unsigned char *tx, int txlen, unsigned char *rx, int rxmax);
int sdx_wait_for_status_change(int zero_if_any);
const char *sdx_returncode_text(int rc);

#endif
