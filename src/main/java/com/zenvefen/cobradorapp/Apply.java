/*
 * Records an amount applied against a customer's credit balance and returns RESULT_OK once the
 * data source accepts it. onCreate runs start, which reads the customer_id and reference extras,
 * builds the date listeners, binds the views, shows or hides the date row from a preference and
 * then loads the customer. Each edit of the amount recomputes applyAmount, the remaining total and
 * the summary text, and the save menu item sends these with the next scheduled date. onPause
 * stamps a pause time that onResume compares with MAX_WAIT_LOCK to open the lock screen when a PIN
 * is enabled.
 */
package com.zenvefen.cobradorapp;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.DatePickerFragment;

public class Apply extends AppCompatActivity {
	//Screen components
	private Toolbar tbMain;
	LinearLayout llTransDate;
	TextView tvCustomerName;
	EditText etApplyConcept;
	TextView tvTransDate;
	TextView tvBalanceAmount;
	EditText etApplyAmount;
	TextView tvTotal;
	TextView tvSummaryReport;

	CustomUtilities cu = new CustomUtilities();
	private AppPrefs appPrefs;
	private DataSource datasource;
	Customer customer = new Customer();
	/**
	 * Stays 0 when the intent carries no customer_id extra, and is then passed to getCustomer as
	 * is.
	 */
	double customerId = 0;

	View.OnClickListener listenerTransDate = null;
	DatePickerDialog.OnDateSetListener onDateTransDate = null;

	String reference = "";
	String transactionDate = "";
	/**
	 * Written only by setTotal, so save sends the value parsed at the last edit of the amount
	 * field.
	 */
	double applyAmount = 0;
	double total = 0;

	private MyApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apply);
		// A recreated screen keeps the last pause time, so onResume still locks after a long absence.
		long lastPause = ((MyApplication) getApplication()).mLastPause;
		// prepareObjects inside start sets mLastPause to 0, which is why the value is read
		// beforehand.
		start();
		if (savedInstanceState != null) myApp.mLastPause = lastPause;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_apply, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()){

			case android.R.id.home:
				finish();
				break;

			case R.id.ai_save:
				save();
				break;
		}
		return(true);
	}

	@Override
	protected void onResume() {
		// Reopened here because onPause closes the data source each time the screen leaves the
		// foreground.
		datasource.open();
		super.onResume();
		if(appPrefs.getPinEnable()){
			if(System.currentTimeMillis() - myApp.mLastPause > myApp.MAX_WAIT_LOCK){
				// A zero pause time means the screen was just created, so the lock screen is not
				// started even though the elapsed time is large.
				if(myApp.mLastPause != 0) {
					Intent lockIntent = new Intent(getApplicationContext(), Initiation.class);
					lockIntent.putExtra("LOCKED-ACTION", true);
					startActivity(lockIntent);
				}
			}
		}
	}
	@Override
	protected void onPause() {
		CustomUtilities.hideKeyboard(this);
		datasource.close();
		super.onPause();
		// Stamped after the data source is closed, and read back by onResume on the next return.
		myApp.mLastPause = System.currentTimeMillis();
	}

	private void start(){
		setAppTheme();
		prepareObjects();
		// Must run before initLayout, since initLayout attaches listenerTransDate to the date view
		// and would otherwise attach null.
		prepareListener();
		initLayout();
		initSetting();
		getCustomerInfo();
	}

	private void setAppTheme(){
		tbMain = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(tbMain);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void prepareObjects(){
		myApp = (MyApplication)getApplication();
		myApp.mLastPause = 0;
		appPrefs = new AppPrefs(this);
		datasource = new DataSource(this);
		datasource.open();

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			if (extras.containsKey("customer_id"))
				customerId = extras.getDouble("customer_id");
			if (extras.containsKey("reference"))
				reference = extras.getString("reference");
		}
	}

	private void initLayout(){
		llTransDate =  findViewById(R.id.llTransDate);
		tvCustomerName = findViewById(R.id.tvCustomerName);
		etApplyConcept = findViewById(R.id.etApplyConcept);
		tvTransDate = findViewById(R.id.tvTransDate);
		tvBalanceAmount = findViewById(R.id.tvBalanceAmount);
		etApplyAmount = findViewById(R.id.etApplyAmount);
		tvTotal = findViewById(R.id.tvTotal);
		tvSummaryReport = findViewById(R.id.tvSummaryReport);

		etApplyConcept.setHint(getString(R.string.apply_concept_initial));

		// Making the date view focusable and turning focus into a click lets focus moves open the
		// picker, and the window token check skips views not yet attached to a window.
		tvTransDate.setFocusableInTouchMode(true);
		tvTransDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					if (tvTransDate.getWindowToken() != null)
						tvTransDate.performClick();
				}
			}
		});
		tvTransDate.setOnClickListener(listenerTransDate);

		etApplyAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			@Override
			public void afterTextChanged(Editable s) {
				setTotal();
			}
		});
	}

	private void prepareListener(){
		onDateTransDate = new DatePickerDialog.OnDateSetListener(){
			@Override
			public void onDateSet(DatePicker view, int year, int month, int dayOfMonth){
				// DatePicker months start at 0, so one is added before formatting, e.g. month
				// index 0 becomes "1". The visible text uses the locale date pattern while
				// transactionDate keeps yyyy-MM-dd for saving.
				tvTransDate.setText(cu.getDateFormat(Integer.toString(year) + "-" + Integer.toString(month + 1) + "-" + Integer.toString(dayOfMonth), "{DateInstance}"));
				transactionDate = cu.getDateFormat(Integer.toString(year) + "-" + Integer.toString(month + 1) + "-" + Integer.toString(dayOfMonth), "yyyy-MM-dd");
			}
		};

		listenerTransDate = new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The picker opens on the date held in transactionDate, which getCustomerInfo sets
				// to today.
				showDatePicker(cu.getYear(cu.convertToDate(transactionDate)), cu.getMonth(cu.convertToDate(transactionDate)), cu.getDay(cu.convertToDate(transactionDate)), onDateTransDate);
			}
		};
	}

	/**
	 * The keyboard is hidden first so it does not cover the dialog, and the chosen date comes back
	 * through the given listener.
	 */
	private void showDatePicker(int year, int month, int day, DatePickerDialog.OnDateSetListener onDate){
		CustomUtilities.hideKeyboard(this);
		DatePickerFragment datePicker = new DatePickerFragment();
		Bundle args = new Bundle();
		args.putInt("year", year);
		args.putInt("month", month);
		args.putInt("day", day);
		datePicker.setArguments(args);
		datePicker.setCallBack(onDate);
		datePicker.show(getSupportFragmentManager(), "Date Picker");
	}

	/**
	 * When the preference is off, the row is hidden but transactionDate still holds today's date
	 * from getCustomerInfo.
	 */
	private void initSetting(){
		if(appPrefs.getEnableInputTrans())
			llTransDate.setVisibility(View.VISIBLE);
		else
			llTransDate.setVisibility(View.GONE);
	}

	private void getCustomerInfo(){
		customer = datasource.getCustomer(customerId);
		tvCustomerName.setText(customer.getName());
		tvBalanceAmount.setText(cu.getFormatAmountWithSymbol(customer.getCreditBalance(), customer.getCurrency()));
		// Setting this text fires the TextWatcher, so setTotal runs here with the customer already
		// loaded, filling the total and summary with the pending amount.
		etApplyAmount.setText(Double.toString(customer.getPendingAmount()));
		transactionDate = cu.todayLongFormat();
		tvTransDate.setText(cu.getDateFormat(transactionDate, "{DateInstance}"));
	}

	private void save(){
		try{
			// An empty concept falls back to the default concept string. The next schedule is
			// computed from the customer's scheduled date, passing 1, and is handed to addApply
			// together with the date, concept and amount.
			datasource.addApply(getApplicationContext(), customer, transactionDate, etApplyConcept.getText().toString().equals("")? getString(R.string.apply_concept_initial):etApplyConcept.getText().toString(), applyAmount, cu.getDateFormat(cu.getNextSchedule(customer, cu.convertToDate(cu.getDateFormat(customer.getScheduledDate(), "yyyy-MM-dd")), 1), "yyyy-MM-dd"));
			appPrefs.setLastUpdatedCustomerId(customer.getId());
			appPrefs.setLastUpdatedCustomerName(customer.getName());
		}catch (IllegalArgumentException ie){
			cu.warningDialog(this, getString(R.string.wd_apply), ie.getMessage());
			return;
		}catch (Exception e){
			cu.warningDialog(this, getString(R.string.wd_apply), e.getMessage());
			return;
		}
		setResult(RESULT_OK, new Intent());
		finish();
	}

	private void setTotal(){
		// convertToDouble gets 0 as its second argument. The total is the balance minus the
		// amount, e.g. a balance of 100 with 30 entered gives 70.
		applyAmount = cu.convertToDouble(etApplyAmount.getText().toString(), 0);
		total = customer.getCreditBalance() - applyAmount;
		tvTotal.setText(cu.getFormatAmountWithSymbol(total, customer.getCurrency()));
		displaySummary();
	}

	private void displaySummary(){
		// A summary is built only when both the balance and the amount are positive; otherwise the
		// empty summary text is shown.
		if(customer.getCreditBalance() > 0 && applyAmount > 0){
			tvSummaryReport.setText(cu.getSummaryText(getApplicationContext(), tvCustomerName.getText().toString(), customer.getCreditBalance() - applyAmount, customer.getScheduledPayment(), customer.getPaymentMethod(), customer.getPaymentDay(), cu.getNextSchedule(customer, cu.convertToDate(cu.getDateFormat(customer.getScheduledDate(), "yyyy-MM-dd")), 1), true, customer.getCurrency(), getString(R.string.tl_summary_next)));
		}
		else
			tvSummaryReport.setText(R.string.tl_summary_empty);
	}
}
