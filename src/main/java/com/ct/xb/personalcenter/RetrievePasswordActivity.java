/*
 * Drives a password-reset screen where the user requests an SMS verification code for a phone
 * number, then submits that code with a new password typed twice. Both network calls answer
 * through callbacks that send numbered messages to one Handler. The Handler's branches show
 * toasts, start the code button's countdown or close the screen, and then dismiss the progress
 * dialog opened before the request. The phone field can be prefilled from a "phoneNumber" intent
 * extra. init must run initViews before any click, because the click paths and the Handler read
 * the view fields it assigns.
 */
package com.ct.xb.personalcenter;

import android.os.Bundle;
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
import com.ct.xb.widget.TimeButton;

public class RetrievePasswordActivity extends AppActivity {

	private EditText phoneEditText;
	private EditText passwordEditText;
	private EditText passwordAgainEditText;
	private EditText codeEditText;
	private TimeButton codeButton;
	
	@Override
	public void init() {
		setContentView(R.layout.activity_retrievepassword);
		initViews();
		bindListeners();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityStart("RetrievePasswordActivity");
	}


	private void initViews() {
		phoneEditText = findView(R.id.retrievepassword_phonenumber_et);
		codeButton = findView(R.id.retrievepassword_codebtn);
		codeEditText = findView(R.id.retrievepassword_code_et);
		passwordEditText = findView(R.id.retrievepassword_password_et);
		passwordAgainEditText = findView(R.id.retrievepassword_passwordagain_et);
		// Extras are absent when the screen is opened without a bundle; the phone field then keeps
		// its layout default.
		Bundle bundle = this.getIntent().getExtras();
		if(bundle != null) {
			String phoneNumber = bundle.getString("phoneNumber");
			phoneEditText.setText(phoneNumber);
		}
	}
	
	private void bindListeners() {
		Button resetButton = findView(R.id.retrievepassword_btn);
		// This local shadows the field but looks up the same view id, so the listener is attached
		// to the widget the field refers to.
		Button codeButton = findView(R.id.retrievepassword_codebtn);
		codeButton.setOnClickListener(clickListener );
		resetButton.setOnClickListener(clickListener );
	}
	
	/**
	 * 监听器
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int viewID = view.getId();
			switch (viewID) {
			case R.id.retrievepassword_codebtn:
				requestCode();
				break;
			case R.id.retrievepassword_btn:
				resetPassword();
				break;
			}
		}
	};
	
	
	/**
	 * Message codes come from the callbacks below: 1031 reset failed, 1032 reset succeeded, 1033
	 * code sent, 1034 code request failed.
	 */
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1032:
				String description = (String) msg.obj;
				ToastUtil.showToast(RetrievePasswordActivity.this, description);
				// Only a successful reset closes the screen; a failure (1031) leaves the form
				// filled in for another try.
				finish();
				break;
			case 1031:
				description = (String) msg.obj;
				ToastUtil.showToast(RetrievePasswordActivity.this, description);
				break;
			case 1033:
				// The countdown starts only after the server confirms the send, so a failed
				// request leaves the button usable at once.
				codeButton.startCountdown();
				String phoneNumber = phoneEditText.getText().toString().trim();
				// The number is read again from the field when the reply arrives, so the toast
				// shows whatever the field holds at that moment.
				String content = String.format(getString(R.string.getcode_success), phoneNumber);
				ToastUtil.showToast(RetrievePasswordActivity.this, content);
				break;
			case 1034:
				ToastUtil.showToast(RetrievePasswordActivity.this, R.string.getcode_fail);
				break;
			}
			// This runs after every message, including codes not matched above, so the progress
			// dialog never outlives a reply.
			RetrievePasswordActivity.this.dismissProgress();
		};
	};
	
	/**
	 * 获取验证码
	 */
	private void requestCode() {
		String phoneNumber = phoneEditText.getText().toString().trim();
		// The number must pass both validators; failing either shows the same toast and sends
		// nothing.
		if (!Validator.isPhoneNumber(phoneNumber) || !Validator.isMobileNumber(phoneNumber)) {
			ToastUtil.showToast(this, R.string.retrievepassword_phonenumber_error);
			return;
		}
		// Clearing the field leaves room only for the code from this request.
		codeEditText.setText("");
		showProgress(R.string.getcoding);
		
		// 网络请求
		ApiRequests.sendSmsCode(phoneNumber, 2, new ResponseCallback() {
			
			@Override
			public void onSuccess(Response response) {
				MessageSender.sendEmpty(handler, 1033);
			}

			@Override
			public void onError(Response response) {
				MessageSender.sendEmpty(handler, 1034);
			}
		});
	}
	
	/**
	 * 修改密码
	 */
	private void resetPassword() {
		// All inputs are trimmed, so leading or trailing spaces in a password are dropped before
		// validation and sending.
		String phoneNumber = phoneEditText.getText().toString().trim();
		String code = codeEditText.getText().toString().trim();
		String password = passwordEditText.getText().toString().trim();
		String passwordAgain = passwordAgainEditText.getText().toString().trim();
		// Checks run in order (phone, non-empty code, password rules, match), and the first
		// failure shows its toast and returns.
		if (!Validator.isPhoneNumber(phoneNumber) || !Validator.isMobileNumber(phoneNumber)) {
			ToastUtil.showToast(this, R.string.retrievepassword_phonenumber_error);
			return;
		}
		if (TextUtils.isEmpty(code)) {
			ToastUtil.showToast(this, R.string.retrievepassword_code_error);
			return;
		}
		if (!Validator.isPassword(password) || !Validator.isPassword(passwordAgain)) {
			ToastUtil.showToast(this, R.string.retrievepassword_password_error);
			return;
		}
		// Both entries have already passed isPassword. A request is sent only when they are
		// identical; otherwise only the mismatch toast appears.
		if (TextUtils.equals(password, passwordAgain)) {
			showProgress(R.string.retrievepassword_resgistering);
			// 网络请求
			ApiRequests.resetPassword(phoneNumber, password, code, new ResponseCallback() {
				
				@Override
				public void onSuccess(Response response) {
					// The server's description text travels as the message object and becomes the
					// toast text in the Handler.
					MessageSender.send(handler, 1032, response.description);
				}

				@Override
				public void onError(Response response) {
					MessageSender.send(handler, 1031, response.description);
				}
			});
		} else {
			ToastUtil.showToast(this, R.string.retrievepassword_password_disaffinity_error);
		}
	}
	

	@Override
	protected void onDestroy() {
		// The button's state is saved before super.onDestroy tears the activity down.
		codeButton.saveState();
		super.onDestroy();
	}

	
}
