package com.sam.sdticreader;

import android.graphics.Bitmap;

import stubs.card.StandInCard;

/**
 * Stands in for the SAM reader library's native WLT portrait decoder: any WLT block gives the
 * plain placeholder portrait.
 */
public class WltDec {

    public static Bitmap a(byte[] wlt) {
        return wlt == null ? null : StandInCard.portrait();
    }
}
