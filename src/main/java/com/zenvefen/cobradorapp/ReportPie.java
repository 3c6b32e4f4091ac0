/*
 * Shows how records split across five levels, L1 to L5, as a pie chart, and lists the customers of
 * whichever slice the user rotates to. onCreate calls start, which sets up the toolbar, opens the
 * data source, binds the views and listeners, draws the pie at slice 0 and shows a one-time tip.
 * Turning the pie reloads the customer list for that level, and tapping a customer opens its
 * balance screen. The customer group filter is kept in AppPrefs and read on every query, and
 * changing the group recreates the activity. The data source is closed on pause and before a
 * recreate, and reopened where it is needed; a PIN lock check compares the application's last
 * pause time with MAX_WAIT_LOCK.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.Scorecard;
import com.zenvefen.cobradorapp.bl.charting.PieChart;

import java.util.ArrayList;

public class ReportPie extends AppCompatActivity {
    CustomerListArrayAdapter adapter;
    EditText inputSearch;
    ListView lvCustomerList;
    com.zenvefen.cobradorapp.bl.charting.PieChart pie;
    LinearLayout llGroupLabel;
    TextView tvCustomerGroup;
    ImageView ivGroupClear;

    private Toolbar tbMain;
    private MyApplication myApp;
    private DataSource datasource;
    private AppPrefs appPrefs;
    /**
     * Formats the percentages shown in the pie labels; the two tip methods create their own
     * instances instead.
     */
    CustomUtilities cu = new CustomUtilities();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called when the activity is first created.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_pie);

        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    protected void onResume() {
        // onPause closed the data source, so it is reopened here before the screen is used again.
        if (!datasource.isOpen()) {
            datasource.open();
        }
        super.onResume();

        // Block screen when coming from the background
        if (appPrefs.getPinEnable()) {
            long diffTime = System.currentTimeMillis() - myApp.mLastPause;
            // A mLastPause of 0 means the screen was just opened, so it never locks. Otherwise it
            // locks only when the time away is longer than MAX_WAIT_LOCK: a pause at time t
            // followed by a resume at t plus d locks when d is greater than MAX_WAIT_LOCK.
            if (diffTime > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0) {
                Intent intent = new Intent(getApplicationContext(), Initiation.class);
                intent.putExtra("LOCKED-ACTION", true);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPause() {
        if (datasource.isOpen()) {
            datasource.close();
        }
        super.onPause();
        // This is set after super.onPause so that the next onResume measures the time away from
        // this moment.
        myApp.mLastPause = System.currentTimeMillis();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_report_pie, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                this.finish();
                break;
            case R.id.ai_report_scorecard:
                goReportScorecard();
                break;
        }

        // Returns true for every item, including ids that no case handles.
        return true;
    }

    /**
     * The order matters. prepareObjects must come before initLayout, because setCustomerGroup uses
     * appPrefs. The views must exist before prepareListener attaches to them, and showPieGraph
     * needs both the data source and the pie.
     */
    private void start() {
        setAppTheme();
        prepareObjects();
        initLayout();
        prepareListener();
        showPieGraph(0);
        showTips();
    }

    private void setAppTheme() {
        tbMain = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tbMain);       // Custom toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void prepareObjects() {
        myApp = (MyApplication) getApplication();
        // Reset so that the onResume right after opening does not lock the screen; onCreate puts
        // the pause time back after a recreate. onResume skips the lock while mLastPause is 0.
        myApp.mLastPause = 0;

        appPrefs = new AppPrefs(this);
        datasource = new DataSource(this);
        datasource.open();
    }

    private void initLayout() {
        lvCustomerList = (ListView) findViewById(R.id.lvCustomerList);
        inputSearch = (EditText) findViewById(R.id.inputSearch);
        pie = (com.zenvefen.cobradorapp.bl.charting.PieChart) findViewById(R.id.Pie);

        tvCustomerGroup = (TextView) findViewById(R.id.tvCustomerGroup);
        tvCustomerGroup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goSelectCustomerGroup();
            }
        });

        ivGroupClear = (ImageView) findViewById(R.id.ivGroupClear);
        ivGroupClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty group hides the label bar, and the recreate then rebuilds the pie and
                // the list with no group filter.
                setCustomerGroup("");
                recreateActivity();
            }
        });

        llGroupLabel = (LinearLayout) findViewById(R.id.llGroupLabel);
        // Restores the label from the saved group. This writes the same value back to prefs and
        // may show the group tip.
        setCustomerGroup(getCustomerGroup());
    }

    private void recreateActivity() {
        // The data source is closed first, because the new instance opens its own in
        // prepareObjects.
        if (datasource.isOpen()) {
            datasource.close();
        }
        recreate();
    }

    private void prepareListener() {
        lvCustomerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                TextView tvName = (TextView) view.findViewById(R.id.tvName);
                // The customer id is kept as the text tag of the name view, so it is parsed back
                // into a double for the extra.
                goBalanceIntent(Double.valueOf(tvName.getTag().toString()), position);

            }
        });

        // Slice indexes 0 to 4 map to levels 1 to 5 inside showCustomerList.
        listenerPie = new com.zenvefen.cobradorapp.bl.charting.PieChart.OnCurrentItemChangedListener() {
            @Override
            public void OnCurrentItemChanged(com.zenvefen.cobradorapp.bl.charting.PieChart source, int currentItem) {
                showCustomerList(currentItem);
            }
        };

        pie.setOnCurrentItemChangedListener(listenerPie);
    }

    private void showTips() {
        appPrefs = new AppPrefs(this);
        // Shows the tip once only, because the flag is turned off right after the dialog is shown.
        if (appPrefs.getIsTipEnable("ReportPie")) {
            CustomUtilities cu = new CustomUtilities();
            cu.TipsDialogTemplate(this, getString(R.string.tips_title_report_pie),
                    R.drawable.tips_report_pie_rotate, true);
            appPrefs.setTipsEnable("ReportPie", false);
        }
    }

    private void showTipsCustomerGroupSelected() {
        // The group tip appears only after the main pie tip has been turned off and while its own
        // flag is still on. It is then turned off too.
        if (!appPrefs.getIsTipEnable("ReportPie") &&
                appPrefs.getIsTipEnable("CustomerGroupSelectedReportPie"))
        {
            CustomUtilities cu = new CustomUtilities();
            cu.TipsDialogTemplate(this, getString(R.string.tips_title_customer_group),
                    R.drawable.tips_customer_group, true);
            appPrefs.setTipsEnable("CustomerGroupSelectedReportPie", false);
        }
    }

    private void goReportScorecard() {
        Intent intent = new Intent(this, ReportScorecard.class);
        startActivityForResult(intent, MyApplication.REPORT_SCORECARD_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child screen has just been shown, so onPause closed the data source. onActivityResult
        // runs before onResume, so it is reopened here first.
        if (!datasource.isOpen()) {
            datasource.open();
        }

        // The child screen may have changed the saved group. If the label still matches, the pie
        // is redrawn at the last slice to pick up new percentages; otherwise the label is updated
        // and the screen is rebuilt.
        if (tvCustomerGroup.getText().equals(getCustomerGroup())) {
            showPieGraph(lastPieItem);
        } else {
            setCustomerGroup(getCustomerGroup());
            recreateActivity();
        }
    }

    private void showPieGraph(int pieItem) {
        Resources res = getResources();
        ArrayList<Scorecard> scorecardList = datasource.getScorecardList(true, getCustomerGroup(), "");

        // Each lookup returns the list position of that level, and the position is then used
        // directly with get.
        int posL1 = datasource.getScorecardId(scorecardList, "L1");
        int posL2 = datasource.getScorecardId(scorecardList, "L2");
        int posL3 = datasource.getScorecardId(scorecardList, "L3");
        int posL4 = datasource.getScorecardId(scorecardList, "L4");
        int posL5 = datasource.getScorecardId(scorecardList, "L5");

        double l1Pct = scorecardList.get(posL1).getRecordsPct();
        double l2Pct = scorecardList.get(posL2).getRecordsPct();
        double l3Pct = scorecardList.get(posL3).getRecordsPct();
        double l4Pct = scorecardList.get(posL4).getRecordsPct();
        double l5Pct = scorecardList.get(posL5).getRecordsPct();

        // The pie is hidden while its items are replaced and shown again once all five have been
        // added.
        pie.setVisibility(View.INVISIBLE);
        pie.clear();
        // A level at 0% gets a weight of 1 so its slice is still drawn and can be selected, while
        // its label still reads 0%. For example, percentages of 0, 30, 50, 20 and 0 become weights
        // of 1, 30, 50, 20 and 1.
        pie.addItem(getString(R.string.l1_title) + " " + cu.getFormatAmount(l1Pct,0) + "%",
                (float) ((l1Pct == 0)? 1 : l1Pct), res.getColor(R.color.white));
        pie.addItem(getString(R.string.l2_title) + " " + cu.getFormatAmount(l2Pct,0) + "%",
                (float) ((l2Pct == 0)? 1 : l2Pct), res.getColor(R.color.green));
        pie.addItem(getString(R.string.l3_title) + " " + cu.getFormatAmount(l3Pct,0) + "%",
                (float) ((l3Pct == 0)? 1 : l3Pct), res.getColor(R.color.yellow));
        pie.addItem(getString(R.string.l4_title) + " " + cu.getFormatAmount(l4Pct,0) + "%",
                (float) ((l4Pct == 0)? 1 : l4Pct), res.getColor(R.color.orange));
        pie.addItem(getString(R.string.l5_title) + " " + cu.getFormatAmount(l5Pct,0) + "%",
                (float) ((l5Pct == 0)? 1 : l5Pct), res.getColor(R.color.red));

        pie.setVisibility(View.VISIBLE);

        // Remembered so that onActivityResult can redraw the pie at the same slice.
        lastPieItem = pieItem;
        pie.setCurrentItem(pieItem);
        pie.setPieRotation(0);
    }

    int lastPieItem = 0;
    /**
     * Loads the customers of one level, using the slice index plus one and the current group. For
     * example, slice 2 lists the level 3 customers. Both this method and showPieGraph update
     * lastPieItem.
     */
    private void showCustomerList(int currentItem) {
        if (!datasource.isOpen()) {
            datasource.open();
        }

        // Get the customers of the selected pie level
        adapter = new CustomerListArrayAdapter(this, datasource.getCustomersList(
                "", getCustomerGroup(), "", (currentItem + 1), ""));
        // Assign adapter to ListView
        lvCustomerList.setAdapter(adapter);

        // Showing no data message
        if (adapter.isEmpty()) {
            // The no-data image replaces an empty list and is hidden again when the list has rows.
            findViewById(R.id.ivNoData).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.ivNoData).setVisibility(View.GONE);
        }

        lastPieItem = currentItem;
    }

    private void goBalanceIntent(double customerId, int position) {
        Intent intent = new Intent(this, CustomerBalance.class);
        // The customer id is sent as a double extra, together with the row position.
        intent.putExtra("customer_id", customerId);
        intent.putExtra("position", position);
        startActivityForResult(intent, MyApplication.BALANCE_CODE);
    }

    PieChart.OnCurrentItemChangedListener listenerPie = null;
    int currentPosition = 0;

    private void goSelectCustomerGroup() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.search_group);
        // An empty array means no groups exist, and the user gets a toast instead of the dialog.
        final String[] arrayGroups = datasource.getCustomerGroup();

        if (arrayGroups.length > 0) {
            // Stays at -1, meaning no item is pre-checked, when no group is saved or the saved
            // group is not in the list.
            int selected = -1;
            if (!appPrefs.getCustomerGroup().equals("")) {
                for (int i = 0; i < arrayGroups.length; i++) {
                    if (arrayGroups[i].equals(appPrefs.getCustomerGroup())) {
                        selected = i;
                        break;
                    }
                }
            }

            builder.setSingleChoiceItems(arrayGroups, selected,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            // A pick saves the group, closes the dialog and rebuilds the screen so
                            // that the pie and the list are filtered by it.
                            setCustomerGroup(arrayGroups[i]);
                            dialog.dismiss();
                            recreateActivity();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(this, getString(R.string.search_customer_group_empty),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getCustomerGroup() {
        return appPrefs.getCustomerGroup();
    }

    /**
     * Saves the group to prefs and shows it on the label. An empty string hides the label bar.
     */
    private void setCustomerGroup(String customerGroup) {
        appPrefs.setCustomerGroup(customerGroup);
        tvCustomerGroup.setText(customerGroup);

        if (customerGroup.equals("")) {
            llGroupLabel.setVisibility(View.GONE);
        } else {
            llGroupLabel.setVisibility(View.VISIBLE);
            // The group tip is considered only when a real group is set.
            showTipsCustomerGroupSelected();
        }
    }
}
