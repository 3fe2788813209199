/*
 * Builds a title-less dialog from the notice layout and fills its title and body through the two
 * setters. It dismisses itself from the close button. The views are looked up once in the
 * constructor, so the setters work before or after show().
 */
package com.ct.xb.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ct.xiaobai.R;

/**
 * 公告对话框: a notice's title and content (HTML, as the notice page shows it), closed by its
 * button.
 */
public class NoticeDialog extends Dialog {
    private final TextView titleView;
    private final TextView contentView;

    public NoticeDialog(Context context) {
        super(context);
        // requestWindowFeature has to run before setContentView installs the window decor, which
        // is why the layout is set only afterwards.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_notice);
        titleView = (TextView) findViewById(R.id.notice_title_tv);
        contentView = (TextView) findViewById(R.id.notice_content_tv);
        findViewById(R.id.notice_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setNoticeTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        // A null content becomes an empty body instead of going to the HTML parser. Other text is
        // parsed as HTML, so tags format the text rather than appear in it.
        contentView.setText(content == null ? "" : Html.fromHtml(content));
    }
}
