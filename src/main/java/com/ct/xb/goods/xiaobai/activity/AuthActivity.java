/*
 * Takes a code typed by the user and joins it with the ICCID and login details into a query. It
 * encrypts that query, appends it to a URL prefix and opens the result in WebActivity. The ICCID
 * and the prefix come from the launching intent, and the screen registers itself with
 * ActivityStack when it starts.
 */
package com.ct.xb.goods.xiaobai.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ct.xiaobai.ActivityStack;
import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.tools.AppIdentity;
import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.web.WebActivity;

/**
 * 用户输入疆界码Activity
 *
 */
public class AuthActivity extends AppActivity {
    /**
     * 疆界码控件
     */
    private EditText pukInput;
    /**
     * ICCID显示控件
     */
    private TextView iccidView;
    /**
     * Null when the intent carries no "iccid"; string concatenation then writes it into the query
     * as "null".
     */
    private String iccidStr;
    // 跳转页面地址前缀
    private String gotourl = "";

    @Override
    public void init() {
        setContentView(R.layout.activity_check_xiaobai);
        readIntent();
        bindViews();
        bindButton();
        ActivityStack.getInstance().push(this);
    }

    /**
     * 接受上一个页面接受的值
     */
    private void readIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            return;
        }
        if (bundle.containsKey("iccid")) {
            iccidStr = bundle.getString("iccid");
        }
        if (bundle.containsKey("gotourl")) {
            gotourl = bundle.getString("gotourl");
        }
    }

    /**
     * 获取控件
     */
    private void bindViews() {
        pukInput = findView(R.id.auth_Puk_et);
        iccidView = findView(R.id.tvICCID);
        iccidView.setText(iccidStr);
    }

    /**
     * 按钮绑定事件
     */
    private void bindButton() {
        Button btn = findView(R.id.auth_btn);
        btn.setOnClickListener(createClickListener());
    }

    private View.OnClickListener createClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.auth_btn:
                        submit();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * 验证疆界码并跳转网页
     */
    private void submit() {
        String pukStr = pukInput.getText().toString().trim();
        // The input is trimmed first, so a code made only of spaces counts as empty and shows the
        // error toast.
        if (TextUtils.isEmpty(pukStr)) {
            // 判断疆界码是否为空
            ToastUtil.showToast(this, R.string.auth_puk_error);
        } else {
            // 跳转页面
            openWeb(buildAuthUrl(iccidStr, pukStr));
        }
    }

    // 组成 url str 信息
    private String buildAuthUrl(String iccid, String pukStr) {
        String url = null;

        try {
            LoginUserInfo userinfo = UserSession.getUserInfo();
            // The values are joined unescaped as key=value pairs, and the user's phone is appended
            // after a fixed shop id prefix.
            String query = "clientType=2&iccid=" + iccid + "&puk=" + pukStr + "&shopid=189.BAI."
                    + UserSession.getUserInfo().getPhone() + "&manaId=" + userinfo.getJobNum() + "&versionNb=" + AppIdentity.getVersionName(AuthActivity.this);
            url = gotourl + SignUtils.encrypt(query, "YOUR_ENCRYPT_KEY");
            Logger.debug("AuthActivity url:" + url);

        } catch (Exception e) {
            // On any exception, url is returned as it stands, which is null unless the assignment
            // above finished; openWeb still launches with it.
            return url;
        }
        return url;
    }

    /**
     * 打开网页
     *
     * @param url 网页地址
     */
    private void openWeb(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        ActivityLauncher.startActivity(this, WebActivity.class, bundle);
    }
}
