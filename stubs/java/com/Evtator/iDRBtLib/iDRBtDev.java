package com.Evtator.iDRBtLib;

import stubs.card.StandInCard;

/**
 * Stands in for the iDR reader library's native WLT portrait decoder: any WLT block gives the
 * plain placeholder portrait (a BMP at the start of out).
 */
public class iDRBtDev {

    /** Returns 0 with the image in out, or -1 when there is no block or out is too small. */
    public static int dewlt(byte[] wlt, byte[] out) {
        return StandInCard.portraitInto(wlt, out);
    }
}
