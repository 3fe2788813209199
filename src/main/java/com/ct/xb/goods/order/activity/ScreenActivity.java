/*
 * Builds the order filter form from a status list that is read as JSON from the asset
 * orderStatus.txt with Gson. The same statuses list feeds the spinner through OrderStatusAdapter
 * and is indexed by the spinner position on submit, so the two must stay the same list. Each date
 * row opens a date dialog that writes the picked date as yyyy-MM-dd text, which is the pattern
 * validate parses back. The select button reads the texts and validates them, and it passes the
 * status key and the texts on only when validation succeeds.
 */
package com.ct.xb.goods.order.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ct.xiaobai.R;
import com.ct.xb.base.activity.AppActivity;
import com.ct.xb.common.mode.OrderStatus;
import com.ct.xb.common.util.AssetReader;
import com.ct.xb.common.util.DateUtils;
import com.ct.xb.common.util.StringUtils;
import com.ct.xb.common.tools.Validator;
import com.ct.xb.goods.order.adapter.OrderStatusAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Filter screen. It collects status, date range and phone number, validates them and opens
 * OrderInquiryActivity with them as extras, and returns them as its result (10000).
 */
public class ScreenActivity extends AppActivity implements View.OnClickListener {

	private RelativeLayout statusLayout;

	private Spinner statusSpinner;

	private RelativeLayout startDateLayout;

	private TextView startDateView;

	private RelativeLayout endDateLayout;

	private TextView endDateView;

	private EditText phoneInput;

	private Button selectButton;

	private List<OrderStatus> statuses;

	private OrderStatusAdapter statusAdapter;

	private DatePickerDialog datePicker = null;

	@Override
	public void init() {
		// bindViews must run before initSpinner and bindListeners, which use the views, and
		// initData must run before initSpinner, which sets the adapter that initData builds.
		setContentView(R.layout.activity_order_screen);

		bindViews();
		initData();
		initSpinner();
		initEmpty();
		bindListeners();
	}

	private void bindViews() {
		statusLayout = findView(R.id.rlOrderStatus);
		statusSpinner = findView(R.id.spStatus);
		startDateLayout = findView(R.id.rlStartDate);
		startDateView = findView(R.id.tvStartDate);
		endDateLayout = findView(R.id.rlEndDate);
		endDateView = findView(R.id.tvEndDate);
		phoneInput = findView(R.id.etPhoneNum);
		selectButton = findView(R.id.btnSelect);
	}

	private void initData() {
		statuses = loadStatuses();
		statusAdapter = new OrderStatusAdapter();
		statusAdapter.setItems(statuses);
	}

	private void initSpinner() {
		statusSpinner.setAdapter(statusAdapter);
	}

	private void showDatePicker(final TextView dateView) {
		// The dialog opens on today's date.
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR); // 获取当前年份
		int month = c.get(Calendar.MONTH);// 获取当前月份
		int day = c.get(Calendar.DAY_OF_MONTH);// 获取当前月份的日期号码
		new DatePickerDialog(this,
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker dp, int year,
							int monthOfYear, int dayOfMonth) {

						String dt;
						// monthOfYear is zero-based, so 0 to 8 get a leading zero; days 1 to 9
						// get one too. Example: monthOfYear 2 and day 5 give "-03-05".
						if (monthOfYear < 9)
							dt = year + "-0" + (monthOfYear + 1) + "-"
									+ (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
						else
							dt = year + "-" + (monthOfYear + 1) + "-"
									+ (dayOfMonth < 10 ? "0" : "") + dayOfMonth;

						// Writes into whichever view the caller passed, start or end.
						setDateText(dateView, dt);
					}
				}, year, month, day).show();
	}

	private void initEmpty() {
	}

	private void bindListeners() {
		startDateLayout.setOnClickListener(this);
		endDateLayout.setOnClickListener(this);
		statusLayout.setOnClickListener(this);
		selectButton.setOnClickListener(this);
	}

	/**
	 * Any failure to read or parse the asset is swallowed and gives null instead of a list.
	 */
	private List<OrderStatus> loadStatuses() {
		try {
			AssetReader reader = new AssetReader();
			String json = reader.readAsset(this, "orderStatus.txt");

			Gson gson = new Gson();
			return gson.fromJson(json,
					new TypeToken<List<OrderStatus>>() {
					}.getType());
		} catch (Exception e) {

		}

		return null;
	}

	private void pickStartDate() {
		showDatePicker(startDateView);
	}

	private void pickEndDate() {
		showDatePicker(endDateView);
	}

	private void setDateText(TextView v, String text) {
		if (v == null)
			return;
		v.setText(text);
	}

	private void submit() {
		// Empty texts are allowed, because validate skips empty fields and OrderInquiryActivity
		// sends only non-empty filters.
		String sd = startDateView.getText().toString();
		String ed = endDateView.getText().toString();
		String pn = phoneInput.getText().toString();

		if (!validate(sd, ed, pn))
			return;

		// The spinner's adapter holds this same statuses list, so the selected position indexes it
		// directly. The key, not the shown value, is passed on.
		openOrderList(statuses.get(statusSpinner.getSelectedItemPosition()).key,
				sd, ed, pn);
	}

	private void openOrderList(String status, String sd, String ed,
			String phone) {

		Bundle extras = new Bundle();
		// These keys must match what OrderInquiryActivity.initData reads.
		extras.putString("stauts", status);
		extras.putString("startDate", sd);
		extras.putString("endDate", ed);
		extras.putString("phoneNum", phone);
		Intent intent = new Intent(this, OrderInquiryActivity.class);
		intent.putExtras(extras);
		startActivity(intent);
		// The same extras go back to a caller that waits for the filter (result 10000).
		setResult(10000, intent);
	}

	private boolean validate(String sd, String ed, String pn) {
		// Both checks always run, so both toasts can appear for one submit, and any failed check
		// blocks the search.
		boolean result = true;

		// Dates are compared only when both are set. Equal dates pass, because after is false for
		// them.
		if (!StringUtils.isEmpty(sd) && !StringUtils.isEmpty(ed)) {
			Date startDate = DateUtils.parseDate("yyyy-MM-dd", sd);
			Date endDate = DateUtils.parseDate("yyyy-MM-dd", ed);
			if (startDate.after(endDate)) {
				result = false;
				this.showToast("起始时间不能大于结束时间");
			}
		}

		// An empty phone number is allowed, but a non-empty one must pass Validator.isPhoneNumber.
		if (!StringUtils.isEmpty(pn) && !Validator.isPhoneNumber(pn)) {
			result = false;
			this.showToast("手机号码不能少于11位");
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rlStartDate:
			pickStartDate();
			break;
		case R.id.rlEndDate:
			pickEndDate();
			break;
		case R.id.rlOrderStatus:
			// Tapping the status row opens the spinner as if the spinner itself had been tapped.
			statusSpinner.performClick();
			break;
		case R.id.btnSelect:
			submit();
			break;
		default:
			break;
		}
	}

}
