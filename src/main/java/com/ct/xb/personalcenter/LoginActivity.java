/*
 * Login screen that checks a phone number and password, sends them through ApiRequests.login and,
 * on success, stores the session and moves to MainActivity. When UserSession reports a previous
 * login, findViews decrypts the stored credentials, fills the fields and logs in automatically.
 * Callbacks post messages to a handler, which either saves the session or clears the stored token
 * and shows the error, then dismisses the progress dialog in every case.
 */
package com.ct.xb.personalcenter;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ct.xiaobai.AnalyticsTracker;
import com.ct.xiaobai.MainActivity;
import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.base.application.BaseApplication;
import com.ct.xb.common.tools.AppIdentity;
import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.tools.Validator;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.util.Logger;
import com.ct.xb.common.util.SignUtils;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.lib.util.MessageSender;
import com.ct.xb.lib.util.PreferenceUtils;
import com.ct.xb.widget.EditTextWithDelete;

public class LoginActivity extends AppActivity {
	private EditTextWithDelete phoneEditText;// 手机号码输入框
	private EditTextWithDelete passwordEditText;// 密码输入框
	private TextView versionTextView;// 版本号

	@Override
	public void init() {
		setContentView(R.layout.activity_login);
		findViews();
		setClickListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityStart("LoginActivity");
	}

	// 初始化view
	private void findViews() {
		phoneEditText = findView(R.id.login_phonenumber_et);
		passwordEditText = findView(R.id.login_pwd_et);
		versionTextView = findView(R.id.version_number_tv);
		versionTextView.setText("版本号V" + AppIdentity.getVersionName(this));

		boolean hasLogin = UserSession.isLoggedIn();// 是否已经登录过
		// 如果已经登录，自动登录
		if (hasLogin) {
			try {
				String password = SignUtils.decrypt(UserSession.getPassword(), "YOUR_AES_KEY");
				String username = SignUtils.decrypt(UserSession.getUsername(), "YOUR_AES_KEY");
				// The fields are filled before logging in because onLoginSuccess reads the
				// credentials back from them to store again.
				passwordEditText.setText(password);
				phoneEditText.setText(username);
				login(username, password);
			} catch (Exception e) {
				e.printStackTrace();
				ToastUtil.showToast(this, getString(R.string.login_fail));
			}
		}
	}

	// 设置监听
	private void setClickListeners() {
		Button btnLogin = findView(R.id.login_btn);
		Button btnRegister = findView(R.id.login_register_btn);
		Button btnForgetPassword = findView(R.id.login_forgetpassword_btn);
		btnLogin.setOnClickListener(clickListener);
		btnRegister.setOnClickListener(clickListener);
		btnForgetPassword.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle b = null;
			switch (v.getId()) {
			case R.id.login_btn:// 登录
				String userName = phoneEditText.getText().toString().trim();
				String password = passwordEditText.getText().toString().trim();
				// Tracking runs before validation, so entries that fail the checks are tracked
				// too.
				AnalyticsTracker.trackUserInfo(userName, "CITY");
				// Phone is checked before password, so only the first failing check's message is
				// shown.
				boolean isSuccess = Validator.isPhoneNumber(userName);// 验证手机号码
				if (!isSuccess) {
					ToastUtil.showToast(LoginActivity.this, R.string.login_phonenumber_error);
					return;
				}
				isSuccess = Validator.isPassword(password);// 验证密码
				if (!isSuccess) {
					ToastUtil.showToast(LoginActivity.this, R.string.login_password_error);
					return;
				}
				login(userName, password);
				break;

			case R.id.login_register_btn:// 注册
				ActivityLauncher.startActivity(LoginActivity.this, RegisterActivity.class);
				break;
			case R.id.login_forgetpassword_btn:// 忘记密码
				// Reuses the variable declared in the login case; an invalid number is passed on
				// as an empty string so the next screen starts blank.
				userName = phoneEditText.getText().toString().trim();
				if (!Validator.isPhoneNumber(userName)) {
					userName = "";
				}
				b = new Bundle();
				b.putString("phoneNumber", userName);
				ActivityLauncher.startActivity(LoginActivity.this, RetrievePasswordActivity.class, b);
				break;
			default:
				break;
			}
		}

	};

	private void login(String userName, String password) {
		Logger.log("Login userName:" + userName);
		showProgress(R.string.login_logining);
		ApiRequests.login(userName, password, new ResponseCallback() {

			@Override
			public void onSuccess(Response response) {
				// Success posts the whole Response while failure posts only its description
				// string; handleMessage casts msg.obj to match each code.
				MessageSender.send(handler, MSG_ON_LOGIN_SUCCESS, response);

			}

			@Override
			public void onError(Response response) {
				MessageSender.send(handler, MSG_ON_LOGIN_FAILED, response.description);
			}
		});
	}

	private static final int MSG_ON_LOGIN_FAILED = 1001;
	private static final int MSG_ON_LOGIN_SUCCESS = 1002;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ON_LOGIN_SUCCESS:
				onLoginSuccess((Response) msg.obj);
				break;
			case MSG_ON_LOGIN_FAILED:
				// response.description
				PreferenceUtils.putString(BaseApplication.getInstance(), "token", "");
				ToastUtil.showToast(LoginActivity.this, (String) msg.obj);
				break;
			}

			// Runs after every message, whichever branch was taken.
			dismissProgress();
		};
	};

	// 处理登录成功
	private void onLoginSuccess(Response response) {
		try {
			// The success toast comes before anything that can throw, so a later exception leaves
			// it shown while the user stays on this screen.
			ToastUtil.showToast(LoginActivity.this, R.string.login_success);
			String jsonStr = response.object.toString();
			Logger.log("jsonStr:" + jsonStr);
			String password = passwordEditText.getText().toString().trim();
			// Both credentials are stored encrypted with the same key that findViews uses to
			// decrypt them for auto-login.
			password = SignUtils.encrypt(password, "YOUR_AES_KEY");
			String userName = phoneEditText.getText().toString().trim();
			userName = SignUtils.encrypt(userName, "YOUR_AES_KEY");
			UserSession.setUserInfo(jsonStr);
			UserSession.setLoggedIn(true);
			UserSession.setPassword(password);
			UserSession.setUsername(userName);
			ActivityLauncher.finishAndStart(this, MainActivity.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
