/*
 * Password change screen that reads the old, new and confirmed passwords, checks them with
 * Validator and sends the change through ApiRequests.modifyPassword. The callbacks post empty
 * messages to the handler, which only shows a success or failure toast; the screen stays open
 * either way.
 */
package com.ct.xb.personalcenter;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ct.xiaobai.AnalyticsTracker;
import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.tools.Validator;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.lib.util.MessageSender;

public class ModifyPasswordActivity extends AppActivity {
	private EditText newPasswordEditText;// 密码输入框
	private EditText confirmPasswordEditText;// 密码再次输入框
	private EditText oldPasswordEditText;// 旧密码输入框

	@Override
	public void init() {
		setContentView(R.layout.activity_modifypassword);
		findViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityStart("ModifyPasswordActivity");
	}

	private void findViews() {
		newPasswordEditText = findView(R.id.modifypassword_password_et);
		oldPasswordEditText = findView(R.id.modifypassword_oldpassword_et);
		confirmPasswordEditText = findView(R.id.modifypassword_passwordagain_et);
	}

	private void setListeners() {
		Button submit = findView(R.id.modifypassword_btn);
		submit.setOnClickListener(createClickListener());
	}

	private View.OnClickListener createClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.modifypassword_btn:
					submit();
					break;
				default:
					break;
				}
			}
		};
	}

	// 提交密码修改
	private void submit() {
		// Each entry is trimmed, so surrounding spaces are neither validated nor sent.
		String newPassword = newPasswordEditText.getText().toString().trim();
		String confirmPassword = confirmPasswordEditText.getText().toString().trim();
		String oldPassword = oldPasswordEditText.getText().toString().trim();

		// The match check runs only when all three pass isPassword, so at most one flag ends up
		// set. Example: if the old password fails isPassword, the format error is shown even when
		// the new password and its confirmation differ.
		boolean disaffinity_error = false;
		boolean password_error = false;
		if (Validator.isPassword(newPassword) && Validator.isPassword(confirmPassword) && Validator.isPassword(oldPassword)) {
			disaffinity_error = !TextUtils.equals(newPassword, confirmPassword);
			password_error = false;
		} else {
			password_error = true;
		}
		if (disaffinity_error) {
			ToastUtil.showToast(this, R.string.register_password_disaffinity_error);
		} else if (password_error) {
			ToastUtil.showToast(this, R.string.register_password_error);
		} else {
			// 提交密码修改
			ApiRequests.modifyPassword(oldPassword, newPassword, new ResponseCallback() {

				@Override
				public void onSuccess(Response response) {
					// Neither callback passes the response on, so the toasts never include server
					// text.
					MessageSender.sendEmpty(handler, MSG_ON_MODIFY_PASSWORD_SUCCESS);
				}

				@Override
				public void onError(Response response) {
					MessageSender.sendEmpty(handler, MSG_ON_MODIFY_PASSWORD_ERROR);
				}
			});
		}
	}

	/**
	 * Codes are local to this handler; no progress dialog is shown here, so the handler has
	 * nothing to dismiss.
	 */
	private static final int MSG_ON_MODIFY_PASSWORD_SUCCESS = 1022;
	private static final int MSG_ON_MODIFY_PASSWORD_ERROR = 1021;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ON_MODIFY_PASSWORD_SUCCESS:
				ToastUtil.showToast(ModifyPasswordActivity.this, R.string.modifypassword_success);
				break;
			case MSG_ON_MODIFY_PASSWORD_ERROR:
				ToastUtil.showToast(ModifyPasswordActivity.this, R.string.modifypassword_fail);
				break;
			default:
				break;
			}
		};
	};

}
