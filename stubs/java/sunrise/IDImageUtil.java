package sunrise;

import android.graphics.Bitmap;

import stubs.card.StandInCard;

/**
 * Stands in for the SR reader library's WLT portrait decoder: any WLT block gives the plain
 * placeholder portrait.
 */
public class IDImageUtil {

    public static Bitmap dealIDImage(byte[] wlt) {
        return wlt == null ? null : StandInCard.portrait();
    }
}
