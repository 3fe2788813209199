/*
 * Fills each banner page's ImageView with one fixed drawable and uses the item's title as its
 * content description. The banner calls displayImage with that page's item, which must be a
 * HotSaleResponse or the cast throws.
 */
package com.ct.xb.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ct.xb.common.http.response.HotSaleResponse;
import com.ct.xiaobai.R;
import com.youth.banner.BannerLoader;

/**
 * Draws a hot-sale item into its banner page: a placeholder picture, titled with the item's title.
 */
public class HotSaleBannerLoader extends BannerLoader {

    @Override
    public void displayImage(Context context, Object item, ImageView imageView) {
        imageView.setImageResource(R.drawable.ic_banner);
        imageView.setContentDescription(((HotSaleResponse) item).getTitle());
    }
}
