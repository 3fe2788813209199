/*
 * Drives a loading area whose three views are found by initLoadingViews. That method must run
 * first: every other method uses those views and would throw NullPointerException before it.
 * setLoadingVisible and showLoadingMessage both set the spinner and the text before the area's
 * visibility, so hiding with either still leaves the area ready for its next show. hideLoading
 * changes only the visibility and keeps whatever spinner and text were last set.
 */
package com.ct.xb.base.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ct.xiaobai.R;

/**
 * A screen with an inline loading area (layout view_loading): a spinner with "loading" while data
 * loads, or a message in its place (no data, or the load failed).
 */
public abstract class AppLoadingActivity extends AppActivity {
    private View loadingView;
    private ProgressBar loadingProgress;
    private TextView loadingText;

    /** Finds the loading area; call after setContentView. */
    public void initLoadingViews() {
        loadingView = findView(R.id.loading_view);
        loadingProgress = findView(R.id.loading_pb);
        loadingText = findView(R.id.loading_tv);
    }

    /** Shows or hides the area with the spinner and the loading text. */
    public void setLoadingVisible(boolean visible) {
        loadingProgress.setVisibility(View.VISIBLE);
        loadingText.setText(R.string.data_loging);
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the area with a message and no spinner (e.g. "no data"). */
    public void showLoadingMessage(String message, boolean visible) {
        loadingProgress.setVisibility(View.GONE);
        loadingText.setText(message);
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideLoading() {
        loadingView.setVisibility(View.GONE);
    }

    /** Shows why loading failed in the area. */
    public void showLoadFailed(String message) {
        showLoadingMessage(message, true);
    }
}
