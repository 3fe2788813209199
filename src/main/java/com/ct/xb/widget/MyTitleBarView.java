/*
 * Inflates the title-bar layout into itself and takes its title from the android:text attribute on
 * the XML tag. Clicks on the back, title and right views go through one shared listener that
 * dispatches by view id. The listener field is read at click time, so it can be set or swapped at
 * any point. Clicks are ignored while it is null.
 */
package com.ct.xb.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ct.xiaobai.R;

/**
 * 标题栏: back on the left, the title (android:text in the layout) in the middle, a button on the
 * right. Clicks go to the TitleBarListener; the back control reports both onLeftClick and
 * onBackClick.
 */
public class MyTitleBarView extends RelativeLayout {

    /**
     * Every method has an empty default, so an implementer overrides only the clicks it needs.
     */
    public interface TitleBarListener {
        default void onLeftClick() {
        }

        default void onRightClick() {
        }

        default void onTitleClick() {
        }

        default void onBackClick() {
        }
    }

    private final TextView titleView;
    private TitleBarListener listener;

    public MyTitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_titlebar, this, true);
        titleView = (TextView) findViewById(R.id.titlebar_title_tv);
        // Only android:text is requested, so index 0 is that attribute. getText returns null when
        // the tag omits it, which leaves the title empty. recycle must follow the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.text });
        titleView.setText(a.getText(0));
        a.recycle();

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                int id = v.getId();
                if (id == R.id.titlebar_back_tv) {
                    // Both calls fire on every back tap, onLeftClick first, so a listener
                    // implementing both runs twice per tap.
                    listener.onLeftClick();
                    listener.onBackClick();
                } else if (id == R.id.titlebar_title_tv) {
                    listener.onTitleClick();
                } else if (id == R.id.titlebar_right_btn) {
                    listener.onRightClick();
                }
            }
        };
        findViewById(R.id.titlebar_back_tv).setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        findViewById(R.id.titlebar_right_btn).setOnClickListener(clickListener);
    }

    public void setListener(TitleBarListener listener) {
        this.listener = listener;
    }

    public void setTvContentValue(String value) {
        titleView.setText(value);
    }

    public String getTvContentValue() {
        // Reads the displayed text, so until setTvContentValue is called this is the title from
        // the XML tag.
        return titleView.getText().toString();
    }
}
