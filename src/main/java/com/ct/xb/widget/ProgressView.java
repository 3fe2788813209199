/*
 * A ProgressBar that passes the platform horizontal style attribute as its default style, so it
 * draws as a bar, not a spinner, wherever a layout declares it.
 */
package com.ct.xb.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 网页加载进度条: a horizontal, determinate progress bar (0-100).
 */
public class ProgressView extends ProgressBar {

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
