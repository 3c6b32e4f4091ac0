/*
 * An Android screen that records a new debit against one customer and sets the customer's payment
 * schedule at the same time. onCreate runs start(), which opens DataSource, reads the launching
 * intent's extras, wires listeners and fills the fields from the stored customer. Text watchers on
 * the debit, prepayment and payment fields call setTotal, which computes balance plus debit minus
 * prepayment and then calls displaySummary. displaySummary rebuilds the schedule summary only when
 * its inputs changed. The save menu action writes everything through DataSource.addDebit and
 * finishes with RESULT_OK; onPause and onResume close and reopen the data source and share a pause
 * timestamp with the application object for the PIN lock.
 */
package com.zenvefen.cobradorapp;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.DatePickerFragment;
import com.zenvefen.cobradorapp.bl.ListDescription;

import java.util.Calendar;
import java.util.LinkedList;

public class AddDebit extends AppCompatActivity {
    private MyApplication myApp;
    CustomUtilities cu = new CustomUtilities();

    private DataSource datasource;
    private AppPrefs appPrefs;

    private Toolbar tbMain;
    LinearLayout llTransDate, llMethodType, llNextPayment, llCashOption, llSchemaSection;
    ImageView ivExpand, ivIntervals, ivCashOption;

    EditText etDebitConcept, etPrepaymentAmount, etPaymentAmount, etDebitAmount;

    /**
     * Index of the selected payment method in the spinner; it stays -1 until getCustomerInfo or
     * onItemSelected sets it.
     */
    int posCurrentMethod = -1;

    Customer customer = new Customer();

    TextView tvCustomerName, tvBalanceAmount, tvTransDate, tvPrepaymentLabel,
             tvScheduledDate, tvTotal, tvSummaryReport;
    Spinner spPaymentMethod;
    /**
     * Read from the "customer_id" extra as a double; it stays 0 when the extra is absent.
     */
    double customerId = 0;
    /**
     * Toggled only by setCashOption; while true, the prepayment field mirrors the debit amount and
     * its own watcher skips setTotal.
     */
    boolean cashOption = false;

    /**
     * These listeners are built in prepareListener and attached in initLayout, so start() must run
     * prepareListener first or the views would be given null listeners.
     */
    View.OnClickListener listenerTransDate = null;
    View.OnClickListener listenerScheduledDate = null;
    View.OnClickListener listenerExpand = null;
    View.OnClickListener listenerSetIntervals = null;
    View.OnClickListener listenerCashOption = null;

    DatePickerDialog.OnDateSetListener onDateTransDate = null;
    DatePickerDialog.OnDateSetListener onDateScheduledDate = null;

    /**
     * Filled from optional intent extras; an empty reference means the debit has no referenced
     * concept.
     */
    String reference = "", referenceNoteNumber = "";
    double referenceAmount = 0;

    /**
     * The x-prefixed fields hold the values that save() writes; the date pickers store dates here
     * as yyyy-MM-dd strings while the labels show a display format.
     */
    String xTransDate = "", xScheduledDate = "", xPaymentMethod = "";
    int xPaymentDay = 0;
    double total = 0;
    /**
     * The d-prefixed fields keep the inputs of the last rendered summary, so displaySummary can
     * skip redundant rebuilds; total is balance plus debit minus prepayment, set by setTotal.
     */
    double dTotal = 0,
            dPaymentAmount = 0,
            dScheduledPayment = 0,
            xScheduledPayment = 0;
    String dScheduledDate = "",
           dPaymentMethod = "";

    private String TAG = "AddDebit";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_debit);
        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        // start() zeroes mLastPause through prepareObjects, so the saved value has to be read
        // before this call and written back after it.
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_debit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow enabled in setAppTheme closes the screen without saving.
            case android.R.id.home:
                finish();
                break;
            case R.id.ai_save:
                save();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    protected void onResume() {
        // onPause closes the data source, so it is reopened here; on the first resume it is
        // already open from prepareObjects.
        if (!datasource.isOpen()) datasource.open();
        super.onResume();

        //check if the PIN lock is enabled and the timeout period has passed
        if(appPrefs.getPinEnable() && System.currentTimeMillis() - myApp.mLastPause > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0) {
            // The lock screen is started on top of this activity, which is not finished, so the
            // debit form stays underneath.
            Intent inti = new Intent(getApplicationContext(), Initiation.class);
            inti.putExtra("LOCKED-ACTION", true);
            startActivity(inti);
        }
    }

    @Override
    protected void onPause() {
        cu.hideKeyboard(this);
        datasource.close();
        super.onPause();
        // Recorded after super.onPause so that onResume can measure how long the screen was away.
        myApp.mLastPause = System.currentTimeMillis();
    }

    /**
     * The order matters: prepareObjects opens the data source and reads the extras, listeners must
     * exist before initLayout attaches them, and getCustomerInfo needs both the views and the data
     * source.
     */
    private void start() {
        setAppTheme();
        prepareObjects();
        prepareListener();
        initLayout();
        initSetting();
        getCustomerInfo();
    }

    private void setAppTheme() {
        tbMain = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tbMain);
        // Not null here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void prepareObjects() {
        myApp = (MyApplication) getApplication();
        // Resetting here keeps the lock check in onResume from firing on the first resume after
        // opening this screen.
        myApp.mLastPause = 0;
        appPrefs = new AppPrefs(this);
        datasource = new DataSource(this);
        datasource.open();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Missing keys leave the field defaults, that is customer 0, empty references and a
            // reference amount of 0.
            if (extras.containsKey("customer_id")) customerId = extras.getDouble("customer_id");
            if (extras.containsKey("reference")) reference = extras.getString("reference");
            if (extras.containsKey("reference_note_number")) referenceNoteNumber = extras.getString("reference_note_number");
            if (extras.containsKey("amount")) referenceAmount = extras.getDouble("amount");
        }
    }

    private void initLayout() {
        llTransDate = (LinearLayout) findViewById(R.id.llTransDate);
        llMethodType = (LinearLayout) findViewById(R.id.llMethodType);
        llNextPayment = (LinearLayout) findViewById(R.id.llNextPayment);
        llCashOption = (LinearLayout) findViewById(R.id.llCashOption);
        llSchemaSection = (LinearLayout) findViewById(R.id.llSchemaSection);

        ivExpand = (ImageView) findViewById(R.id.ivExpand);
        ivExpand.setOnClickListener(listenerExpand);
        ivCashOption = (ImageView) findViewById(R.id.ivCashOption);
        // The whole cash option row takes the click, not only its icon.
        llCashOption.setOnClickListener(listenerCashOption);

        ivIntervals = (ImageView) findViewById(R.id.ivIntervals);
        ivIntervals.setOnClickListener(listenerSetIntervals);

        tvCustomerName = (TextView) findViewById(R.id.tvCustomerName);
        tvBalanceAmount = (TextView) findViewById(R.id.tvBalanceAmount);

        tvTotal = (TextView) findViewById(R.id.tvTotal);
        tvSummaryReport = (TextView) findViewById(R.id.tvSummaryReport);
        etDebitConcept = (EditText) findViewById(R.id.etDebitConcept);
        tvTransDate = (TextView) findViewById(R.id.tvTransDate);

        tvPrepaymentLabel = (TextView) findViewById(R.id.tvPrepaymentLabel);
        etPrepaymentAmount = (EditText) findViewById(R.id.etPrepaymentAmount);
        etPaymentAmount = (EditText) findViewById(R.id.etPaymentAmount);
        etDebitAmount = (EditText) findViewById(R.id.etDebitAmount);

        tvScheduledDate = (TextView) findViewById(R.id.tvScheduledDate);
        spPaymentMethod = (Spinner) findViewById(R.id.spPaymentMethod);

        // The adapter has to be set before the selection listener and before getCustomerInfo
        // selects the customer's method by position.
        populateMethod();
        addListenerOnMethod();

        // Focusable in touch mode means the first tap only gives focus; the focus listener turns
        // that into a click so the picker opens on the first tap, and the window token check keeps
        // it from opening before the view is attached.
        tvTransDate.setFocusableInTouchMode(true);
        tvTransDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && (tvTransDate.getWindowToken() != null)) {
                    tvTransDate.performClick();
                }
            }
        });
        tvTransDate.setOnClickListener(listenerTransDate);

        tvScheduledDate.setFocusableInTouchMode(true);
        tvScheduledDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && (tvScheduledDate.getWindowToken() != null)) {
                    tvScheduledDate.performClick();
                }
            }
        });
        tvScheduledDate.setOnClickListener(listenerScheduledDate);
        // Changing the scheduled date label refreshes the total and, through setTotal, the
        // summary.
        tvScheduledDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                setTotal();
            }
        });

        etDebitAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In cash mode the prepayment copies the debit, so the debit adds nothing net:
                // with balance 50 and debit 20, prepayment 20 gives total 50. The prepayment
                // watcher skips setTotal in this mode, so it runs once here.
                if (cashOption) etPrepaymentAmount.setText(etDebitAmount.getText());
                setTotal();
            }
        });

        etPrepaymentAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Outside cash mode a manual prepayment lowers the total; in cash mode the debit
                // watcher already recomputes.
                if (!cashOption) setTotal();
            }
        });

        etPaymentAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Payment amount edits only refresh the summary, not the total; displaySummary
                // reads the field again itself.
                displaySummary();
            }
        });

    }

    private void prepareListener() {
        listenerExpand = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setExpand();
            }
        };

        listenerSetIntervals = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIntervals();
            }
        };

        listenerCashOption = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCashOption();
            }
        };

        onDateTransDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, hence the +1; the label uses the
                // "{DateInstance}" pattern while the stored value uses yyyy-MM-dd.
                tvTransDate.setText(cu.getDateFormat(Integer.toString(year) + "-" + Integer.toString(monthOfYear + 1) +
                        "-" + Integer.toString(dayOfMonth), "{DateInstance}"));
                xTransDate = cu.getDateFormat(Integer.toString(year) + "-" + Integer.toString(monthOfYear + 1) +
                        "-" + Integer.toString(dayOfMonth), "yyyy-MM-dd");
            }
        };

        listenerTransDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date currently stored in xTransDate.
                showDatePicker(
                        cu.getYear(cu.convertToDate(xTransDate)),
                        cu.getMonth(cu.convertToDate(xTransDate)),
                        cu.getDay(cu.convertToDate(xTransDate)),
                        onDateTransDate);
            }
        };

        onDateScheduledDate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                tvScheduledDate.setText(cu.getDateFormat(Integer.toString(year) + "-" + Integer.toString(monthOfYear + 1) +
                        "-" + Integer.toString(dayOfMonth), "{DateInstance}"));
                xScheduledDate = cu.getDateFormat(Integer.toString(year) + "-" + Integer.toString(monthOfYear + 1) +
                        "-" + Integer.toString(dayOfMonth), "yyyy-MM-dd");

                // The label is set above before xScheduledDate changes, so the label watcher's
                // setTotal still sees the old date; this call renders the summary with the new
                // date.
                displaySummary();
            }
        };

        listenerScheduledDate = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(
                        cu.getYear(cu.convertToDate(xScheduledDate)),
                        cu.getMonth(cu.convertToDate(xScheduledDate)),
                        cu.getDay(cu.convertToDate(xScheduledDate)),
                        onDateScheduledDate);
            }
        };

    }

    private void addListenerOnMethod() {
        spPaymentMethod.setFocusableInTouchMode(true);
        spPaymentMethod.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && (spPaymentMethod.getWindowToken() != null)) {
                    spPaymentMethod.performClick();
                }
            }
        });
        spPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int pos, long id) {
                // The selected item's value is the method code compared throughout this class.
                xPaymentMethod = (((ListDescription) arg0.getItemAtPosition(pos))).getValue();
                // a one-time payment takes the whole total, so the amount is not editable
                if (xPaymentMethod.equals("O")) {
                    // With "O" disabled, setTotal overwrites the payment field with the full
                    // total.
                    etPaymentAmount.setEnabled(false);
                } else {
                    etPaymentAmount.setEnabled(true);
                }

                posCurrentMethod = pos;

                setTotal();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                // Do nothing
            }
        });

    }

    private void populateMethod() {
        Resources res = getResources();
        String[] method = res.getStringArray(R.array.ncust_method_arrays);

        LinkedList<ListDescription> list =  datasource.populateListArray(method);

        ArrayAdapter<ListDescription> dataAdapter = new ArrayAdapter<ListDescription>(this,
                android.R.layout.simple_spinner_item,
                list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPaymentMethod.setAdapter(dataAdapter);
    }

    /**
     * Derives xPaymentDay from xScheduledDate and the method code: day of week (Calendar's Sunday
     * 1 to Saturday 7) for O, W and K, a fixed 1 for D, and day of month for M, Q, B, Y and T. Any
     * other code keeps the previous xPaymentDay.
     */
    private void setPaymentDay() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(cu.convertToDate(xScheduledDate));

        if (xPaymentMethod.equals("O")) xPaymentDay = cal.get(Calendar.DAY_OF_WEEK);
        if (xPaymentMethod.equals("D")) xPaymentDay = 1;
        if (xPaymentMethod.equals("W")) xPaymentDay = cal.get(Calendar.DAY_OF_WEEK);
        if (xPaymentMethod.equals("K")) xPaymentDay = cal.get(Calendar.DAY_OF_WEEK);
        if ((xPaymentMethod.equals("M"))
                || (xPaymentMethod.equals("Q"))
                || (xPaymentMethod.equals("B"))
                || (xPaymentMethod.equals("Y"))
        ) {
            xPaymentDay = cal.get(Calendar.DATE);

            // Day 31 becomes 30, and in February day 28 or 29 also becomes 30; day 15 in any month
            // stays 15.
            xPaymentDay = xPaymentDay > 30 ? 30 : (xPaymentDay >= 28 && cal.get(Calendar.MONTH) == Calendar.FEBRUARY) ? 30 : xPaymentDay; // don't allow pass end of the month
        }

        if (xPaymentMethod.equals("T")) {
            xPaymentDay = cal.get(Calendar.DATE);
            xPaymentDay = xPaymentDay > 30 ? 30 : (xPaymentDay >= 28 && cal.get(Calendar.MONTH) == Calendar.FEBRUARY) ? 30 : xPaymentDay; // don't allow pass end of the month
            // T folds into the first half of the month: day 20 gives 5, day 15 stays 15, and day
            // 31 becomes 30 and then 15.
            xPaymentDay -= xPaymentDay <= 15 ? 0 : 15;
        }

    }

    private void getCustomerInfo() {
        customer = datasource.getCustomer(customerId);

        tvCustomerName.setText(customer.getName());
        tvBalanceAmount.setText(cu.getFormatAmountWithSymbol(customer.getCreditBalance(), customer.getCurrency()));

        // With no stored schedule the customer gets the default method from resources, payment day
        // 7 and the next date computed from today; a stored date that is today or already past is
        // advanced to the next scheduled date.
        if (customer.getScheduledDate().isEmpty()) {
            customer.setPaymentMethod(this.getString(R.string.ncust_method_default));
            customer.setPaymentDay(7);
            customer.setScheduledDate(cu.getDateLongFormat(cu.getNextSchedule(customer.getPaymentMethod(), customer.getPaymentDay(), cu.today(), 0)));
        } else if (cu.today().compareTo(cu.convertToDate(customer.getScheduledDate())) >= 0) {
            customer.setScheduledDate(customer.getNextScheduledDate());
        }

        // setExpand toggles, so the visibility check makes this only open the schedule rows for a
        // customer with zero balance, even if initSetting closed them.
        if (customer.getCreditBalance() == 0 && llMethodType.getVisibility() != View.VISIBLE) setExpand();

        xScheduledDate = customer.getScheduledDate();
        tvScheduledDate.setText(cu.getDateFormat(xScheduledDate, "{DateInstance}"));

        xTransDate = cu.todayLongFormat();
        tvTransDate.setText(cu.getDateFormat(xTransDate, "{DateInstance}"));

        xPaymentMethod = customer.getPaymentMethod();

        // The spinner position is looked up from the customer's method value; selecting it also
        // triggers onItemSelected.
        posCurrentMethod = datasource.getValuePosition(spPaymentMethod, customer.getPaymentMethod());
        spPaymentMethod.setSelection(posCurrentMethod);

        // Double.toString gives text such as "150.0", which convertToDouble reads back later.
        etPaymentAmount.setText(Double.toString(customer.getScheduledPayment()));

        // Setting the debit amount fires its watcher, so the total and summary include the
        // referenced amount.
        if (referenceAmount != 0) {
            etDebitAmount.setText(Double.toString(referenceAmount));
        }
    }

    private void showDatePicker(int currentYear, int currentMonth, int currentDay,
                                DatePickerDialog.OnDateSetListener onDate)
    {
        //hide the keyboard
        cu.hideKeyboard(this);

        DatePickerFragment date = new DatePickerFragment();
        /**
         * Set Up Current Date Into dialog
         */
        Bundle args = new Bundle();
        args.putInt("year",  currentYear);
        args.putInt("month", currentMonth);
        args.putInt("day",   currentDay);
        date.setArguments(args);
        /**
         * Set Call back to capture selected date
         */
        date.setCallBack(onDate);
        date.show(getSupportFragmentManager(), "Date Picker");
    }

    private void initSetting() {
        // With the row hidden, xTransDate stays at today's date set in getCustomerInfo.
        if (appPrefs.getEnableInputTrans()) llTransDate.setVisibility(View.VISIBLE);
        else llTransDate.setVisibility(View.GONE);

        // A referenced debit gets a concept text and an open schedule section; otherwise the
        // section is closed. Each branch checks visibility first because setExpand only toggles.
        if (!reference.equals("")) {
            if (reference.equals("InitialBalance")) {
                etDebitConcept.setText(this.getString(R.string.debit_concept_inital_balance));
            } else etDebitConcept.setText(reference);

            if (llMethodType.getVisibility() != View.VISIBLE) setExpand();
        } else {
            if (llMethodType.getVisibility() != View.GONE) setExpand();
        }
    }

    private void save() {
        double amount = 0;
        double prepaymentAmount = 0;

        try {
            // Amounts are rounded to two decimals, e.g. 12.346 becomes 1234.6, rounds to 1235 and
            // ends as 12.35; an empty field counts as 0.
            amount = etDebitAmount.getText().toString().isEmpty() ? 0 :
                     Math.round(cu.convertToDouble(etDebitAmount.getText().toString(), 0d) * 100.0) / 100.0;

            prepaymentAmount = etPrepaymentAmount.getText().toString().isEmpty() ? 0 :
                               Math.round(cu.convertToDouble(etPrepaymentAmount.getText().toString(), 0d) * 100.0) / 100.0;

            // When the debit is fully prepaid and no scheduled payment was entered, this falls
            // back to the customer's scheduled payment, then the balance, then the amount: with
            // balance 0 and no scheduled payment, a prepaid debit of 40 gives 40.
            if (prepaymentAmount > 0 &&
                amount == prepaymentAmount && xScheduledPayment == 0
            ) {
                xScheduledPayment = customer.getScheduledPayment() > 0 ? customer.getScheduledPayment() :
                                    customer.getCreditBalance()    > 0 ? customer.getCreditBalance() :
                                                                         amount;
            }

            // The in-memory customer carries the new schedule into addDebit.
            customer.setScheduledDate(xScheduledDate);
            customer.setPaymentMethod(xPaymentMethod);
            customer.setPaymentDay(xPaymentDay);
            customer.setScheduledPayment(xScheduledPayment);

            datasource.addDebit(getApplicationContext(),
                                customer,
                                xTransDate,
                                etDebitConcept.getText().toString(),
                                amount,
                                prepaymentAmount,
                                xScheduledPayment,
                                xScheduledDate,
                                "",
                                referenceNoteNumber
            );

            // set appPref values
            appPrefs.setLastUpdatedCustomerId(customer.getId());
            appPrefs.setLastUpdatedCustomerName(customer.getName());

        } catch (IllegalArgumentException e) {
            Log.i(TAG, "IllegalArgumentException");
            cu.warningDialog(this, this.getString(R.string.wd_add_debit), e.getMessage());
            return;
        } catch (Exception e) {
            Log.i(TAG, "Exception e");
            cu.warningDialog(this, this.getString(R.string.wd_add_debit), e.getMessage());
            return;
        }

        //update the activity and close
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Toggles the method row, next payment row and interval icon together; callers that need a
     * specific state check llMethodType first.
     */
    private void setExpand() {
        if (llMethodType.getVisibility() != View.GONE) {
            llMethodType.setVisibility(View.GONE);
            llNextPayment.setVisibility(View.GONE);
            ivIntervals.setVisibility(View.GONE);
        } else {
            llMethodType.setVisibility(View.VISIBLE);
            llNextPayment.setVisibility(View.VISIBLE);
            ivIntervals.setVisibility(View.VISIBLE);
        }
    }

    private void setTotal() {
        double amount = etDebitAmount.getText().toString().isEmpty() ? 0 :
                        Math.round(cu.convertToDouble(etDebitAmount.getText().toString(), 0d) * 100.0) / 100.0;

        double prepaymentAmount = etPrepaymentAmount.getText().toString().isEmpty() ? 0 :
                                  Math.round(cu.convertToDouble(etPrepaymentAmount.getText().toString(), 0d) * 100.0) / 100.0;

        // For example, balance 100, debit 50 and prepayment 20 give a total of 130.
        total = customer.getCreditBalance() + amount - prepaymentAmount;

        // A disabled payment field means the one-time method, so its single payment is set to the
        // whole total.
        if(!etPaymentAmount.isEnabled()) {
            etPaymentAmount.setText(Double.toString(total));
        }

        xScheduledPayment = etPaymentAmount.getText().toString().isEmpty() ? 0 :
                            Math.round(cu.convertToDouble(etPaymentAmount.getText().toString(), 0d) * 100.0) / 100.0;

        tvTotal.setText(cu.getFormatAmountWithSymbol(total, customer.getCurrency()));

        ivIntervals.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the icon's space in the layout; the icon only shows when there is a
        // nonzero total and payment to split under a repeating method with the schedule rows open.
        if (total == 0 || xScheduledPayment == 0 || xPaymentMethod.equals("O") || llMethodType.getVisibility() != View.VISIBLE)
            ivIntervals.setVisibility(View.INVISIBLE);

        displaySummary();
    }

    private void displaySummary() {
        // Read again here because the payment watcher calls this method directly, without
        // setTotal.
        xScheduledPayment = etPaymentAmount.getText().toString().isEmpty() ? 0 :
                            Math.round(cu.convertToDouble(etPaymentAmount.getText().toString(),0d) * 100.0) / 100.0;

        // The payment day is refreshed on every call, before the change check.
        setPaymentDay();

        // The payment day is not compared because it follows from the date and method. Since the
        // d-fields start at 0 and empty, a first call with all four inputs zero or empty renders
        // nothing and leaves the layout's own text.
        if (dTotal != total ||
                dPaymentAmount != xScheduledPayment ||
                !xScheduledDate.equals(dScheduledDate) ||
                !xPaymentMethod.equals(dPaymentMethod)
        ) {

            // A summary needs both a positive total and a positive payment; an empty scheduled
            // date falls back to today.
            if (total > 0 &&  xScheduledPayment > 0) {
                tvSummaryReport.setText(cu.getSummaryText(
                        getApplicationContext(),
                        tvCustomerName.getText().toString(),
                        total,
                        xScheduledPayment,
                        xPaymentMethod,
                        xPaymentDay,
                        xScheduledDate.isEmpty() ? cu.today() : cu.convertToDate(xScheduledDate),
                        true,
                        customer.getCurrency(),
                        xPaymentMethod.equals("O") ? this.getString(R.string.tl_summary_once) :
                                                     this.getString(R.string.tl_summary)
                    ));
            } else tvSummaryReport.setText(R.string.tl_summary_empty);

            dTotal = total;
            dPaymentAmount = xScheduledPayment;
            dScheduledDate = xScheduledDate;
            dPaymentMethod = xPaymentMethod;

        }

    }

    private void setCashOption() {
        // The schema section is shown on each toggle and hidden again only in cash mode with zero
        // balance, where the total is 0 + amount - amount = 0.
        cashOption = !cashOption;
        llSchemaSection.setVisibility(View.VISIBLE);
        if (cashOption) {
            etPrepaymentAmount.setText(etDebitAmount.getText());
            // The prepayment watcher skips setTotal while cashOption is true, so it is called
            // explicitly.
            setTotal();
            llCashOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_selected));
            tvPrepaymentLabel.setText(R.string.debit_prepayment_cash_label);
            etPrepaymentAmount.setEnabled(false);
            ivCashOption.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_paid_cash_selected, getApplicationContext().getTheme()));
            if (customer.getCreditBalance() == 0) llSchemaSection.setVisibility(View.INVISIBLE);
        } else {
            etPrepaymentAmount.setText("");
            // Here cashOption is already false, so clearing the field has run setTotal through its
            // watcher once, and this call runs it again.
            setTotal();
            llCashOption.setBackgroundColor(ContextCompat.getColor(this, R.color.note_option_unselected_cash));
            tvPrepaymentLabel.setText(R.string.debit_prepayment_label);
            etPrepaymentAmount.setEnabled(true);
            ivCashOption.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_paid_cash_unselected, getApplicationContext().getTheme()));
        }
    }

    /**
     * Opens a dialog that splits the total into a chosen number of payments in three roundings,
     * each rounded up: to cents, to whole units, and to tens. For total 100 and quantity 3 these
     * give 33.34, 34.0 and 40.0; picking one writes it to the payment field.
     */
    private void setIntervals() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.popup_intervals);
        dialog.setTitle(R.string.interval_title);
        dialog.setCancelable(true);

        TextView tvIntervalTotal;
        final EditText etIntervalQuantity;
        final RadioButton rbIntervalDecimal, rbIntervalInteger, rbIntervalByTen;
        Button cancelButton;

        tvIntervalTotal =    (TextView)dialog.findViewById(R.id.tvIntervalTotal);
        etIntervalQuantity = (EditText)dialog.findViewById(R.id.etIntervalQuantity);
        rbIntervalDecimal =  (RadioButton)dialog.findViewById(R.id.rbIntervalDecimal);
        rbIntervalInteger =  (RadioButton)dialog.findViewById(R.id.rbIntervalInteger);
        rbIntervalByTen =    (RadioButton)dialog.findViewById(R.id.rbIntervalByTen);
        cancelButton =       (Button)dialog.findViewById(R.id.bIntervalCancel);

        tvIntervalTotal.setText(cu.getFormatAmountWithSymbol(total, customer.getCurrency()));

        rbIntervalDecimal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The quantity is truncated to an int, and zero, negative or unreadable input
                // counts as 1, so the whole total becomes one payment.
                int quantity = cu.convertToDouble(etIntervalQuantity.getText().toString(),0d).intValue();
                quantity = quantity <= 0 ? 1 : quantity;
                // Writing the payment field fires its watcher, which refreshes the summary.
                etPaymentAmount.setText(Double.toString(Math.ceil(total / quantity * 100.0) / 100.0));
                dialog.dismiss();
            }
        });

        rbIntervalInteger.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int quantity = cu.convertToDouble(etIntervalQuantity.getText().toString(),0d).intValue();
                quantity = quantity <= 0 ? 1 : quantity;
                etPaymentAmount.setText(Double.toString(Math.ceil(total / quantity)));
                dialog.dismiss();
            }
        });

        rbIntervalByTen.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int quantity = cu.convertToDouble(etIntervalQuantity.getText().toString(),0d).intValue();
                quantity = quantity <= 0 ? 1 : quantity;
                etPaymentAmount.setText(Double.toString(Math.ceil(total / quantity / 10) * 10));
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        etIntervalQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The labels are reset to a zero amount first, so they show zero whenever the
                // quantity or the total is 0.
                rbIntervalDecimal.setText(cu.getFormatAmountWithSymbol(0, customer.getCurrency()));
                rbIntervalInteger.setText(cu.getFormatAmountWithSymbol(0, customer.getCurrency()));
                rbIntervalByTen.setText(cu.getFormatAmountWithSymbol(0, customer.getCurrency()));

                double quantity = Math.round(cu.convertToDouble(s.toString(), 0d) * 100.0) / 100.0;

                if (quantity != 0 && total != 0) {
                    rbIntervalDecimal.setText(cu.getFormatAmountWithSymbol(Math.ceil(total / quantity * 100.0) / 100.0, customer.getCurrency()));
                    rbIntervalInteger.setText(cu.getFormatAmountWithSymbol(Math.ceil(total / quantity), customer.getCurrency()));
                    rbIntervalByTen.setText(cu.getFormatAmountWithSymbol(Math.ceil(total / quantity / 10) * 10, customer.getCurrency()));
                }

            }
        });

        // Setting "1" fires the watcher and fills the labels; with a scheduled payment the
        // quantity becomes the number of payments needed, e.g. total 130 and payment 50 give
        // ceil(2.6) = 3.
        etIntervalQuantity.setText("1");
        if (xScheduledPayment > 0) etIntervalQuantity.setText(Integer.toString((int) Math.ceil(total / xScheduledPayment)));

        dialog.show();
    }

}
