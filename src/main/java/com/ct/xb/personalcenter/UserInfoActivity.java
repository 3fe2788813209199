/*
 * Shows the logged-in user's profile from the session and lets the user edit and save only the job
 * number. It also opens the password-reset or QR-code screens with the displayed phone number. The
 * job-number button switches between an icon state and a "保存" save state, and a click in save
 * state sends the new number. The network callback sends code 1041 or 1042 to a Handler. On 1041
 * the Handler restores the icon state, locks the field, and writes the new job number into the
 * session user info, which it saves back as JSON. Every handled message ends by dismissing the
 * progress dialog.
 */
package com.ct.xb.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ct.xiaobai.AnalyticsTracker;
import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.tools.ToastUtil;
import com.ct.xb.common.http.callback.ResponseCallback;
import com.ct.xb.common.http.client.ApiRequests;
import com.ct.xb.common.http.response.Response;
import com.ct.xb.common.mode.LoginUserInfo;
import com.ct.xb.common.util.UserSession;
import com.ct.xb.goods.xiaobai.activity.QRCodeActivity;
import com.ct.xb.lib.util.ActivityLauncher;
import com.ct.xb.lib.util.MessageSender;
import com.google.gson.Gson;

/**
 * 用户信息界面
 */
public class UserInfoActivity extends AppActivity {
	
	private EditText addressEditText;
	private EditText proxyEditText;
	private EditText jobEditText;
	private EditText usernameEditText;
	private EditText phoneEditText;
	private ImageView qrCodeView;
	private TextView jobEditButton;
	
	
	@Override
	public void init() {
		setContentView(R.layout.activity_userinfo);
		initViews();
		bindListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
		AnalyticsTracker.trackActivityStart("UserInfoActivity");
	}

	private void initViews() {
		proxyEditText = findView(R.id.userinfo_proxy_et);
		phoneEditText = findView(R.id.userinfo_phonenumber_et);
		qrCodeView = findView(R.id.qr_code);
		addressEditText = findView(R.id.userinfo_address_et);
		usernameEditText = findView(R.id.userinfo_username_et);
		jobEditText = findView(R.id.userinfo_job_et);
		jobEditButton = findView(R.id.userinfo_job_edit_tv);
		// With no session user the fields keep their layout defaults, and the job submit path
		// below sends nothing.
		LoginUserInfo userInfo = UserSession.getUserInfo();
		if(userInfo != null) {
			// The address field is filled with the city id value, not a formatted address.
			addressEditText.setText(userInfo.getCityId());
			phoneEditText.setText(userInfo.getPhone());
			jobEditText.setText(userInfo.getJobNum());
			proxyEditText.setText(userInfo.getSuperiorUserPhoneNum());
			usernameEditText.setText(userInfo.getUserName());
		}
	}
	
	private void bindListeners() {
		Button modifyPasswordButton = findView(R.id.userinfo_btn);
		modifyPasswordButton.setOnClickListener(clickListener );
		jobEditButton.setOnClickListener(clickListener);
		qrCodeView.setOnClickListener(clickListener);
	}
	
	/**
	 * 监听器
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int viewId = view.getId();
			switch (viewId) {
			case R.id.userinfo_btn:
				String phoneNumberString = phoneEditText.getText().toString().trim();
				Bundle bundle = new Bundle();
				bundle.putString("phoneNumber", phoneNumberString);
				// The "phoneNumber" key is the one RetrievePasswordActivity reads to prefill its
				// phone field.
				ActivityLauncher.startActivity(UserInfoActivity.this, RetrievePasswordActivity.class, bundle);
				break;
            case R.id.userinfo_job_edit_tv:
            	// The button label doubles as the mode flag. "保存" means edit mode is on and this
            	// click submits; any other label means this click switches into edit mode.
            	// Changing the label text set below breaks this check.
            	if(TextUtils.equals(jobEditButton.getText(), "保存")) {
            		String jobNum = jobEditText.getText().toString().trim();
            		if(TextUtils.isEmpty(jobNum)) {
            			ToastUtil.showToast(UserInfoActivity.this, R.string.jobnumber_notnull);
            			// Returning before showProgress means an empty job number never opens a
            			// dialog that no reply would dismiss.
            			return;
            		}
            		LoginUserInfo loginUserInfo = UserSession.getUserInfo();
            		// With no session user nothing is sent and the button stays in save state.
            		if (loginUserInfo != null) {
            			showProgress(R.string.userinfo_submiting);
            			ApiRequests.modifyJobNum(loginUserInfo.getSalersId(), jobNum, createSubmitCallback());
            		}
            	} else {
            		// Resizing and relabelling the button puts it in save state, so the next click
            		// takes the submit branch above.
            		jobEditButton.getLayoutParams().height = (int) getResources().getDimension(R.dimen.userinfo_edit_height);
            		jobEditButton.getLayoutParams().width = (int) getResources().getDimension(R.dimen.userinfo_edit_width);
            		jobEditButton.setText("保存");
            		jobEditButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.edit_selector));
            		// Making the field focusable is what lets the user type in it; the 1041 branch
            		// of the Handler reverses this.
            		jobEditText.setFocusable(true);
            		jobEditText.setFocusableInTouchMode(true);
            		return;
            	}
            	break;
            case R.id.qr_code:
            	String phoneNumber = phoneEditText.getText().toString().trim();
        		Intent intent = new Intent(UserInfoActivity.this, QRCodeActivity.class);
        		// QRCodeActivity receives the displayed phone number under the same "phoneNumber"
        		// key.
        		intent.putExtra("phoneNumber", phoneNumber);
        		startActivity(intent);
        		break;
			default:
				break;
			}
		}

		
	};
	
	
	
	
	private Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1041:
				// Shrinking the button to the userinfo_edit_nomorl size and clearing its label
				// returns it to icon state, so the next click enters edit mode again.
				jobEditButton.getLayoutParams().height = (int) getResources().getDimension(R.dimen.userinfo_edit_nomorl);
				jobEditButton.getLayoutParams().width = (int) getResources().getDimension(R.dimen.userinfo_edit_nomorl);
				jobEditButton.setText("");
				jobEditButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_edit));
				jobEditText.setFocusable(false);
				jobEditText.setFocusableInTouchMode(false);
				// The job number is re-read from the field when the reply arrives, not taken from
				// the value that was sent.
				String jobNum = jobEditText.getText().toString().trim();
				LoginUserInfo loginUserInfo = UserSession.getUserInfo();
				loginUserInfo.setJobNum(jobNum);
				// The whole user info object is serialized with Gson and stored, so the new job
				// number persists in the session.
				UserSession.setUserInfo(new Gson().toJson(loginUserInfo));
				String description = (String) msg.obj;
				ToastUtil.showToast(UserInfoActivity.this, description);
				break;
			// On failure the button stays in save state and the field stays editable, so the user
			// can correct the number and resubmit.
			case 1042:
				description = (String) msg.obj;
				ToastUtil.showToast(UserInfoActivity.this, description);
				break;
			}
			UserInfoActivity.this.dismissProgress();
		};
	};
	
	
	
	/**
	 * 网络回调
	 */
	private ResponseCallback createSubmitCallback() {
		// A new callback is built for each submit; both paths forward the server's description
		// text to the Handler.
		return new ResponseCallback() {

			@Override
			public void onSuccess(Response response) {
				MessageSender.send(handler, 1041, response.description);
			}

			@Override
			public void onError(Response response) {
				MessageSender.send(handler, 1042, response.description);
			}
		};
	}
}
