/*
 * An Android screen that shows a collections scorecard, with five level rows, totals, and charge
 * and payment amounts per day, week and month, all read through DataSource for one currency and an
 * optional customer group. Startup runs in a fixed order: theme, objects, layout, report. Each
 * change made in the group picker or the currency dialog re-queries and redraws the whole report.
 * A share action exports data on a worker thread, then offers two CSV files to other apps. The
 * pause timestamp kept on MyApplication drives a PIN lock when the screen comes back.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.FileGeneratorUtils;
import com.zenvefen.cobradorapp.bl.Scorecard;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity owns one DataSource, which is opened when created or resumed and closed on pause,
 * and every report or list query needs it to be open.
 */
public class ReportScorecard extends AppCompatActivity {

    private MyApplication myApp;
    private AppPrefs appPrefs;
    private DataSource datasource;
    /**
     * One shared helper, used to format amounts, build warning dialogs and resolve the app's work
     * folder path.
     */
    CustomUtilities cu = new CustomUtilities();

    private Toolbar tbMain;

    Dialog dialogCustomerGroup;
    TextView tvCustomerGroup;
    ImageView ivGroupClear;
    LinearLayout llGroupLabel;

    LinearLayout llCurrency;
    TextView tvCurrency;
    /**
     * The currency dialog is rebuilt each time it opens, and the item-click and cancel listeners
     * dismiss whichever one this field holds.
     */
    Dialog dialog;
    TextView tvCurrencyCodeCurrent;
    EditText etCurrencySearch;
    ImageView ivCurrencySearchClear;
    ImageView ivCurrencyNoData;
    ListView lvCurrencySearchList;
    Button bCurrencySearchCancel;
    /**
     * This adapter is replaced on every search keystroke, not updated in place.
     */
    CurrencyArrayAdapter adapterCurrency;

    LinearLayout llShareData;
    View.OnClickListener listenerShareData = null;

    /**
     * Request code that onRequestPermissionsResult matches to rerun the export.
     */
    static final int OPTION_EXPORT_DATA = 20;
    /**
     * Written by the export worker thread and read afterwards in the runOnUiThread callback it
     * posts, so the UI only sees values set before that post.
     */
    boolean actionError;
    String actionMsg;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_scorecard);

        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        start();
        // prepareObjects inside start() sets mLastPause to 0, and onResume treats 0 as no recorded
        // pause, so a fresh launch never locks while a recreated screen gets its saved value back.
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen. Every item returns true, so the event is
        // consumed whatever was selected.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    protected void onResume() {
        // onPause closes the data source, so it has to be reopened before anything on the resumed
        // screen queries it.
        if (!datasource.isOpen()) datasource.open();
        super.onResume();
        //Check the inactivity time by pause
        if (appPrefs.getPinEnable() && (System.currentTimeMillis() - myApp.mLastPause) > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0) {
            Intent intent = new Intent(getApplicationContext(), Initiation.class);
            intent.putExtra("LOCKED-ACTION", true);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        datasource.close();
        super.onPause();
        // Stamped after super.onPause, and onResume measures the elapsed lock time from this
        // value.
        myApp.mLastPause = System.currentTimeMillis();
    }

    /**
     * The order matters. prepareObjects must come before initLayout, which reads appPrefs and the
     * data source, and initLayout must come before showReport, which reads the currency label.
     */
    private void start() {
        setAppTheme();          //Active the default application theme
        prepareObjects();       //Initialize the objects
        initLayout();           //Initial setting of the layout
        showReport();           //Show the report
    }

    private void setAppTheme() {
        this.tbMain = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(tbMain);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void prepareObjects() {
        myApp = (MyApplication) getApplication();
        myApp.mLastPause = 0;
        appPrefs = new AppPrefs(this);
        datasource = new DataSource(this);
        // Opened here so that initLayout and the first showReport can query before onResume ever
        // runs.
        datasource.open();
    }

    private void initLayout() {
        //Search customer group
        tvCustomerGroup = (TextView) this.findViewById(R.id.tvCustomerGroup);
        tvCustomerGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { goSelectCustomerGroup(); }
        });
        llCurrency = (LinearLayout) this.findViewById(R.id.llCurrency);
        tvCurrency = (TextView) this.findViewById(R.id.tvCurrency);
        ivGroupClear = (ImageView) this.findViewById(R.id.ivGroupClear);
        ivGroupClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing stores an empty group in preferences, which hides the label, and the
                // report is then redrawn with no group filter.
                setCustomerGroup("");
                showReport();
            }
        });
        llGroupLabel = (LinearLayout) this.findViewById(R.id.llGroupLabel);
        llShareData = (LinearLayout) this.findViewById(R.id.llShareData);
        listenerShareData = new View.OnClickListener() {
            public void onClick(View v) {
                // Tapping the share area runs the export-and-share flow directly.
                askForStoragePermission(OPTION_EXPORT_DATA);
            }
        };
        llShareData.setOnClickListener(listenerShareData);
        // Re-applies the stored group so the label and its visibility match preferences, and a
        // non-empty stored group can also bring up the one-time tip.
        setCustomerGroup(getCustomerGroup());
        initCurrency();         //Initialize currency object
        setCurrencies();
    }

    private void initCurrency() {
        tvCurrency.setText("");
        // The label shows the default currency from preferences, or "---" when none is set, and
        // showReport later reads this same text as the currency filter.
        tvCurrency.setText(appPrefs.getDefaultCurrency().equals("") ? "---" : appPrefs.getDefaultCurrency());
        llCurrency.setVisibility(View.VISIBLE);
        tvCurrency.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { goSelectCurrency(); }
        });
    }

    /**
     * Builds a new searchable currency dialog on each call and rebinds all the dialog view fields
     * to it.
     */
    private void goSelectCurrency() {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.select_currency);
        dialog.setTitle(R.string.note_select_currency_title);
        dialog.setCancelable(true);
        //Set controls from layout template
        tvCurrencyCodeCurrent = (TextView) dialog.findViewById(R.id.tvCurrencyCodeCurrent);
        etCurrencySearch = (EditText) dialog.findViewById(R.id.etCurrencySearch);
        ivCurrencySearchClear = (ImageView) dialog.findViewById(R.id.ivCurrencySearchClear);
        lvCurrencySearchList = (ListView) dialog.findViewById(R.id.lvCurrencySearchList);
        bCurrencySearchCancel = (Button) dialog.findViewById(R.id.bCurrencySearchCancel);
        ivCurrencyNoData = (ImageView) dialog.findViewById(R.id.ivCurrencyNoData);
        //Show information
        tvCurrencyCodeCurrent.setText(tvCurrency.getText().toString().equals("")
                ? this.getString(R.string.currency_undefined) : tvCurrency.getText().toString());
        if (!appPrefs.getDefaultCurrency().equals("") && tvCurrency.getText().equals(""))
            showCurrencyList(appPrefs.getDefaultCurrency());
        else
            showCurrencyList("");
        //Events
        ivCurrencySearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { showCurrencyList(""); }
        });
        lvCurrencySearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The code is read from the tapped row's own view, not from the adapter. It is
                // kept only in tvCurrency and not written to preferences, so a fresh screen starts
                // again from the default currency.
                TextView tvCode = (TextView) v.findViewById(R.id.tvCurrencyCode);
                tvCurrency.setText(tvCode.getText());
                tvCurrencyCodeCurrent.setText(tvCode.getText());
                showReport();
                dialog.dismiss();
            }
        });
        etCurrencySearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }
            @Override
            public void afterTextChanged(Editable editable) { showCurrencyList(editable.toString()); }
        });
        bCurrencySearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { dialog.dismiss(); }
        });
        ivCurrencySearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { etCurrencySearch.setText(""); }
        });
        dialog.show();
        // Set after show(), and the text watcher then filters the list to entries matching the
        // currently shown currency.
        etCurrencySearch.setText(tvCurrency.getText().toString());
    }

    /**
     * Asks the data source for currencies matching the search text. When nothing matches, the list
     * is hidden and the no-data image is shown in its place.
     */
    private void showCurrencyList(String search) {
        //Fill the currency list matching the search text
        adapterCurrency = new CurrencyArrayAdapter(this, datasource.getMyCurrenciesList(search));
        lvCurrencySearchList.setAdapter(adapterCurrency);
        if(adapterCurrency.isEmpty()) {
            lvCurrencySearchList.setVisibility(View.GONE);
            ivCurrencyNoData.setVisibility(View.VISIBLE);
        } else {
            lvCurrencySearchList.setVisibility(View.VISIBLE);
            ivCurrencyNoData.setVisibility(View.GONE);
        }
    }

    /**
     * Re-queries the scorecard for the stored customer group and the currency in the label, then
     * fills every report view from entries looked up by key: L1 to L5 for the level rows, SC-T and
     * SC-B for the summary, and TR-<period>-C or -P for charges and payments per period.
     */
    private void showReport(){
        int idL1, idL2, idL3, idL4, idL5;
        // An empty group and the label's text, including the "---" placeholder, are passed to the
        // query as they are.
        String currency = tvCurrency.getText().toString();
        //Get the report by the specific currency
        ArrayList<Scorecard> scorecardList = datasource.getScorecardList(true, getCustomerGroup(), currency);
        //Get each row container position in the array list
        idL1 = datasource.getScorecardId(scorecardList, "L1");
        // Each key lookup returns a position in scorecardList that is passed straight to get(), so
        // the list must contain every key used below. Amounts use the one-argument formatter,
        // while percentages and record counts use the overload with 0. The summary amounts add the
        // currency symbol, and the monthly rows also take their title from the charges entry.
        idL2 = datasource.getScorecardId(scorecardList, "L2");
        idL3 = datasource.getScorecardId(scorecardList, "L3");
        idL4 = datasource.getScorecardId(scorecardList, "L4");
        idL5 = datasource.getScorecardId(scorecardList, "L5");
        //Fill the row value objects
        ((TextView)findViewById(R.id.tvl1Amount)).setText(cu.getFormatAmount(scorecardList.get(idL1).getAmount()));
        ((TextView)findViewById(R.id.tvl1AmountPct)).setText(cu.getFormatAmount(scorecardList.get(idL1).getAmountPct(), 0));
        ((TextView)findViewById(R.id.tvl1Recs)).setText(cu.getFormatAmount(scorecardList.get(idL1).getRecords(), 0));
        ((TextView)findViewById(R.id.tvl1RecsPct)).setText(cu.getFormatAmount(scorecardList.get(idL1).getRecordsPct(), 0));
        ((TextView)findViewById(R.id.tvl2Amount)).setText(cu.getFormatAmount(scorecardList.get(idL2).getAmount()));
        ((TextView)findViewById(R.id.tvl2AmountPct)).setText(cu.getFormatAmount(scorecardList.get(idL2).getAmountPct(), 0));
        ((TextView)findViewById(R.id.tvl2Recs)).setText(cu.getFormatAmount(scorecardList.get(idL2).getRecords(), 0));
        ((TextView)findViewById(R.id.tvl2RecsPct)).setText(cu.getFormatAmount(scorecardList.get(idL2).getRecordsPct(), 0));
        ((TextView)findViewById(R.id.tvl3Amount)).setText(cu.getFormatAmount(scorecardList.get(idL3).getAmount()));
        ((TextView)findViewById(R.id.tvl3AmountPct)).setText(cu.getFormatAmount(scorecardList.get(idL3).getAmountPct(), 0));
        ((TextView)findViewById(R.id.tvl3Recs)).setText(cu.getFormatAmount(scorecardList.get(idL3).getRecords(), 0));
        ((TextView)findViewById(R.id.tvl3RecsPct)).setText(cu.getFormatAmount(scorecardList.get(idL3).getRecordsPct(), 0));
        ((TextView)findViewById(R.id.tvl4Amount)).setText(cu.getFormatAmount(scorecardList.get(idL4).getAmount()));
        ((TextView)findViewById(R.id.tvl4AmountPct)).setText(cu.getFormatAmount(scorecardList.get(idL4).getAmountPct(), 0));
        ((TextView)findViewById(R.id.tvl4Recs)).setText(cu.getFormatAmount(scorecardList.get(idL4).getRecords(), 0));
        ((TextView)findViewById(R.id.tvl4RecsPct)).setText(cu.getFormatAmount(scorecardList.get(idL4).getRecordsPct(), 0));
        ((TextView)findViewById(R.id.tvl5Amount)).setText(cu.getFormatAmount(scorecardList.get(idL5).getAmount()));
        ((TextView)findViewById(R.id.tvl5AmountPct)).setText(cu.getFormatAmount(scorecardList.get(idL5).getAmountPct(), 0));
        ((TextView)findViewById(R.id.tvl5Recs)).setText(cu.getFormatAmount(scorecardList.get(idL5).getRecords(), 0));
        ((TextView)findViewById(R.id.tvl5RecsPct)).setText(cu.getFormatAmount(scorecardList.get(idL5).getRecordsPct(), 0));
        //Display summary information
        ((TextView)findViewById(R.id.tvSummaryTotal)).setText(cu.getFormatAmountWithSymbol(scorecardList.get(datasource.getScorecardId(scorecardList,"SC-T")).getAmount(), currency));
        ((TextView)findViewById(R.id.tvSummaryTotalRecs)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"SC-T")).getRecords(), 0));
        ((TextView)findViewById(R.id.tvSummaryBlacklist)).setText(cu.getFormatAmountWithSymbol(scorecardList.get(datasource.getScorecardId(scorecardList,"SC-B")).getAmount(), currency));
        ((TextView)findViewById(R.id.tvSummaryBlacklistRecs)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"SC-B")).getRecords(), 0));
        //Show the rows with the amounts for periods
        ((TextView)findViewById(R.id.tvPeriodD0Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-D0-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodD0Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-D0-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodD1Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-D1-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodD1Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-D1-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodW0Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-W0-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodW0Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-W0-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodW1Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-W1-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodW1Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-W1-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodW2Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-W2-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodW2Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-W2-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM0Title)).setText(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M0-C")).getTitle());
        ((TextView)findViewById(R.id.tvPeriodM0Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M0-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM0Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M0-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM1Title)).setText(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M1-C")).getTitle());
        ((TextView)findViewById(R.id.tvPeriodM1Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M1-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM1Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M1-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM2Title)).setText(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M2-C")).getTitle());
        ((TextView)findViewById(R.id.tvPeriodM2Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M2-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM2Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M2-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM3Title)).setText(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M3-C")).getTitle());
        ((TextView)findViewById(R.id.tvPeriodM3Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M3-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM3Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M3-P")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM4Title)).setText(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M4-C")).getTitle());
        ((TextView)findViewById(R.id.tvPeriodM4Charges)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M4-C")).getAmount()));
        ((TextView)findViewById(R.id.tvPeriodM4Payments)).setText(cu.getFormatAmount(scorecardList.get(datasource.getScorecardId(scorecardList,"TR-M4-P")).getAmount()));
    }

    /**
     * Shows the groups from the data source as a single-choice list. A choice saves the group,
     * redraws the report and closes the list.
     */
    private void goSelectCustomerGroup() {
        //Preselect the current group stored in the preferences
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.search_group);
        // -1 leaves no item checked, and it stays -1 when no group is stored or the stored one is
        // not in the list. For example, groups {"A","B","C"} with "B" stored give index 1.
        int index = -1;
        final String[] arrayGroups = datasource.getCustomerGroup();
        if(arrayGroups.length > 0) {
            if (!appPrefs.getCustomerGroup().equals("")) {
                for (int i = 0; i < arrayGroups.length; i++) {
                    if (arrayGroups[i].equals(appPrefs.getCustomerGroup())) {
                        index = i;
                        break;
                    }
                }
            }
            builder.setSingleChoiceItems(arrayGroups, index, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setCustomerGroup(arrayGroups[which]);
                    showReport();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            // With no groups at all, only a toast is shown and no dialog opens.
            Toast.makeText(this, this.getString(R.string.search_customer_group_empty), Toast.LENGTH_LONG).show();
        }
    }

    private String getCustomerGroup() { return appPrefs.getCustomerGroup(); }

    /**
     * Persists the group first, so the next showReport query, which reads it back from
     * preferences, uses the new value.
     */
    private void setCustomerGroup(final String customerGroup) {
        appPrefs.setCustomerGroup(customerGroup);
        tvCustomerGroup.setText(customerGroup);
        // An empty group hides the label row, and a non-empty one shows it and may show the group
        // tip.
        if(customerGroup.equals("")) {
            llGroupLabel.setVisibility(View.GONE);
        }else {
            llGroupLabel.setVisibility(View.VISIBLE);
            showTipsCustomerGroupSelected();
        }
    }

    private void showTipsCustomerGroupSelected(){
        String tagTips = "CustomerGroupSelectedReportScorecard";
        // The tip shows at most once per tag, because its flag is cleared right after the first
        // display.
        if(appPrefs.getIsTipEnable(tagTips)) {
            new CustomUtilities().TipsDialogTemplate(this, (this.getString(R.string.tips_title_customer_group)), R.drawable.tips_customer_group, true); //First time
            appPrefs.setTipsEnable(tagTips, false);
        }
    }

    private void setCurrencies(){
    }

    /**
     * Shows a modal, non-cancelable progress dialog, then runs the export on a new thread. The
     * result is handed back to the UI thread to close the dialog and either warn or share.
     */
    private void runShareData() {
        actionError = false;
        actionMsg = "";
        final ProgressDialog dialog = ProgressDialog.show(this, this.getString(R.string.wd_export_data),
                this.getString(R.string.working), true, false);
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The worker waits 2000 ms before exporting, which keeps the progress
                        // dialog on screen for at least that long.
                        SystemClock.sleep(2000);
                        if (FileGeneratorUtils.exportData(ReportScorecard.this, "Data", "", "WorkFolder")) {
                            actionError = false;
                            actionMsg = ReportScorecard.this.getString(R.string.set_export_data_ok);
                        }
                        else {
                            actionError = true;
                            actionMsg = ReportScorecard.this.getString(R.string.wd_export_data_fail);
                        }
                        // The dialog, toast and share intent must be touched on the UI thread, so
                        // the outcome is posted there after both result fields are set.
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        dialog.dismiss();
                                        if (actionError)
                                            cu.warningDialog(ReportScorecard.this, ReportScorecard.this.getString(R.string.wd_export_data), actionMsg);
                                        else {
                                            Toast.makeText(getApplicationContext(), actionMsg, Toast.LENGTH_LONG).show();
                                            // Sharing starts only after a successful export.
                                            shareData();
                                        }
                                    }
                                }
                        );
                    }
                }
        ).start();
    }

    /**
     * Attaches customers.csv and transactions.csv from the WorkFolder directory, the same folder
     * name runShareData passes to the export, as FileProvider content URIs, and offers them in a
     * chooser with a preset subject and body.
     */
    private void shareData() {
        String EMAIL_SUBJECT = ReportScorecard.this.getString(R.string.set_mail_data_subject);
        String EMAIL_BODY = ReportScorecard.this.getString(R.string.set_mail_data_text);
        File inputDir = new File(cu.getAppPath(this, "WorkFolder"), "");        //Internal path
        // Create the attachment
        ArrayList<Uri> files = new ArrayList<>();
        File file = new File(inputDir, "customers.csv");
        files.add(FileProvider.getUriForFile(this, "com.zenvefen.cobradorapp.provider", file));
        file = new File(inputDir, "transactions.csv");
        files.add(FileProvider.getUriForFile(this, "com.zenvefen.cobradorapp.provider", file));
        // Create the implicit intent to use to start a new Activity
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Without this grant the receiving app could not open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/csv");
        intent.putExtra(android.content.Intent.EXTRA_STREAM, files);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"recipient@example.com"});
        intent.putExtra(Intent.EXTRA_SUBJECT, EMAIL_SUBJECT);
        intent.putExtra(Intent.EXTRA_TEXT, EMAIL_BODY);
        // Verify the intent will resolve to at least one activity
        if(intent.resolveActivity(getPackageManager()) != null){
            startActivity(Intent.createChooser(intent, ReportScorecard.this.getString(R.string.set_share_to)));
        }
    }

    public void askForStoragePermission(final int optionSelected) {
        // Starts the export and share at once.
        runShareData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission prompt pauses the screen and closes the data source, and this callback
        // can arrive before onResume reopens it.
        if (!datasource.isOpen()) datasource.open();
        switch (requestCode) {
            case OPTION_EXPORT_DATA:
                // An empty result array means the request was cancelled, and it is handled the
                // same way as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runShareData();
                } else {
                    Toast.makeText(this, R.string.permission_storage_denied, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
