/*
 * Stand-in for the image-loader type that com.youth.banner's Banner takes (obfuscated in the app's
 * build; the name here is the stand-in's own). The app's loader subclasses it.
 */
package com.youth.banner;

import android.content.Context;
import android.widget.ImageView;

public abstract class BannerLoader {

    /** Shows one banner item in its page. */
    public abstract void displayImage(Context context, Object item, ImageView imageView);
}
