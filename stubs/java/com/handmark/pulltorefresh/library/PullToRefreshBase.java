/*
 * Stand-in for the pull-to-refresh list of com.handmark.pulltorefresh.library, which the app uses in
 * an obfuscated build that no registry serves (g() / h() / l()). Written from its callers
 * (NoticeActivity, XiaoBaiOrderActivity, OrderInquiryActivity): it hosts the real list and shows a
 * loading row at the pulled end while a refresh runs. There is no drag gesture here: pull(boolean)
 * plays a user's pull from the start (top) or the end (bottom).
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which ends of the list may be pulled. */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allows(Mode end) {
            return this == BOTH || this == end;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The loading rows that getLoadingLayoutProxy picked. */
    public static class LoadingLayoutProxy {
        private final TextView[] labels;

        LoadingLayoutProxy(TextView... labels) {
            this.labels = labels;
        }

        /**
         * Sets the single text each row shows while a refresh runs; in the library the pull label
         * shows only while dragging, and a separate label shows during the refresh.
         */
        public void setPullLabel(CharSequence label) {
            for (TextView view : labels) {
                view.setText(label);
            }
        }
    }

    private final T refreshableView;
    private final TextView startLabel;
    private final TextView endLabel;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    /** PULL_FROM_START or PULL_FROM_END while a refresh runs, else null. */
    private Mode refreshingEnd;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        startLabel = newLabel(context, "下拉刷新");
        endLabel = newLabel(context, "上拉加载更多");
        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(wrap(endLabel));
        addStartRow(wrap(startLabel));
    }

    /** The list this view hosts (made without the layout's attributes, so it does not take the id). */
    protected abstract T createRefreshableView(Context context);

    /** Puts the start loading row above the list; a list type may host it as its own header. */
    protected void addStartRow(View row) {
        addView(row, 0);
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    /**
     * Only stores the mode, which is checked at the next pull; the library's setMode also adds or
     * removes its loading layouts at once.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * Picks rows by the two flags alone; the library also leaves out a row whose end the current
     * mode does not allow.
     */
    public LoadingLayoutProxy getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        if (includeStart && includeEnd) {
            return new LoadingLayoutProxy(startLabel, endLabel);
        }
        return includeStart ? new LoadingLayoutProxy(startLabel)
                : includeEnd ? new LoadingLayoutProxy(endLabel) : new LoadingLayoutProxy();
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Plays a user's pull: from the start (top) when fromStart, else from the end (bottom). It shows
     * that end's loading row and calls the refresh listener, as a drag released past the threshold
     * would. Ignored when the mode does not allow that end or a refresh is still showing (until l()).
     */
    public void pull(boolean fromStart) {
        Mode end = fromStart ? Mode.PULL_FROM_START : Mode.PULL_FROM_END;
        if (refreshingEnd != null || !mode.allows(end)) {
            return;
        }
        refreshingEnd = end;
        (fromStart ? startLabel : endLabel).setVisibility(VISIBLE);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    /** Whether the running refresh was pulled from the start (top). */
    public boolean g() {
        return refreshingEnd == Mode.PULL_FROM_START;
    }

    /** Whether the running refresh was pulled from the end (bottom). */
    public boolean h() {
        return refreshingEnd == Mode.PULL_FROM_END;
    }

    /** The refresh is complete: hides the loading row and accepts pulls again. */
    public void l() {
        refreshingEnd = null;
        startLabel.setVisibility(GONE);
        endLabel.setVisibility(GONE);
    }

    private static TextView newLabel(Context context, String text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, 24, 0, 24);
        label.setVisibility(GONE);
        return label;
    }

    /** A row that keeps its place in a list while its label is hidden. */
    private static View wrap(TextView label) {
        FrameLayout row = new FrameLayout(label.getContext());
        row.addView(label, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
