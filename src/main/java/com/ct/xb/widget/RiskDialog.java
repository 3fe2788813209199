/*
 * Title-less two-button dialog. The constructor inflates the layout, keeps the content and button
 * views, and attaches one click listener to both buttons. That listener picks a stored callback by
 * which button was pressed. Labels and callbacks can be set in any order, before or after show,
 * because the callbacks are read at click time. Neither button dismisses the dialog by itself.
 */
package com.ct.xb.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ct.xiaobai.R;

/**
 * 提示对话框 with two buttons: the negative one on the left, labelled by setLeftText, runs the
 * setRightCallback callback; the confirming one on the right, labelled by setRightText, runs the
 * setLeftCallback callback. A click runs its callback only; the caller dismisses the dialog where
 * it wants to.
 */
public class RiskDialog extends Dialog {

    /**
     * Takes no arguments, so a callback that needs to close the dialog must capture it.
     */
    public interface DialogCallback {
        void onClick();
    }

    private final TextView contentView;
    private final Button leftButton;
    private final Button rightButton;
    /**
     * Null until set. Each is read on every click, so a replacement applies from the next click.
     */
    private DialogCallback leftCallback;
    private DialogCallback rightCallback;

    public RiskDialog(Context context) {
        super(context);
        // Must come before setContentView, which installs the window decor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_risk);
        contentView = (TextView) findViewById(R.id.risk_content_tv);
        leftButton = (Button) findViewById(R.id.risk_left_btn);
        rightButton = (Button) findViewById(R.id.risk_right_btn);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogCallback callback = v == leftButton ? rightCallback : leftCallback;
                // A button whose callback is unset or null swallows the click and does nothing.
                if (callback != null) {
                    callback.onClick();
                }
            }
        };
        leftButton.setOnClickListener(clickListener);
        rightButton.setOnClickListener(clickListener);
    }

    public void setLeftCallback(DialogCallback callback) {
        leftCallback = callback;
    }

    public void setRightCallback(DialogCallback callback) {
        rightCallback = callback;
    }

    public void setLeftText(String text) {
        leftButton.setText(text);
    }

    public void setRightText(String text) {
        rightButton.setText(text);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }
}
