/*
 * Records a non-payment action for one customer: rescheduling to a picked date, moving to one of
 * the customer's upcoming scheduled dates, or changing the payment schema (method, amount and
 * first date). onCreate runs start(), whose steps depend on their order. Listeners are built
 * before views are bound, and views before the customer is loaded and defaults are applied. The
 * user's choices live in the x-prefixed fields, and save() passes them to DataSource.addNonPayment
 * with the matching option constant. The datasource is closed in onPause and reopened where
 * needed. The pause time is kept on the application object so onResume can send the user to the
 * PIN lock.
 */
package com.zenvefen.cobradorapp;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.DatePickerFragment;
import com.zenvefen.cobradorapp.bl.ListDescription;

import java.util.Calendar;
import java.util.LinkedList;

public class Reschedule extends AppCompatActivity {
    /**
     * Variables definition
     */

    CustomUtilities cu = new CustomUtilities();

    /**
     * Empty placeholder until getCustomerInfo replaces it with the stored record; later steps read
     * this field.
     */
    Customer customer = new Customer();

    /**
     * Read from the "customer_id" extra as a double; stays 0 if the extra is absent.
     */
    double customerId = 0;
    String reference = "";

    //View Declaration
    private Toolbar tbMain;

    TextView tvCustomerName,
            tvCurrentScheduledDate,
            tvCurrentRescheduledDate,
            tvRescheduledDate,
             tvScheduledDate,
             tvMoveDate,
             tvSummaryReport,
            tvPending,
            tvTransDate;
    EditText etPaymentAmount, etRescheduleConcept;
    LinearLayout llSchema,
            llMove,
            llTransDate,
            llCurrentReschedule,
            llReschedule;
    Spinner spPaymentMethod,
            spMoveDate;
    CheckBox cbAddWarning;
    private AppPrefs appPrefs;

    /**
     * Spinner position of the current payment method, -1 until getCustomerInfo sets it. The method
     * listener compares against it so the summary is only rebuilt when the position really
     * changes.
     */
    int posCurrentMethod = -1;


    RadioButton rbReschedule,
            rbMove, rbSchema;
    private DataSource datasource;
    private MyApplication myApp;
    View.OnClickListener listenerTransDate = null;
    View.OnClickListener listenerRescheduledDate = null;
    View.OnClickListener listenerScheduledDate = null;
    View.OnClickListener listenerReschedule = null;
    View.OnClickListener listenerMove = null;
    View.OnClickListener listenerSchema = null;
    DatePickerDialog.OnDateSetListener onDateTransDate = null;
    DatePickerDialog.OnDateSetListener onDateScheduledDate = null;
    DatePickerDialog.OnDateSetListener onDateRescheduledDate = null;


    /**
     * Chosen values kept as strings, separate from the formatted text shown in the views; save()
     * reads these, not the views.
     */
    String xTransDate = "";
    String xScheduledDate = "";
    String xRescheduledDate = "";
    String xPaymentMethod = "";
    String xMoveDate = "";

    /**
     * Derived from xScheduledDate and xPaymentMethod by setPaymentDay, which only runs inside
     * displaySummary; save() uses whatever value the last summary left here.
     */
    int xPaymentDay = 0;

    /* End Variables */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reschedule);

        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_reschedule, menu);

        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item returns true. Home finishes without saving, and only the save item writes
        // anything.
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.ai_save:
                save();
                break;
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {

        super.onResume();

        //Prepare Datasource
        if (!datasource.isOpen()){
            datasource.open();
        }
        if(appPrefs.getPinEnable()){

            // Locks only when a PIN is enabled, a pause time was recorded (non-zero) and the time
            // away exceeds MAX_WAIT_LOCK. This activity is not finished when Initiation starts.
            if ((System.currentTimeMillis() - myApp.mLastPause) > myApp.MAX_WAIT_LOCK && myApp.mLastPause !=0){
                Intent intent =  new Intent (getApplicationContext(), Initiation.class);
                intent.putExtra("LOCKED-ACTION", true);
                startActivity(intent);

            }
        }

    }

    @Override
    protected void onPause() {
        //Prepare Datasource
        datasource.close();

        // The datasource is closed before the superclass call, so every path back in must reopen
        // it.
        super.onPause();

        // Recorded on each pause and compared in onResume to decide whether to lock.
        myApp.mLastPause = System.currentTimeMillis();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Android delivers onActivityResult before onResume, so the datasource closed in onPause
        // is reopened here before any result handling can touch it.
        super.onActivityResult(requestCode, resultCode, data);

        //Prepare Datasource
        if (!datasource.isOpen()){
            datasource.open();
        }
    }

    /**
     * Objects definition
     */

    private void start(){
        // prepareListener must run before initLayout, which hands the listener fields to the
        // views; in the other order the views would get null listeners. getCustomerInfo must
        // precede initSetting, which reads the loaded customer.
        setAppTheme();
        prepareObjects();
        prepareListener();
        initLayout();
        getCustomerInfo();
        initSetting();


    }

    private void setAppTheme() {

        tbMain = findViewById(R.id.toolbar);

        setSupportActionBar(tbMain);

        // Shows the up arrow, which arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    private void prepareObjects(){

        myApp = (MyApplication)getApplication();
        // Zeroing the pause time means a fresh open never locks, because onResume requires a
        // non-zero value; onCreate restores it when recreated from saved state.
        myApp.mLastPause = 0;

        appPrefs = new AppPrefs(this);




        //Prepare Datasource
        datasource = new DataSource(this);
        datasource.open();

        Bundle extras = getIntent().getExtras();

        // Missing extras leave customerId at 0 and reference at "".
        if (extras != null){
            if(extras.containsKey("customer_id")){
                customerId = extras.getDouble("customer_id");
            }

            if(extras.containsKey("reference")){
                reference = extras.getString("reference");
            }
        }

    }

    private void initSetting(){

        appPrefs = new AppPrefs(this);

        // Only shows or hides the transaction date row; xTransDate still defaults to today and is
        // saved either way.
        if(appPrefs.getEnableInputTrans()){
            llTransDate.setVisibility(View.VISIBLE);
        }else{
            llTransDate.setVisibility(View.GONE);
        }

        // With no rescheduled date, the current scheduled date is shown in black and the
        // rescheduled row is hidden. Otherwise the scheduled date is greyed and the rescheduled
        // date shown beside it.
        if (customer.getRescheduledDate().equals("")){
            tvCurrentScheduledDate.setTextColor(Color.BLACK);
            llCurrentReschedule.setVisibility(View.GONE);
        }else{
            tvCurrentScheduledDate.setTextColor(Color.GRAY);
            llCurrentReschedule.setVisibility(View.VISIBLE);
        }

        // Starts on the reschedule option; setOption hides the other two panels and sets the
        // concept hint.
        rbReschedule.setChecked(true);
        setOption(DataSource.RESCHEDULE_OPTION);

        // Needs the customer loaded, since each entry is computed from its schedule.
        populateMoveDates();

        xTransDate = cu.todayLongFormat();
        tvTransDate.setText(cu.getDateFormat(xTransDate, "{DateInstance}"));

        // The reschedule date defaults to today until the user picks another.
        xRescheduledDate = cu.todayLongFormat();
        tvRescheduledDate.setText(cu.getDateFormat(xRescheduledDate, "{DateInstance}"));

    }

    private void initLayout(){

        tvCustomerName = findViewById(R.id.tvCustomerName);
        llTransDate = findViewById(R.id.llTransDate);
        tvTransDate = findViewById(R.id.tvTransDate);
        etRescheduleConcept = findViewById(R.id.etRescheduleConcept);
        tvCurrentScheduledDate = findViewById(R.id.tvCurrentScheduledDate);
        llCurrentReschedule = findViewById(R.id.llCurrentReschedule);
        tvCurrentRescheduledDate = findViewById(R.id.tvCurrentRescheduledDate);
        tvPending = findViewById(R.id.tvPending);
        tvRescheduledDate = findViewById(R.id.tvRescheduledDate);
        tvScheduledDate = findViewById(R.id.tvScheduledDate);
        spPaymentMethod = findViewById(R.id.spPaymentMethod);
        tvMoveDate = findViewById(R.id.tvMoveDate);
        spMoveDate = findViewById(R.id.spMoveDate);
        rbReschedule = findViewById(R.id.rbReschedule);
        rbMove = findViewById(R.id.rbMove);
        rbSchema = findViewById(R.id.rbSchema);
        llReschedule = findViewById(R.id.llReschedule);
        llMove = findViewById(R.id.llMove);
        llSchema = findViewById(R.id.llSchema);
        cbAddWarning = findViewById(R.id.cbAddWarning);
        etPaymentAmount = findViewById(R.id.etPaymentAmount);
        tvSummaryReport = findViewById(R.id.tvSummaryReport);

        rbReschedule.setOnClickListener(listenerReschedule);
        rbMove.setOnClickListener(listenerMove);
        rbSchema.setOnClickListener(listenerSchema);


        // Focusable in touch mode so the first tap gives focus. The focus listener turns that
        // focus into a click, so the date picker opens on the first tap. The window-token check
        // skips the click while the view is not attached to a window.
        tvTransDate.setFocusableInTouchMode(true);
        tvTransDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && tvTransDate.getWindowToken() != null) {
                    tvTransDate.performClick();
                }
            }
        });

        tvTransDate.setOnClickListener(listenerTransDate);

        tvRescheduledDate.setFocusableInTouchMode(true);
        tvRescheduledDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && tvRescheduledDate.getWindowToken() != null) {
                    tvRescheduledDate.performClick();
                }
            }
        });

        tvRescheduledDate.setOnClickListener(listenerRescheduledDate);

        tvScheduledDate.setFocusableInTouchMode(true);
        tvScheduledDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && tvScheduledDate.getWindowToken() != null) {
                    tvScheduledDate.performClick();
                }
            }
        });

        tvScheduledDate.setOnClickListener(listenerScheduledDate);

        spMoveDate.setFocusableInTouchMode(true);
        spMoveDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && spMoveDate.getWindowToken() != null) {
                    spMoveDate.performClick();
                }
            }
        });

        // Same tap-to-open pattern as the date fields, applied to the payment method spinner.
        spPaymentMethod.setFocusableInTouchMode(true);
        spPaymentMethod.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus && spPaymentMethod.getWindowToken() != null) {
                    spPaymentMethod.performClick();
                }
            }
        });

        // Every edit to the amount rebuilds the summary, including programmatic setText calls from
        // getCustomerInfo and the method listener.
        etPaymentAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                displaySummary();
            }
        });

        tvScheduledDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        // The method spinner gets its adapter here, before getCustomerInfo looks up and selects
        // the customer's method position.
        populateMethod();
        addListenerOnMethod();
        addListenerOnMoveDate();

    }

    private void prepareListener(){
        listenerMove = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                setOption(DataSource.MOVE_OPTION);
            }
        };

        listenerReschedule = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                setOption(DataSource.RESCHEDULE_OPTION);
            }
        };

        listenerSchema = new View.OnClickListener(){
            @Override
            public void onClick(View v){
                setOption(DataSource.SCHEMA_OPTION);

            }
        };

        // DatePicker months are zero-based, so monthOfYear + 1 gives the calendar month: index 0
        // becomes month 1. The same built string is formatted once with the display pattern for
        // the view and once as yyyy-MM-dd for the stored field.
        onDateTransDate = new DatePickerDialog.OnDateSetListener(){
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){

                tvTransDate.setText(cu.getDateFormat(Integer.toString(year)+"-"+Integer.toString(monthOfYear+1)+"-"+Integer.toString(dayOfMonth), "{DateInstance}"));
                xTransDate = cu.getDateFormat(Integer.toString(year)+"-"+Integer.toString(monthOfYear+1)+"-"+Integer.toString(dayOfMonth), "yyyy-MM-dd");
            }
        };

        listenerTransDate = new View.OnClickListener(){
            @Override
            public void onClick(View v){

                // The picker opens on the stored date, not on the displayed text.
                showDatePicker(cu.getYear(cu.convertToDate(xTransDate)),
                        cu.getMonth(cu.convertToDate(xTransDate)),
                        cu.getDay(cu.convertToDate(xTransDate)), onDateTransDate);
            }
        };

        onDateRescheduledDate = new DatePickerDialog.OnDateSetListener(){
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){

                tvRescheduledDate.setText(cu.getDateFormat(Integer.toString(year)+"-"+Integer.toString(monthOfYear+1)+"-"+Integer.toString(dayOfMonth), "{DateInstance}"));
                xRescheduledDate = cu.getDateFormat(Integer.toString(year)+"-"+Integer.toString(monthOfYear+1)+"-"+Integer.toString(dayOfMonth), "yyyy-MM-dd");
            }
        };

        listenerRescheduledDate = new View.OnClickListener(){
            @Override
            public void onClick(View v){

                showDatePicker(cu.getYear(cu.convertToDate(xRescheduledDate)),
                        cu.getMonth(cu.convertToDate(xRescheduledDate)),
                        cu.getDay(cu.convertToDate(xRescheduledDate)), onDateRescheduledDate);
            }
        };

        onDateScheduledDate = new DatePickerDialog.OnDateSetListener(){
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth){

                tvScheduledDate.setText(cu.getDateFormat(Integer.toString(year)+"-"+Integer.toString(monthOfYear+1)+"-"+Integer.toString(dayOfMonth), "{DateInstance}"));
                xScheduledDate = cu.getDateFormat(Integer.toString(year)+"-"+Integer.toString(monthOfYear+1)+"-"+Integer.toString(dayOfMonth), "yyyy-MM-dd");

                // Only the scheduled-date picker refreshes the summary, because the summary
                // depends on xScheduledDate and not on the transaction or reschedule dates.
                displaySummary();
            }
        };

        listenerScheduledDate = new View.OnClickListener(){
            @Override
            public void onClick(View v){

                showDatePicker(cu.getYear(cu.convertToDate(xScheduledDate)),
                        cu.getMonth(cu.convertToDate(xScheduledDate)),
                        cu.getDay(cu.convertToDate(xScheduledDate)), onDateScheduledDate);
            }
        };

    }

    //Fire Date DatePicker
    private void showDatePicker(int pYear, int pMonth, int pDay, DatePickerDialog.OnDateSetListener callBack){
        //Call Hide Keyboard
        CustomUtilities.hideKeyboard(this);

        // The initial date goes to DatePickerFragment as "year", "month" and "day" arguments. The
        // callback receives the chosen date.
        DatePickerFragment date = new DatePickerFragment();
        /**
         * Set Up Current Date Into dialog
         */
        Bundle args = new Bundle();
        args.putInt("year", pYear);
        args.putInt("month", pMonth);
        args.putInt("day", pDay);
        date.setArguments(args);
        /**
         * Set Call back to capture selected date
         */
        date.setCallBack(callBack);
        date.show(getSupportFragmentManager(), "Date Picker");

    }

    private void populateMoveDates(){
        LinkedList<ListDescription> list = new LinkedList<ListDescription>();

        /*Populate the Spinner*/
        for (int i = 0; i < 15; i++){

            // Only the first pass (i = 0) seeds xMoveDate, and only when empty, so the default
            // matches the spinner's initial position. Later choices come from the spinner
            // listener.
            if (xMoveDate.equals("")){
                xMoveDate = cu.getDateFormat(cu.getNextSchedule(customer, cu.today(), i), "yyyy-MM-dd");
            }

            list.add(new ListDescription(i,
                    cu.getDateFormat(cu.getNextSchedule(customer, cu.today(), i),
                    "yyyy-MM-dd")+"/"+
                    cu.getDateFormat(cu.getNextSchedule(customer, cu.today(), i),
                    "{DateInstance}")));
        }
        //Populate the spinner,
        ArrayAdapter<ListDescription> adapter = new ArrayAdapter<ListDescription>(this,
                android.R.layout.simple_spinner_item, list);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spMoveDate.setAdapter(adapter);
    }


    /**
     * Each branch unchecks the other two radio buttons, keeping exactly one checked; save() picks
     * its branch from which one is checked. The hint set here also names the default concept
     * save() uses when the field is left empty for reschedule and move.
     */
    private void setOption(int Option){

        if (Option == DataSource.RESCHEDULE_OPTION){

            llReschedule.setVisibility(View.VISIBLE);
            llMove.setVisibility(View.GONE);
            llSchema.setVisibility(View.GONE);

            rbMove.setChecked(false);
            rbSchema.setChecked(false);

            etRescheduleConcept.setHint(getString(R.string.resch_reschedule_option));
        }

        if (Option == DataSource.MOVE_OPTION){

            llReschedule.setVisibility(View.GONE);
            llMove.setVisibility(View.VISIBLE);
            llSchema.setVisibility(View.GONE);

            rbReschedule.setChecked(false);
            rbSchema.setChecked(false);

            etRescheduleConcept.setHint(getString(R.string.resch_move_option));
        }

        if (Option == DataSource.SCHEMA_OPTION){

            llReschedule.setVisibility(View.GONE);
            llMove.setVisibility(View.GONE);
            llSchema.setVisibility(View.VISIBLE);

            rbReschedule.setChecked(false);
            rbMove.setChecked(false);

            etRescheduleConcept.setHint(getString(R.string.resch_schema_option));
        }

    }

    /**
     * The customer object is changed in memory here, and save() later passes that same object to
     * the datasource.
     */
    private void getCustomerInfo(){

        //Get customer information
        customer = datasource.getCustomer(customerId);


        tvCustomerName.setText(customer.getName());
        tvCurrentScheduledDate.setText(cu.getDateFormat(customer.getScheduledDate(), "{DateInstance}"));
        tvCurrentRescheduledDate.setText(cu.getDateFormat(customer.getRescheduledDate(), "{DateInstance}"));
        tvPending.setText(cu.getFormatAmountWithSymbol(customer.getPendingAmount(), customer.getCurrency()));

        // A customer with no scheduled date gets weekly ("W") payments on Calendar.SATURDAY. The
        // first date is the next such schedule from today at offset 0.
        if (customer.getScheduledDate().isEmpty()){
            //Default to weekly payments on Saturday
            customer.setPaymentMethod("W");
            customer.setPaymentDay(Calendar.SATURDAY);
            customer.setScheduledDate(cu.getDateLongFormat(cu.getNextSchedule(customer.getPaymentMethod(), customer.getPaymentDay(), cu.today(), 0)));

        }else{
            // When today is on or after the stored scheduled date (compareTo >= 0), the schema
            // editor starts from the customer's next scheduled date instead.
            if (cu.today().compareTo(cu.convertToDate(customer.getScheduledDate())) >= 0){
                customer.setScheduledDate(customer.getNextScheduledDate());
            }
        }

        xPaymentMethod = customer.getPaymentMethod();
        // xPaymentMethod and xScheduledDate are set before the amount text below, because that
        // setText fires the watcher and displaySummary reads both fields.
        xScheduledDate = customer.getScheduledDate();

        // posCurrentMethod is stored before setSelection. When the listener fires for this initial
        // selection, pos equals posCurrentMethod, so no extra summary is built.
        posCurrentMethod = datasource.getValuePosition(spPaymentMethod, customer.getPaymentMethod());
        spPaymentMethod.setSelection(posCurrentMethod);
        etPaymentAmount.setText(Double.toString(customer.getScheduledPayment()));
        tvScheduledDate.setText(cu.getDateFormat(xScheduledDate, "{DateInstance}"));



    }

    /**
     * The branch is chosen from the checked radio button. An empty concept falls back to a default
     * label per option, and the transaction date and warning flag go into every branch.
     */
    private void save(){


        try{
            if (rbReschedule.isChecked()){

                datasource.addNonPayment(getApplicationContext(), customer, xTransDate, etRescheduleConcept.getText().toString().equals("") ? getString(R.string.resch_reschedule_option):etRescheduleConcept.getText().toString(), cbAddWarning.isChecked(), xRescheduledDate, DataSource.RESCHEDULE_OPTION);

            }else if(rbMove.isChecked()){

                // The move option keeps its date as yyyy-MM-dd from the spinner. Here it is parsed
                // with that pattern and converted with getDateLongFormat before saving.
                datasource.addNonPayment(getApplicationContext(), customer, xTransDate, etRescheduleConcept.getText().toString().equals("") ? getString(R.string.resch_move_option):etRescheduleConcept.getText().toString(), cbAddWarning.isChecked(), cu.getDateLongFormat(cu.convertToDate(xMoveDate, "yyyy-MM-dd")), DataSource.MOVE_OPTION);

            }else{

                //Prepare data to do update.
                customer.setPaymentMethod(xPaymentMethod);
                // xPaymentDay is not recomputed here; it is the value set by the last
                // displaySummary.
                customer.setPaymentDay(xPaymentDay);
                // An empty amount is saved as 0. Non-numeric text makes parseDouble throw
                // NumberFormatException, a subclass of IllegalArgumentException, so the first
                // catch handles it.
                double schedulePayment = Double.parseDouble(etPaymentAmount.getText().toString().equals("")?"0":etPaymentAmount.getText().toString());
                customer.setScheduledPayment(schedulePayment);
                customer.setScheduledDate(xScheduledDate);

                datasource.addNonPayment(getApplicationContext(), customer, xTransDate, etRescheduleConcept.getText().toString().equals("") ? getString(R.string.debit_payment_schema_label):etRescheduleConcept.getText().toString(), cbAddWarning.isChecked(), xScheduledDate, DataSource.SCHEMA_OPTION);

            }

            // Reached only when addNonPayment did not throw, so the last-updated customer is
            // stored only on success.
            appPrefs.setLastUpdatedCustomerId(customer.getId());
            appPrefs.setLastUpdatedCustomerName(customer.getName());

        }catch(IllegalArgumentException e){
            // On any failure a dialog shows the message and the method returns. The activity stays
            // open with no result set, so the user can correct and retry.
            cu.warningDialog(this, getString(R.string.wd_rescheduled), e.getMessage());
            return;
        }catch(Exception e){
            cu.warningDialog(this, getString(R.string.wd_rescheduled), e.getMessage());
            return;
        }

        // RESULT_OK is returned only after a successful save.
        setResult(RESULT_OK, new Intent());
        finish();
    }

    //Create Listener
    private void addListenerOnMoveDate(){
        //This listener keeps the selected move date from the spinner
        spMoveDate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // The item is the ListDescription built in populateMoveDates, and its value
                // becomes the move date that save() parses as yyyy-MM-dd.
                ListDescription moveDate = (ListDescription)parent.getItemAtPosition(pos);

                xMoveDate = moveDate.getValue();

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void addListenerOnMethod(){
        //This listener keeps the selected payment method from the spinner
        spPaymentMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                ListDescription method = (ListDescription)parent.getItemAtPosition(pos);

                xPaymentMethod = method.getValue();

                // For method "O" the amount field is locked and filled with the customer's credit
                // balance. That setText fires the amount watcher, which rebuilds the summary.
                if (xPaymentMethod.equals("O")){

                    etPaymentAmount.setEnabled(false);
                    etPaymentAmount.setText(Double.toString(customer.getCreditBalance()));

                } else {
                    etPaymentAmount.setEnabled(true);

                }

                // The summary is rebuilt only when the selected position changes, and the position
                // is remembered for the next comparison.
                if(posCurrentMethod!=pos){

                    displaySummary();

                }

                posCurrentMethod = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    private void populateMethod(){

        Resources res = getResources();
        String[] items = res.getStringArray(R.array.ncust_method_arrays);

        // The string array is turned into ListDescription items by the datasource, and the spinner
        // listener reads each item's value as the method code.
        LinkedList<ListDescription> list = datasource.populateListArray(items);

        // Populate the spinner,
        ArrayAdapter<ListDescription> adapter = new ArrayAdapter<ListDescription>(this,
                android.R.layout.simple_spinner_item, list);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spPaymentMethod.setAdapter(adapter);

    }

    /**
     * Maps the method code and xScheduledDate to a payment day. Codes not listed here leave
     * xPaymentDay unchanged.
     */
    private void setPaymentDay(){

        Calendar cal = Calendar.getInstance();

        cal.setTime(cu.convertToDate(xScheduledDate));

        if (xPaymentMethod.equals("O")){
            // "O", "W" and "K" all use the weekday of the scheduled date, as a Calendar constant
            // from SUNDAY (1) to SATURDAY (7).
            xPaymentDay = cal.get(Calendar.DAY_OF_WEEK);
        }

        if (xPaymentMethod.equals("D")){
            xPaymentDay = 1;
        }

        if (xPaymentMethod.equals("W")){
            xPaymentDay = cal.get(Calendar.DAY_OF_WEEK);
        }

        if (xPaymentMethod.equals("K")){
            xPaymentDay = cal.get(Calendar.DAY_OF_WEEK);
        }

        if (xPaymentMethod.equals("M") ||
                xPaymentMethod.equals("Q") ||
                xPaymentMethod.equals("B") ||
                xPaymentMethod.equals("Y")){

            // Day of month, capped at 30. Day 31 becomes 30, day 28 or 29 in February becomes 30,
            // and day 15 stays 15.
            xPaymentDay = cal.get(Calendar.DAY_OF_MONTH);

            xPaymentDay = (xPaymentDay > 30 || (xPaymentDay >= 28 && cal.get(Calendar.MONTH) == Calendar.FEBRUARY) ? 30:xPaymentDay);

        }

        if (xPaymentMethod.equals("T")){

            // Day 31, or day 28 or later in February, first becomes 15. Then anything above 15
            // loses 15, so the result is in 1..15. For example, 20 gives 5, 30 gives 15, 16 gives
            // 1 and 31 gives 15.
            xPaymentDay = cal.get(Calendar.DAY_OF_MONTH);

            xPaymentDay = (xPaymentDay > 30 || (xPaymentDay >= 28 && cal.get(Calendar.MONTH) == Calendar.FEBRUARY) ? 15:xPaymentDay);

            xPaymentDay = xPaymentDay - (xPaymentDay <= 15  ? 0 : 15);

        }

    }

    private void displaySummary() {

        // Refreshes xPaymentDay first, so the summary and a later save() use a day that matches
        // the current method and date.
        setPaymentDay();

        // A summary is built only when the credit balance and the entered amount are both above
        // zero. convertToDouble is given 0 as its fallback value.
        if (customer.getCreditBalance() > 0 && cu.convertToDouble(etPaymentAmount.getText().toString(), 0d) > 0){

            // An empty scheduled date falls back to today. Method "O" gets its own summary
            // template; every other method shares one.
            tvSummaryReport.setText(cu.getSummaryText(getApplicationContext(),
                    customer.getName(),
                    customer.getCreditBalance(),
                    cu.convertToDouble(etPaymentAmount.getText().toString(), 0d),
                    xPaymentMethod, xPaymentDay,
                    xScheduledDate.isEmpty() ? cu.today():cu.convertToDate(xScheduledDate),
                    true,
                    customer.getCurrency(),
                    getString(xPaymentMethod.equals("O")?R.string.tl_summary_once:R.string.tl_summary)));

        }else{

            tvSummaryReport.setText(R.string.tl_summary_empty);
        }


    }


}
