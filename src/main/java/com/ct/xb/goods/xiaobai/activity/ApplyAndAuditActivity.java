/*
 * Lets the user either apply for sales rights or audit another user by phone number, using two
 * tabs that share one submit button. The "stauts" extra picks the starting state in initTabs.
 * After that, selectApply and selectAudit flip the selected flags of the two tabs, and submit
 * reads those flags to decide which request to send. Both requests post numbered messages to
 * handler, which shows the server description as a toast, closes the screen or switches layouts on
 * success, and always dismisses the progress dialog.
 */
package com.ct.xb.goods.xiaobai.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.util.StringUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.common.tools.Validator;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.lib.util.MessageSender;

/**
 * 申请与审核销售权限
 */
public class ApplyAndAuditActivity extends AppActivity implements View.OnClickListener {
    /**
     * Compared against applyType in initTabs.
     */
    private static final int APPLY = 1;
    private static final int AUDIT = 2;

    // 申请与审核入口
    private LinearLayout applyLayout;

    // 申请销售权
    private Button applyButton;

    private TextView descView;

    // 审核销售权
    private Button auditButton;

    // 手机号码
    private LinearLayout phoneLayout;

    private EditText phoneInput;

    // 提交
    private Button submitButton;

    // 审核的tab
    private LinearLayout auditLayout;

    /**
     * Stays 0 when no "stauts" extra is passed, which sends initTabs to its default apply mode.
     */
    private int applyType = 0;

    @Override
    public void init() {
        setContentView(R.layout.activity_xiaobai_apply_and_audit);
        readIntent();
        bindViews();
        prepareForm();
        initTabs();
        prepareAudit();
        bindClicks();
    }

    /*************************** 读取和绑定数据 ***************************/

    // 读取传入参数
    private void readIntent() {
        Bundle data = getIntent().getExtras();
        if (data == null) {
            return;
        }
        if (data.containsKey("stauts")) {
            // StringUtils.toInt turns the string extra into the int that initTabs matches against
            // APPLY and AUDIT.
            applyType = StringUtils.toInt(data.getString("stauts"));
        }
    }

    // 绑定界面元素
    private void bindViews() {
        applyLayout = findView(R.id.llApply);
        applyButton = findView(R.id.btnApplySales);
        descView = findView(R.id.tvDesc);
        auditButton = findView(R.id.btnAuditSales);
        phoneLayout = findView(R.id.llPhoneNum);
        phoneInput = findView(R.id.etPhoneNum);
        submitButton = findView(R.id.btnSubmit);
        auditLayout = findView(R.id.llAuditSales);
    }

    private void prepareForm() {
    }

    // 初始化申请与审核切换tabs
    private void initTabs() {
        // APPLY (1) opens the audit tab with the apply tab disabled, AUDIT (2) shows only the
        // audit layout, and any other value, including the default 0, opens the apply tab.
        switch (applyType) {
            case APPLY:
                showAuditMode();
                break;
            case AUDIT:
                showAuditLayout();
                break;
            default:
                showApplyMode();
                break;
        }
    }

    // 显示申请模式
    private void showApplyMode() {
        showApplyLayout();
        phoneLayout.setVisibility(View.GONE);
        descView.setVisibility(View.VISIBLE);
        // Only applyButton is marked selected here, so submit sends an apply request until the
        // user picks the audit tab.
        setTabSelected(applyButton, true);
    }

    // 显示审核模式
    private void showAuditMode() {
        showApplyLayout();
        // A disabled button receives no clicks, so in this mode the user cannot switch back to the
        // apply tab.
        setButtonEnabled(applyButton, false);
        setTabSelected(auditButton, true);
        phoneLayout.setVisibility(View.VISIBLE);
        descView.setVisibility(View.GONE);
    }

    private void showApplyLayout() {
        applyLayout.setVisibility(View.VISIBLE);
        auditLayout.setVisibility(View.GONE);
    }

    private void showAuditLayout() {
        applyLayout.setVisibility(View.GONE);
        auditLayout.setVisibility(View.VISIBLE);
    }

    private void prepareAudit() {

    }

    // 绑定点击事件
    private void bindClicks() {
        applyButton.setOnClickListener(this);
        auditButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
    }

    // 设置tab的选中状态
    private void setTabSelected(Button button, boolean isSelected) {
        if (isSelected) {
            button.setSelected(true);
            // The selected flag is what submit and the select methods test; the text colour only
            // mirrors it.
            button.setTextColor(getResources().getColor(R.color.color_text_select));
        } else {
            button.setSelected(false);
            button.setTextColor(getResources().getColor(R.color.color_text));
        }
    }

    // 设置按钮启用状态
    private void setButtonEnabled(Button button, boolean enable) {
        // Both branches set the enabled state the same way and differ only in text colour, so a
        // disabled button is also shown in the un-enabled colour.
        if (enable) {
            button.setEnabled(enable);
            button.setTextColor(getResources().getColor(R.color.color_text));
        } else {
            button.setEnabled(enable);
            button.setTextColor(getResources().getColor(R.color.color_text_un_enabled));
        }
    }

    /*************************** 点击事件处理 ***************************/

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnApplySales:
                selectApply();
                break;
            case R.id.btnAuditSales:
                selectAudit();
                break;
            case R.id.btnSubmit:
                // 提交
                submit();
                break;
            default:
                break;
        }

    }

    // 切换查看申请小白代
    private void selectApply() {
        // Clicking the tab that is already selected does nothing; otherwise both tabs are updated
        // together so that only one stays selected.
        if (applyButton.isSelected()) {
            return;
        }
        setTabSelected(applyButton, true);
        setTabSelected(auditButton, false);
        descView.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);
    }

    // 切换查看审核小白代
    private void selectAudit() {
        if (auditButton.isSelected()) {
            return;
        }
        setTabSelected(applyButton, false);
        setTabSelected(auditButton, true);
        descView.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.VISIBLE);
    }

    // 处理提交
    private void submit() {
        // If neither tab is selected, nothing is sent.
        if (applyButton.isSelected()) {
            // 申请销售权
            submitApply();
        } else if (auditButton.isSelected()) {
            // 审核销售权
            if (validatePhone()) {
                // The number is sent exactly as typed, untrimmed, once validatePhone accepts it.
                submitAudit(phoneInput.getText().toString());
            }
        }
    }

    // 审核小白代
    private void submitAudit(String phoneNum) {
        showProgress(R.string.data_loging);
        // Sends the logged-in user's phone together with the entered number; the reply comes back
        // as message 1008 or 1009.
        ApiRequests.confirmSuperior(UserSession.getUserInfo().getPhone(), phoneNum, new ResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                MessageSender.send(handler, 1008, response);
            }

            @Override
            public void onError(Response response) {
                MessageSender.send(handler, 1009, response);
            }
        });
    }

    // 申请小白代
    private void submitApply() {
        showProgress(R.string.data_loging);
        // Sends only the logged-in user's phone; the reply comes back as message 1006 or 1007.
        ApiRequests.addSalers(UserSession.getUserInfo().getPhone(), new ResponseCallback() {
            @Override
            public void onSuccess(Response response) {
                MessageSender.send(handler, 1006, response);
            }

            @Override
            public void onError(Response response) {
                MessageSender.send(handler, 1007, response);
            }
        });
    }

    // 验证手机号码
    private boolean validatePhone() {
        // The toast text mentions 11 digits, but whether a number passes is decided only by
        // Validator.isPhoneNumber.
        if (!Validator.isPhoneNumber(phoneInput.getText().toString())) {
            showToast("手机号码不能少于11位");
            return false;
        }
        return true;
    }

    /********************************* 消息响应 ********************************/

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1006:
                    onApplySuccess((Response) msg.obj);
                    break;
                case 1007:
                    onApplyFailed((Response) msg.obj);
                    break;
                case 1008:
                    onAuditSuccess((Response) msg.obj);
                    break;
                case 1009:
                    onAuditFailed((Response) msg.obj);
                    break;
                default:
                    break;
            }
            // Runs after every message and closes the dialog opened by submitApply or submitAudit.
            dismissProgress();
        }
    };

    // 处理申请成功
    private void onApplySuccess(Response response) {
        showToast(response.description);
        // A successful application closes the screen, while a successful audit keeps it open and
        // switches layouts.
        finish();
    }

    // 处理申请失败
    private void onApplyFailed(Response response) {
        showToast(response.description);
    }

    // 处理审核成功
    private void onAuditSuccess(Response response) {
        showToast(response.description);
        showAuditLayout();
    }

    // 处理审核失败
    private void onAuditFailed(Response response) {
        showToast(response.description);
    }
}
