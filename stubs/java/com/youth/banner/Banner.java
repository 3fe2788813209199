/*
 * Stand-in for the banner view of com.youth.banner, which the app uses in an obfuscated build that no
 * registry serves. Written from its caller (MainActivity's chain a(list).a(delay).a(loader).a(listener).a()):
 * one page per item, drawn by the loader, the pages turning every delay ms; a click on the banner is
 * a click on the page showing (a test can call performClick()).
 */
package com.youth.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youth.banner.a.b;

import java.util.ArrayList;
import java.util.List;

public class Banner extends FrameLayout {
    private List<?> items = new ArrayList<Object>();
    private int delay = 3000;
    private BannerLoader loader;
    private b listener;
    private int current;

    /**
     * Pages change only when this timer fires, so there is no swiping, unlike com.youth.banner's
     * Banner, which shows its pages in a ViewPager that the user can also swipe.
     */
    private final Runnable turnPage = new Runnable() {
        @Override
        public void run() {
            showPage((current + 1) % getChildCount());
            postDelayed(this, delay);
        }
    };

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && current < getChildCount()) {
                    listener.a(current);
                }
            }
        });
    }

    /** The items, one page each. */
    public Banner a(List<?> items) {
        this.items = items;
        return this;
    }

    /** How long each page shows, in ms. */
    public Banner a(int delay) {
        this.delay = delay;
        return this;
    }

    /** What draws an item into its page. */
    public Banner a(BannerLoader loader) {
        this.loader = loader;
        return this;
    }

    /** Who hears page clicks. */
    public Banner a(b listener) {
        this.listener = listener;
        return this;
    }

    /** Starts: builds the pages from the items and shows the first. */
    public Banner a() {
        removeCallbacks(turnPage);
        removeAllViews();
        for (Object item : items) {
            ImageView page = new ImageView(getContext());
            page.setScaleType(ImageView.ScaleType.CENTER_CROP);
            loader.displayImage(getContext(), item, page);
            addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        if (getChildCount() > 0) {
            showPage(0);
        }
        if (getChildCount() > 1) {
            postDelayed(turnPage, delay);
        }
        return this;
    }

    private void showPage(int index) {
        current = index;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(i == index ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(turnPage);
        super.onDetachedFromWindow();
    }
}
