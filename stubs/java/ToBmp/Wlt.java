package ToBmp;

import stubs.card.StandInCard;

/**
 * Stands in for the SS628 reader's native WLT portrait decoder: any WLT block gives the plain
 * placeholder portrait, a 102x126 24-bit BMP, in bmpOut.
 */
public class Wlt {

    /** Returns 0 with the image in bmpOut, or -1 when there is no block or bmpOut is too small. */
    public int GetBmpByBuff(byte[] wlt, String sid, String licPath, byte[] bmpOut) {
        return StandInCard.portraitInto(wlt, bmpOut);
    }
}
