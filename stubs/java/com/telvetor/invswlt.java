package com.telvetor;

import stubs.card.StandInCard;

/**
 * Stands in for the INVS reader's native WLT portrait decoder: any WLT block gives the plain
 * placeholder portrait, a 38862-byte 102x126 24-bit BMP.
 */
public class invswlt {

    public static byte[] Wlt2Bmp(byte[] wlt) {
        return wlt == null ? null : StandInCard.portraitBmp();
    }
}
