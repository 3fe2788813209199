/*
 * Registration screen that collects phone, name, city, job, SMS code and a password twice,
 * validates them and sends them through ApiRequests.register. The city comes from
 * CityChoiceActivity, started with request code 100; its result sets the button text and the
 * cityCode that is actually sent. Requesting a code and registering both show a progress dialog,
 * and their callbacks post messages to one handler that shows the outcome, starts the code
 * countdown, finishes on successful registration and dismisses the dialog.
 */
package com.ct.xb.personalcenter;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ct.xiaobai.AnalyticsTracker;
import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.citychoice.CityChoiceActivity;
import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.tools.Validator;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.lib.util.MessageSender;
import com.ct.xb.widget.TimeButton;

public class RegisterActivity extends AppActivity {
	private EditText usernameEditText;// 姓名输入框
	private EditText passwordEditText;// 密码输入框
	private EditText confirmPasswordEditText;// 密码再次输入框
	private EditText phoneEditText;// 手机号码输入框
	private EditText codeEditText;// 验证码输入框
	private EditText jobEditText;// 职业输入框
	private Button addressButton;
	/**
	 * Empty until a city is picked; register sends this code, while the button text is only
	 * checked for being non-empty.
	 */
	private String cityCode ="";
	private TimeButton codeButton;// 验证码发送按钮

	@Override
	public void init() {
		setContentView(R.layout.activity_register);
		findViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityStart("RegisterActivity");
	}

	private void findViews() {
		passwordEditText = findView(R.id.register_password_et);
		phoneEditText = findView(R.id.register_phonenumber_et);
		codeEditText = findView(R.id.register_code_et);
		usernameEditText = findView(R.id.register_username_et);
		jobEditText = findView(R.id.register_job_et);
		confirmPasswordEditText = findView(R.id.register_passwordagain_et);
		addressButton = findView(R.id.register_address_btn);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_btn:
				register();
				break;
			case R.id.register_codebtn:
				requestCode();
				break;
			case R.id.register_address_btn:
				Intent intent = new Intent(RegisterActivity.this, CityChoiceActivity.class);
				// The request code must match the 100 checked in onActivityResult.
				startActivityForResult(intent, 100);
				break;
			}
		}
	};

	private void setListeners() {
		Button registerBtn = findView(R.id.register_btn);
		registerBtn.setOnClickListener(clickListener);
		addressButton.setOnClickListener(clickListener);
		codeButton = findView(R.id.register_codebtn);
		codeButton.setOnClickListener(clickListener);
	}

	// 请求发送验证码
	private void requestCode() {
		String phone = phoneEditText.getText().toString().trim();
		// The number must pass both isPhoneNumber and isMobileNumber before a code is requested.
		if (!Validator.isPhoneNumber(phone) || !Validator.isMobileNumber(phone)) {
			ToastUtil.showToast(this, R.string.login_phonenumber_error);
			return;
		}
		codeEditText.setText("");
		showProgress(R.string.getcoding);
		ApiRequests.sendSmsCode(phone, 1, new ResponseCallback() {

			@Override
			public void onSuccess(Response response) {
				MessageSender.sendEmpty(handler, SEND_CODE_SUCCESS);
			}

			@Override
			public void onError(Response response) {
				MessageSender.sendEmpty(handler, SEND_CODE_ERROR);
			}
		});
	}

	// 注册
	private void register() {
		String phone = phoneEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString().trim();
		String name = usernameEditText.getText().toString().trim();
		String job = jobEditText.getText().toString().trim();
		String address = addressButton.getText().toString().trim();
		String confirmPassword = confirmPasswordEditText.getText().toString().trim();
		String code = codeEditText.getText().toString().trim();

		// Each marker stays null unless its check failed; the else-if chain sets at most one,
		// using an empty string as the failure mark.
		String username_error = null, address_error = null, phoneNumber_error = null, job_error = null, code_error = null, password_error = null, disaffinity_error = null;
		// The chain fixes the order: phone, name, city text, job, code, password format, then
		// match. Example: a valid phone with an empty name sets only username_error, so the name
		// toast shows even if the job is empty too.
		if (!Validator.isPhoneNumber(phone) || !Validator.isMobileNumber(phone)) {
			phoneNumber_error = "";
		} else if (TextUtils.isEmpty(name)) {
			username_error = "";
		} else if (TextUtils.isEmpty(address)) {
			address_error = "";
		} else if (TextUtils.isEmpty(job)) {
			job_error = "";
		} else if (TextUtils.isEmpty(code)) {
			code_error = "";
		} else if (!Validator.isPassword(password) || !Validator.isPassword(confirmPassword)) {
			password_error = "";
		} else
			disaffinity_error = TextUtils.equals(password, confirmPassword) ? null : "";
		// These checks run in a different order than the chain, but since only one marker is set
		// that order does not change which toast appears.
		if (username_error != null) {
			ToastUtil.showToast(this, R.string.register_username_error);
			return;
		}
		if (address_error != null) {
			ToastUtil.showToast(this, R.string.register_address_error);
			return;
		}
		if (phoneNumber_error != null) {
			ToastUtil.showToast(this, R.string.login_phonenumber_error);
			return;
		}
		if (job_error != null) {
			ToastUtil.showToast(this, R.string.register_job_error);
			return;
		}
		if (code_error != null) {
			ToastUtil.showToast(this, R.string.register_code_error);
			return;
		}
		if (password_error != null) {
			ToastUtil.showToast(this, R.string.register_password_error);
			return;
		}
		if (disaffinity_error != null) {
			ToastUtil.showToast(this, R.string.register_password_disaffinity_error);
			return;
		}
		showProgress(R.string.register_registering);
		ApiRequests.register(phone, name, cityCode, job, password, code, new ResponseCallback() {

			@Override
			public void onSuccess(Response response) {
				// Both outcomes post the response's description, which handleMessage shows as the
				// toast text.
				MessageSender.send(handler, MSG_ON_REGISTER_SUCCESS, response.description);
			}

			@Override
			public void onError(Response response) {
				MessageSender.send(handler, MSG_ON_REGISTER_FAILED, response.description);
			}
		});
	}

	private static final int MSG_ON_REGISTER_FAILED = 1011;
	private static final int MSG_ON_REGISTER_SUCCESS = 1012;
	private static final int SEND_CODE_SUCCESS = 1013;
	private static final int SEND_CODE_ERROR = 1014;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ON_REGISTER_SUCCESS:
				ToastUtil.showToast(RegisterActivity.this, (String) msg.obj);
				// Only a successful registration closes the screen; failures leave the entries for
				// editing.
				finish();
				break;
			case MSG_ON_REGISTER_FAILED:
				ToastUtil.showToast(RegisterActivity.this, (String) msg.obj);
				break;
			case SEND_CODE_SUCCESS:
				// The countdown starts only after the server accepts the request, and the toast
				// reads the phone field again at that moment.
				codeButton.startCountdown();// 开始计时
				String phone = phoneEditText.getText().toString().trim();
				String content = String.format(getString(R.string.getcode_success), phone);
				ToastUtil.showToast(RegisterActivity.this, content);
				break;
			case SEND_CODE_ERROR:
				ToastUtil.showToast(RegisterActivity.this, R.string.getcode_fail);
				break;
			default:
				break;
			}
			// Runs after every message, so both request paths end their progress dialog here.
			dismissProgress();
		};
	};
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handled only for request code 100 with non-null data; then both the shown city name and
		// cityCode are replaced.
		if(data != null && requestCode == 100){
			String cityName = data.getStringExtra("city_name");
			cityCode = data.getStringExtra("city_code");
			addressButton.setText(cityName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		codeButton.saveState();// 发送验证码倒计时设定
		super.onDestroy();
	}

}
