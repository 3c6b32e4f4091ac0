/*
 * Shows one customer's balance screen and launches the screens that change that customer. The
 * screen shows the name, credit balance, pending amount, schedule dates, photo and a list of
 * active transactions. onCreate runs start(), which opens the DataSource, reads customer_id from
 * the intent, finds the views, wires listeners, then calls getCustomerInfo and getListTransactions
 * in that order, since the transaction query uses the customer object the first call fills. Apply,
 * add-debit, reschedule, notes and customer-detail are opened for a result, and onActivityResult
 * reloads both parts when they return. onPause closes the database and stamps the application's
 * mLastPause, which onResume compares with MAX_WAIT_LOCK to decide whether to open the PIN lock
 * screen.
 */
package com.zenvefen.cobradorapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Note;
import com.zenvefen.cobradorapp.bl.Transaction;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.imageview.ShapeableImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity for a single customer, keyed by the customer_id extra; click handlers and dialogs read
 * the customer field, which holds the row most recently loaded by getCustomerInfo and is replaced
 * on each refresh.
 */
public class CustomerBalance extends AppCompatActivity{

    CustomUtilities cu = new CustomUtilities();
    /**
     * Starts as an empty Customer so the field is non-null before the first load; getCustomerInfo
     * overwrites it with the row for customerId.
     */
    Customer customer = new Customer();

    ListView lvBalanceDetail;

    TextView tvBalanceCustomerNameLabel, tvBalanceSchedule, tvBalanceCurrentSchedule;
    TextView tvBalanceAmount,tvBalancePaymentAmount;
    ImageView ivBalanceAdd,ivBalanceApply;

    ShapeableImageView sivCustomerPic;
    ExtendedFloatingActionButton faeNotesCustomer;

    LinearLayout llCallIcon,llWhatsappIcon,llMapIcon,llSmartshareIcon,llRescheduleIcon,llPrintIcon;
    FrameLayout flCallIcon, flWhatsappIcon, flMapIcon;
    ImageView ivCallIcon, ivWhatsappIcon, ivMapIcon;

    View.OnClickListener listenerBalanceApply = null;
    View.OnClickListener listenerBalanceAddDebit = null;
    /**
     * Set by goCancelTrans while a delete confirmation is open and cleared by the dialog's dismiss
     * listener and by onResume, so repeated row taps cannot stack several dialogs.
     */
    boolean blockedCancelTrans = false;

    /**
     * Stays 0 when the intent has no extras; if no customer is found for the id, getCustomerInfo
     * finishes the activity.
     */
    double customerId = 0;
    private MyApplication myApp;
    private DataSource datasource;
    private AppPrefs appPrefs;

    private String TAG = "CustomerBalance";

    //ToolBar
    private Toolbar tbMain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_balance);
        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        // start() reaches prepareObjects, which resets mLastPause to 0, so the value captured just
        // above would be lost unless written back afterwards.
        start();
        // Only a restored instance gets the old stamp back; a fresh launch keeps 0, which onResume
        // treats as not yet paused and so does not lock.
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_customer_balance, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each toolbar item calls the same helper as the matching icon in the row of shortcut
        // buttons, so both entry points behave the same way.
        switch (item.getItemId()) {
            // The up arrow enabled in setAppTheme arrives here and simply closes the screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.ai_call:
                goPreviousCallIntent(false);
                break;
            case R.id.ai_whatsapp:
                goPreviousCallIntent(true);
                break;
            case R.id.ai_map:
                goPreviousMapIntent();
                break;
            case R.id.ai_customer_edit:
                goCustomerDetail();
                break;
            case R.id.ai_smartshare:
                goSmartShareActivity(MyApplication.SMARTSHARE_MODE_SHARE);
                break;
            case R.id.ai_smartshare_print:
                goSmartShareActivity(MyApplication.SMARTSHARE_MODE_PRINT);
                break;
            case R.id.ai_move_schedule:
                goMoveSchedule();
            default:
        }
        // Every item, known or not, is reported as handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onPause closed the database when the child screen came to the front, and
        // onActivityResult runs before onResume, so the connection must be reopened here before
        // any reload reads from it.
        if (!datasource.isOpen())
            datasource.open();

        // Apply (50), Add Debit (60) or Reschedule (70) returned OK, or Notes (120) closed: refresh transactions list
        if ((requestCode==MyApplication.APPLY_CODE)||(requestCode==MyApplication.ADD_DEBIT_CODE)||(requestCode==MyApplication.RESCHEDULE_CODE)||(requestCode==MyApplication.NOTES_CODE)) {
            // Notes triggers a reload whatever its result code, while apply, add-debit and
            // reschedule reload only on RESULT_OK; getCustomerInfo also re-reads notes, so the fab
            // icon follows any note change.
            if (resultCode == RESULT_OK || requestCode == MyApplication.NOTES_CODE) {
                getCustomerInfo();
                getListTransactions();
            }
        }
        // Customer Detail (20): refresh on OK, close activity on result 200
        if (requestCode==MyApplication.CUSTOMER_DETAIL_CODE) {
            if (resultCode == RESULT_OK)  {
                getCustomerInfo();
                getListTransactions();
            }
            // The customer no longer exists, so nothing is reloaded; the datasource is closed and
            // the screen finishes.
            if (resultCode == MyApplication.CUSTOMER_DELETED) {
                datasource.close();
                finish();
            }
        }
    }

    @Override
    protected void onResume(){
        // Reopens the connection that onPause closed; on the first resume after onCreate it is
        // still open from prepareObjects and the open call is skipped.
        if (!datasource.isOpen())
            datasource.open();
        super.onResume();

        // Calculate elapsed time and lock app if needed
        if (appPrefs.getPinEnable()) {
            long lockElapsed = System.currentTimeMillis() - myApp.mLastPause;
            // A stamp of 0 blocks the lock even though the elapsed value would then be huge. For
            // example, with a limit of 60000 ms, returning 90000 ms after onPause gives
            // lockElapsed 90000 and opens the lock screen, while returning after 30000 ms does
            // not.
            if ((lockElapsed > myApp.MAX_WAIT_LOCK) && (myApp.mLastPause!=0)) {
                // lock app
                Intent i = new Intent(getApplicationContext(), Initiation.class);
                // The lock screen is started with the LOCKED-ACTION extra set; this activity is
                // not finished and stays underneath it.
                i.putExtra("LOCKED-ACTION", true);
                startActivity(i);
            }
        }
        // Resets the delete guard on every resume, so a row tap after returning can open the
        // confirmation again.
        blockedCancelTrans = false;
    }

    @Override
    protected void onPause(){
        // Close datasource
        datasource.close();
        // Closing on every pause means the database is shut while child screens run;
        // onActivityResult and onResume reopen it before reading.
        super.onPause();

        // onResume measures the lock timeout from this shared application field, so it is written
        // on every pause.
        myApp.mLastPause = System.currentTimeMillis();
    }

    //--------------------------------------------------------------------------
    // Start and load data
    //--------------------------------------------------------------------------
    private void start() {
        // Order matters: prepareObjects opens the datasource and reads customerId, initLayout
        // finds views before prepareListener attaches to them, and both loaders need the views and
        // the open database.
        setAppTheme();
        prepareObjects();
        initLayout();
        prepareListener();

        // Get data
        getCustomerInfo();
        // Runs after getCustomerInfo because the transaction query takes the customer object just
        // loaded.
        getListTransactions();
    }

    private void setAppTheme(){
        //Iniciamos ToolBar
        tbMain =  findViewById(R.id.toolbar);
        setSupportActionBar(tbMain);
        // Shows the up arrow, which onOptionsItemSelected handles as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    // Create and initialize needed objects
    // -------------------------------------------------------------------------------------------
    private void prepareObjects()
    {
        // App global variables controlled when locked
        myApp = (MyApplication) getApplication();
        // Resets the shared pause stamp so a newly created screen does not lock on its first
        // onResume; onCreate restores the previous value for recreated instances.
        myApp.mLastPause = 0;
        appPrefs = new AppPrefs(this);

        // Create object to access database
        datasource = new DataSource(this);
        // Opened here for the initial load; after that, onPause and onResume close and reopen it.
        datasource.open();

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            // getDouble returns 0.0 when the key is missing, which leaves customerId at 0.
            customerId = bundle.getDouble("customer_id");
        }
    }

    // Find the layout views
    // -------------------------------------------------------------------------------------------
    private void initLayout()
    {
        lvBalanceDetail = findViewById(R.id.lvBalanceDetail);
        tvBalanceCustomerNameLabel = findViewById(R.id.tvBalanceCustomerNameLabel);
        tvBalanceAmount = findViewById(R.id.tvBalanceAmount);
        tvBalanceSchedule = findViewById(R.id.tvBalanceSchedule);
        tvBalanceCurrentSchedule = findViewById(R.id.tvBalanceCurrentSchedule);
        tvBalancePaymentAmount = findViewById(R.id.tvBalancePaymentAmount);
        ivBalanceAdd = findViewById(R.id.ivBalanceAdd);
        ivBalanceApply = findViewById(R.id.ivBalanceApply);

        sivCustomerPic = findViewById(R.id.sivCustomerPic);
        // Tapping the photo opens the customer detail editor, the same as the edit menu item.
        sivCustomerPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goCustomerDetail();
            }
        });

        faeNotesCustomer = findViewById(R.id.faeNotesCustomer);
        // The fab opens the notes screen; its icon is chosen by getOpenNotes.
        faeNotesCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNotesIntent();
            }
        });

        llCallIcon = findViewById(R.id.llCallIcon);
        ivCallIcon = findViewById(R.id.ivCallIcon);
        flCallIcon = findViewById(R.id.flCallIcon);
        llWhatsappIcon = findViewById(R.id.llWhatsappIcon);
        ivWhatsappIcon = findViewById(R.id.ivWhatsappIcon);
        flWhatsappIcon = findViewById(R.id.flWhatsappIcon);
        llMapIcon = findViewById(R.id.llMapIcon);
        ivMapIcon = findViewById(R.id.ivMapIcon);
        flMapIcon = findViewById(R.id.flMapIcon);
        llSmartshareIcon = findViewById(R.id.llSmartshareIcon);
        llRescheduleIcon = findViewById(R.id.llRescheduleIcon);
        llPrintIcon = findViewById(R.id.llPrintIcon);
    }

    // Prepare listener function for the views (do onclick etc)
    // -------------------------------------------------------------------------------------------
    private void prepareListener()
    {
        listenerBalanceApply = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goActivityApply();
            }
        };
        // Listeners are kept in fields as well as attached to the apply and add icons.
        ivBalanceApply.setOnClickListener(listenerBalanceApply);

        listenerBalanceAddDebit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goActivityAddDebit();
            }
        };
        ivBalanceAdd.setOnClickListener(listenerBalanceAddDebit);

        // Set list view on click action
        lvBalanceDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View vwClicked, int position, long itemIdInList) {
                // Access last rows layout item

                TextView tvTransactionConcept = vwClicked.findViewById(R.id.tvTransactionConcept);
                ImageView ivCancel = vwClicked.findViewById(R.id.ivCancelTrans);
                // Taps on rows whose cancel icon is not visible do nothing; only rows showing
                // ivCancelTrans lead to a delete confirmation.
                if (ivCancel.getVisibility()==View.VISIBLE) {
                    // The transaction id comes from the tag on tvTransactionConcept, parsed with
                    // Double.valueOf, so the tag must be set and numeric; a tag of "42" becomes
                    // 42.0.
                    double idTransaction = Double.valueOf(tvTransactionConcept.getTag().toString());
                    goCancelTrans(idTransaction);
                }
            }
        });

        llCallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPreviousCallIntent(false);
            }
        });
        llWhatsappIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPreviousCallIntent(true);
            }
        });
        llSmartshareIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSmartShareActivity(MyApplication.SMARTSHARE_MODE_SHARE);
            }
        });
        llRescheduleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMoveSchedule();
            }
        });
        llPrintIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSmartShareActivity(MyApplication.SMARTSHARE_MODE_PRINT);
            }
        });
        llMapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPreviousMapIntent();
            }
        });

    }

    // Ask if user wants to cancel (Delete) transactions selected
    // -------------------------------------------------------------------------------------------
    private void goCancelTrans(final double idTransaction) {
        Log.w("CusomerBalance","goCancelTrans-1");
        // Returns early while a confirmation is already open, so two quick taps on the list cannot
        // queue two dialogs.
        if (blockedCancelTrans)
            return;

        blockedCancelTrans = true;
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(R.string.trans_delete_title);
        builder1.setMessage(R.string.trans_delete_msg);
        builder1.setIcon(R.drawable.ic_warning_message);
        builder1.setCancelable(true);
        builder1.setPositiveButton(R.string.option_yes,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)  {
                // Yes deletes the transaction and reloads the screen; the dialog closes by itself
                // after the button press.
                cancelTrans(idTransaction);
            }
        });
        builder1.setNegativeButton(R.string.option_no,new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No only cancels; the dismiss listener below still runs and clears the guard.
                dialog.cancel();
            }
        });
        // Dismiss fires after Yes, No, back or an outside touch alike, so the guard is cleared
        // whenever the dialog closes.
        builder1.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                blockedCancelTrans = false;
            }
        });
        builder1.show();
    }

    // Cancel (delete) the transactions selected
    // -------------------------------------------------------------------------------------------
    private void cancelTrans(final double idTransaction) {
        // first process transaction cancelation
        datasource.deleteTransactions(idTransaction);
        // then refresh transactions list
        getCustomerInfo();
        // The header figures and the list are both re-read from the database after the delete,
        // customer first because the list query uses the refreshed object.
        getListTransactions();
    }

    // Call Apply Activity to apply new payment and create new transaction for the user
    // -------------------------------------------------------------------------------------------
    private void goActivityApply()
    {
        Intent i = new Intent(this, Apply.class);
        i.putExtra("customer_id", customerId);
        // Started for a result with APPLY_CODE so onActivityResult reloads the screen when it
        // returns OK.
        startActivityForResult(i, MyApplication.APPLY_CODE);
    }

    // Call Debit Activity to add new debit transaction for the user
    // -------------------------------------------------------------------------------------------
    private void goActivityAddDebit()
    {
        Intent i = new Intent(this, AddDebit.class);
        i.putExtra("customer_id", customerId);
        // Started with ADD_DEBIT_CODE; a RESULT_OK return reloads the header and the list.
        startActivityForResult(i, MyApplication.ADD_DEBIT_CODE);
    }

    // Read transactions list and show it to the user
    // -------------------------------------------------------------------------------------------
    private void getListTransactions()
    {
        // Loads rows for the customer object last read by getCustomerInfo, so it must run after
        // that method.
        boolean onlyActives = true;   // true: only active transactions, false: all transactions
        boolean descOrder   = false;  // true: Descendant order, false: Ascendant

        // Read transactions stored in DB
        ArrayList<Transaction> values = datasource.getAllTransactions(customer, onlyActives, descOrder);
        // The second argument is lastTransactionFIRST, so index 0 is the newest row not deleted.
        // An empty list passes 0 to the adapter.
        double lastTransaction = 0;
        // With no active transactions the list is empty and lastTransaction stays 0.
        if (values.size()>0){
            lastTransaction = values.get(0).getId();
        }
        // Call array adapter that will fill listview with retrieved items
        TransactionsArrayAdapter adapter = new TransactionsArrayAdapter(this, values, lastTransaction, customer);
        // A new adapter is built on every refresh and replaces the previous one; it receives
        // lastTransaction and the customer along with the rows.
        lvBalanceDetail.setAdapter(adapter);
    }

    /**
     * Re-reads the customer row and repaints the header, the schedule dates, the photo, the
     * contact icons and the notes fab; it runs at start and after every child screen or delete
     * that can change data.
     */
    private void getCustomerInfo()
    {
        // find customer position and Reads customer data
        customer = datasource.getCustomer(customerId);
        // If no row matches customerId the screen finishes and returns before touching any view.
        if (customer==null) {
            finish();
            return;
        }

        tvBalanceCustomerNameLabel.setText(customer.getName());
        // Both amounts are formatted with the customer's own currency.
        tvBalanceAmount.setText(cu.getFormatAmountWithSymbol(customer.getCreditBalance(), customer.getCurrency()));
        tvBalanceSchedule.setText(cu.getDateFormat(customer.getScheduledDate(),"{DateInstance}"));
        tvBalancePaymentAmount.setText(cu.getFormatAmountWithSymbol(customer.getPendingAmount(), customer.getCurrency()));

        // Print reschedule date
        tvBalanceSchedule.setTextColor(Color.GRAY);
        // OR-ing the strike flag on each refresh is harmless because setting it twice has the same
        // result.
        tvBalanceSchedule.setPaintFlags(tvBalanceSchedule.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        // An empty rescheduled date means no reschedule, so the current field shows the scheduled
        // date and the struck field is hidden. Example: scheduled day 10 and rescheduled day 15
        // shows day 15 plainly and day 10 struck through.
        if (customer.getRescheduledDate().equals("")){
            tvBalanceCurrentSchedule.setText(cu.getDateFormat(customer.getScheduledDate(),"{DateInstance}"));
            tvBalanceSchedule.setVisibility(View.GONE);
        }else {
            tvBalanceCurrentSchedule.setText(cu.getDateFormat(customer.getRescheduledDate(),"{DateInstance}"));
            tvBalanceSchedule.setVisibility(View.VISIBLE);
        }

        // View customer Picture
        setCustomerImage(customer.getImage());

        // Set Icons Background
        flCallIcon.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.balance_circle_icon));
        ivCallIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // Call and WhatsApp both depend only on the mobile number, so both dim when it is empty.
        if (customer.getMobile().equals("")){
            flCallIcon.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.balance_circle_icon_blur));
            ivCallIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIconBlur), PorterDuff.Mode.SRC_IN);
        }

        flWhatsappIcon.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.balance_circle_icon));
        ivWhatsappIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        if (customer.getMobile().equals("")){
            flWhatsappIcon.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.balance_circle_icon_blur));
            ivWhatsappIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIconBlur), PorterDuff.Mode.SRC_IN);
        }

        flMapIcon.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.balance_circle_icon));
        ivMapIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        // The map icon dims only when both the address and the latitude are empty; either one is
        // enough for goMapIntent to build a query.
        if ((customer.getAddress().equals(""))&&(customer.getMapLatitude().equals(""))){
            flMapIcon.setBackground(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.balance_circle_icon_blur));
            ivMapIcon.setColorFilter(ContextCompat.getColor(this, R.color.colorIconBlur), PorterDuff.Mode.SRC_IN);
        }
        // The notes state is reloaded with the customer, so every refresh path also updates the
        // fab icon.
        getOpenNotes();
    }

    //--------------------------------------------------------------------------
    // Person image functions
    //--------------------------------------------------------------------------
    private void setCustomerImage(String customerImage){
        // With no stored image name the default drawable becomes the background and, if contacts
        // permission was already granted, a contact photo matched by mobile number is drawn on
        // top; no permission is requested here.
        if (customerImage.equals("")) {
            sivCustomerPic.setBackgroundResource(R.drawable.customer_main);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                Bitmap bitPhoto = CustomUtilities.retrieveContactPhoto(this, customer.getMobile());
                if (bitPhoto!=null)
                    sivCustomerPic.setImageBitmap(bitPhoto);
            }
        } else {
            File img;
            // Stored images are looked up by file name in the app's Images folder; if the file is
            // missing the view is left as it was, without the default background.
            img = new File(cu.getAppPath(this,"Images"), customerImage);
            if(img.exists()) {
                sivCustomerPic.setImageBitmap(BitmapFactory.decodeFile(img.getPath()));
            }
        }
    }

    //--------------------------------------------------------------------------
    // Get last note alert and set main fab icon
    //--------------------------------------------------------------------------
    private void getOpenNotes(){
        // Set open notes
        Note noteAlert = datasource.getNoteOldestAlert(customerId);
        // An oldest alert at level 3 or more turns the fab into a yellow bell; a lower level or no
        // alert at all gives the white notes icon.
        if (noteAlert != null && noteAlert.getAlert().level>=3){
            faeNotesCustomer.setIcon(AppCompatResources.getDrawable(this, R.drawable.baseline_notifications_24));
            faeNotesCustomer.setIconTintResource(R.color.yellow);
        } else {
            faeNotesCustomer.setIcon(AppCompatResources.getDrawable(this, R.drawable.baseline_notes_ext));
            faeNotesCustomer.setIconTintResource(R.color.white);
        }
    }

    //--------------------------------------------------------------------------
    // Call Move Schedule Activity
    //--------------------------------------------------------------------------
    private void goMoveSchedule(){
        Intent i = new Intent(this, Reschedule.class);
        i.putExtra("customer_id", customerId);
        // RESCHEDULE_CODE makes onActivityResult reload the dates when the reschedule screen
        // returns OK.
        startActivityForResult(i, MyApplication.RESCHEDULE_CODE);
    }

    //--------------------------------------------------------------------------
    // Call Customer Detail
    //--------------------------------------------------------------------------
    private void goCustomerDetail()
    {
        Intent iCustomerDetail = new Intent(this, CustomerDetail.class);
        iCustomerDetail.putExtra("customer_id", customerId);
        // CUSTOMER_DETAIL_CODE lets onActivityResult refresh on OK or close this screen on
        // CUSTOMER_DELETED.
        startActivityForResult(iCustomerDetail , MyApplication.CUSTOMER_DETAIL_CODE);
    }

    //--------------------------------------------------------------------------
    // Warn when customer mobile is empty (unless tip disabled), then call
    //--------------------------------------------------------------------------
    private void goPreviousCallIntent(final boolean isWhatsapp){
        // The tip appears only while MobileEmpty is enabled and the mobile is empty. Both buttons
        // still continue to goCallIntent; "not show again" turns the tip off first, and with a
        // filled mobile or the tip off the call goes straight through.
        if ((appPrefs.getIsTipEnable("MobileEmpty"))&&(customer.getMobile().equals(""))) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(R.string.balance_mobile_empty_title);
            builder1.setMessage(R.string.balance_mobile_empty_message);
            builder1.setIcon(R.drawable.ic_info);
            builder1.setCancelable(true);
            builder1.setNegativeButton(R.string.generic_not_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appPrefs.setTipsEnable("MobileEmpty", false);
                    dialog.cancel();
                    goCallIntent(isWhatsapp);
                }
            });
            builder1.setPositiveButton(R.string.generic_continue,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    goCallIntent(isWhatsapp);
                }
            });
            builder1.show();
        } else {
            goCallIntent(isWhatsapp);
        }
    }

    // Call customer mobile number
    // -------------------------------------------------------------------------------------------
    private void goCallIntent(boolean isWhatsapp) {
        // The WhatsApp path opens a chat through a send URL; the other path only fills the dialer.
        if (isWhatsapp){
            PackageManager pm=getPackageManager();
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);

            try {
                // Get mobile and check if contains code, otherwise add default country
                String numberMobile = customer.getMobile();
                // A number without "+" is treated as local and gets a country prefix from
                // getPhoneCountry, placed in front of the number.
                if (!numberMobile.contains("+")){
                    // Use network country if configured, otherwise device locale country
                    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    String phoneCountryCode;
                    // The network country is used when it is neither null nor empty; otherwise the
                    // device's default locale country is used.
                    if (tm.getNetworkCountryIso() != null && (!tm.getNetworkCountryIso().equals(""))) {
                        phoneCountryCode = tm.getNetworkCountryIso();
                    } else {
                        phoneCountryCode = Locale.getDefault().getCountry();
                    }
                    String phoneCountryPrefix = CustomUtilities.getPhoneCountry(phoneCountryCode);
                    numberMobile = phoneCountryPrefix + numberMobile;
                }
                String toNumber = "https://api.whatsapp.com/send?phone=" + numberMobile;

                // Use business or normal WhatsApp
                String packagePrefName = "com.whatsapp";
                // The business preference picks which WhatsApp package is tried first; the other
                // one is tried second.
                if (appPrefs.getEnableWhatsAppBusiness()){
                    packagePrefName = "com.whatsapp.w4b";
                }
                sendIntent.setPackage(packagePrefName);

                sendIntent.setData(Uri.parse(toNumber));
                // Check if preferred WhatsApp is installed, if not try the other one
                if (sendIntent.resolveActivity(pm) != null) {
                    startActivity(sendIntent);
                } else {
                    // Check other WhatsApp installed, if not say WhatsApp not installed
                    packagePrefName = "com.whatsapp.w4b";
                    if (appPrefs.getEnableWhatsAppBusiness()){
                        packagePrefName = "com.whatsapp";
                    }
                    sendIntent.setPackage(packagePrefName);
                    if (sendIntent.resolveActivity(pm) != null) {
                        startActivity(sendIntent);
                    } else {
                        // Shown only when neither package can handle the intent.
                        Toast.makeText(this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                // Errors while building or launching the intent are printed and the user gets no
                // message.
                e.printStackTrace();
            }
        } else {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission; the user places the call.
            String number = "tel:" + customer.getMobile();
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(number));
            startActivity(callIntent);
        }
    }

    /**
     * type is sent as the mode extra; the screen is started without a result code, so returning
     * from it does not trigger a reload here.
     */
    private void goSmartShareActivity(int type)
    {
        Intent iSmartshare;
        iSmartshare = new Intent(this, Smartshare.class);
        // Send customer id to see or modify
        iSmartshare.putExtra("customer_id" ,customerId);
        iSmartshare.putExtra("mode" ,type);
        startActivity(iSmartshare);
    }

    //--------------------------------------------------------------------------
    // Call google map and show customer address in map
    //--------------------------------------------------------------------------
    private void goPreviousMapIntent(){
        // Same pattern as the mobile tip: shown only while AddressEmpty is enabled and both the
        // address and the latitude are empty, and both buttons continue to goMapIntent.
        if ((appPrefs.getIsTipEnable("AddressEmpty"))&&((customer.getAddress().equals(""))&&(customer.getMapLatitude().equals("")))) {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
            builder1.setTitle(R.string.balance_address_empty_title);
            builder1.setMessage(R.string.balance_address_empty_message);
            builder1.setIcon(R.drawable.ic_info);
            builder1.setCancelable(true);
            builder1.setNegativeButton(R.string.generic_not_show_again, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    appPrefs.setTipsEnable("AddressEmpty", false);
                    dialog.cancel();
                    goMapIntent();
                }
            });
            builder1.setPositiveButton(R.string.generic_continue,new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    goMapIntent();
                }
            });
            builder1.show();
        } else {
            goMapIntent();
        }
    }

    // Call google map and show customer address in map
    // -------------------------------------------------------------------------------------------
    private void goMapIntent() {
        PackageManager pm = getPackageManager();
        try {
            String search = "";  // latitude,longitude
            // Used only as an install check: a missing maps package throws NameNotFoundException,
            // which jumps to the install toast without building an intent.
            pm.getPackageInfo("com.google.android.apps.maps", PackageManager.GET_META_DATA);
            // if Mapa was added in the customer edition, search for lat/long
            if (!customer.getMapLatitude().equals("")) {
                search = customer.getMapLatitude() + "," + customer.getMapLongitude();
            }

            Uri gmmIntentUri = null;

            // Example: latitude 10.5 and longitude -66.9 give the query geo:0,0?q=10.5,-66.9;
            // without coordinates the address text is URI-encoded into the query instead.
            if (search.equals("")) {
                gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(customer.getAddress()));
            } else {
                gmmIntentUri = Uri.parse("geo:0,0?q=" + search);
            }
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Pinned to the same maps package that was checked above.
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(this, R.string.balance_install_google_map, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------
    // Call Notes Activity
    //--------------------------------------------------------------------------
    private void goNotesIntent()
    {
        Intent iNotesIntent = new Intent(this, Notes.class);
        iNotesIntent.putExtra("customer_id", customerId);
        // NOTES_CODE makes onActivityResult reload the customer and the fab icon whatever result
        // the notes screen returns.
        startActivityForResult(iNotesIntent , MyApplication.NOTES_CODE);
    }
}
