package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

/**
 * Lists notes, optionally narrowed to one customer (the "customer_id" extra) and to the customer
 * group stored in AppPrefs. Both filters apply together in every query.
 */
public class Notes extends AppCompatActivity {

    private Toolbar tbMain;
    private MyApplication myApp;
    private AppPrefs appPrefs;
    private DataSource datasource;
    private String TAG = "Notes";

    ListView lvNotesList;
    LinearLayout llCustomerName;
    EditText etNoteSearch;
    ImageView ivNoteSearchClear;
    TextView tvCustomerName;
    /**
     * -1 means no single customer is selected. It is only meaningful while customerFlag is true.
     */
    double customerId = -1;
    boolean customerFlag = false;
    Customer customer;
    NoteListArrayAdapter adapterNote;
    long lastPress;

    Dialog dialog;
    EditText etCustomerSearch;
    ListView lvCustomerSearchList;
    Button bCustomerSearchCancel;
    ImageView ivCustomerSearchClear, ivCustomerNoData;
    CustomerSimpleArrayAdapter adapterCustomer;

    Dialog dialogCustomerGroup;
    TextView tvCustomerGroup;
    ListView lvCustomerGroupList;
    Button bCustomerGroupCancel;
    ImageView ivCustomerGroupNoData, ivGroupClear;
    LinearLayout llGroupLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notes);
        
        // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
        long lastPause = ((MyApplication) getApplication()).mLastPause;
        start();
        if (savedInstanceState != null) myApp.mLastPause = lastPause;
    }

    @Override
    protected void onResume() {
        // onPause closes the datasource, so it is reopened here before anything queries it again.
        if(!datasource.isOpen()) {
            datasource.open();
        }
        super.onResume();

        // Locks only when a PIN is enabled and the app was paused longer than MAX_WAIT_LOCK. A
        // zero mLastPause means the timer was reset, as it is on creation, so a fresh start never
        // locks.
        if (appPrefs.getPinEnable() && System.currentTimeMillis() - myApp.mLastPause > myApp.MAX_WAIT_LOCK && myApp.mLastPause != 0){
            Intent i = new Intent(getApplicationContext(), Initiation.class);
            i.putExtra("LOCKED-ACTION",true);
            startActivity(i);
        }
    }

    @Override
    protected void onPause() {
        // Paired with the reopen in onResume and onActivityResult; any query between pause and
        // resume needs one of those reopens first.
        datasource.close();
        super.onPause();
        // Shared through MyApplication, so every screen measures the lock timeout from the last
        // pause of any screen.
        myApp.mLastPause = System.currentTimeMillis();
        lastPress = 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.finish();
        }
        // Returns true for every item, so no menu item ever reaches other handlers.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This callback runs before onResume, while the datasource is still closed from onPause.
        if(!datasource.isOpen()) {
            datasource.open();
        }

        // The opened screen may have changed the stored group, so the label is resynced before the
        // list reloads.
        if(!tvCustomerGroup.getText().equals(getCustomerGroup())) {
            setCustomerGroup(getCustomerGroup());
        }
        // Reloads for every request code and result, including cancel.
        showNoteList(etNoteSearch.getText().toString());
    }

    /**
     * Order matters. prepareObjects must run before initLayout, because setCustomerGroup needs
     * appPrefs. reviewCustomer must run before showNoteList, because the query depends on
     * customerFlag and customerId.
     */
    private void start(){
        setAppTheme();
        prepareObjects();
        initLayout();
        prepareListener();
        reviewCustomer();
        showNoteList(etNoteSearch.getText().toString());
    }

    private void setAppTheme(){
        tbMain = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tbMain);
        getSupportActionBar().setLogo(R.drawable.ic_notes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void prepareObjects(){
        myApp = (MyApplication) getApplication();
        // Resets the lock timer so the onResume that follows creation does not lock.
        myApp.mLastPause = 0;
        appPrefs = new AppPrefs(this);
        datasource = new DataSource(this);
        datasource.open();
    }

    private void initLayout() {
        llCustomerName = (LinearLayout) findViewById(R.id.llCustomerName);
        tvCustomerName = (TextView) findViewById(R.id.tvCustomerName);
        lvNotesList = (ListView) findViewById(R.id.lvNotesList);

        etNoteSearch = (EditText) findViewById(R.id.etNoteSearch);
        ivNoteSearchClear = (ImageView) findViewById(R.id.ivNoteSearchClear);
        ivNoteSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etNoteSearch.setText("");
            }
        });

        ExtendedFloatingActionButton myFab = findViewById(R.id.faeNotesCustomer);
        myFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customerFlag) {
                    goNoteIntent(true, customerId, 0);
                } else {
                    goSelectCustomer();
                }
            }
        });

        tvCustomerGroup = (TextView) findViewById(R.id.tvCustomerGroup);
        tvCustomerGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSelectCustomerGroup();
            }
        });

        ivGroupClear = (ImageView) findViewById(R.id.ivGroupClear);
        ivGroupClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCustomerGroup("");
                showNoteList(etNoteSearch.getText().toString());
            }
        });
        llGroupLabel = (LinearLayout) findViewById(R.id.llGroupLabel);
        setCustomerGroup(getCustomerGroup());

    }

    /**
     * Leaving out "note_id" marks a new note. noteId is ignored when isNew is true.
     */
    private void goNoteIntent(boolean isNew, double customerId, double noteId){
        Intent i = new Intent(this, NoteDetail.class);
        i.putExtra("customer_id", customerId);
        if(!isNew){
            i.putExtra("note_id", noteId);
        }
        // Any result with request code 130 lands in onActivityResult, which refreshes the list.
        startActivityForResult(i, MyApplication.NOTE_DETAIL_CODE);
    }

    private void prepareListener() {
        lvNotesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView txtTmp = (TextView) view.findViewById(R.id.tvCustomerName);
                // The ids come from view tags set by the list adapter. A tag that is not numeric
                // throws NumberFormatException.
                double customerId = Double.valueOf(txtTmp.getTag().toString());
                txtTmp = (TextView) view.findViewById(R.id.tvNoteNumber);
                double noteId = Double.valueOf(txtTmp.getTag().toString());

                goNoteIntent(false, customerId, noteId);
            }
        });

        etNoteSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                showNoteList(s.toString());
            }
        });
    }

    /**
     * Does nothing until the database is ready, so the list keeps its previous contents. Passing
     * -1 asks for notes of all customers.
     */
    private void showNoteList(String searchText){
        if(appPrefs.getIsDBReady()) {
            if(customerFlag){
                adapterNote = new NoteListArrayAdapter(this, datasource.getNoteSearch(searchText, getCustomerGroup(), customerId, false));
            } else {
                adapterNote = new NoteListArrayAdapter(this, datasource.getNoteSearch(searchText, getCustomerGroup(), -1, false));
            }

            lvNotesList.setAdapter(adapterNote);
            // Shows the no-data image instead of an empty list.
            if(adapterNote.isEmpty()){
                findViewById(R.id.ivNoteNoData).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ivNoteNoData).setVisibility(View.GONE);
            }
        }
    }

    private void showTips() {
        if (appPrefs.getIsTipEnable("NewCustomer.v2")) {
            CustomUtilities customUtilities = new CustomUtilities();
            customUtilities.TipsDialogTemplate(this,getString((R.string.tips_title_new_customer)), R.drawable.tips_new_customer, true);
            appPrefs.setTipsEnable("NewCustomer.v2", false);
        }
    }

    /**
     * customerFlag is true only when the extra is present and the customer exists. An unknown id
     * falls back to all customers.
     */
    private void reviewCustomer() {
        customerFlag = false;
        llCustomerName.setVisibility(View.GONE);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey("customer_id")){
                customerId = extras.getDouble("customer_id");
                customer = datasource.getCustomer(customerId);
                if(customer != null){
                    customerFlag = true;
                    llCustomerName.setVisibility(View.VISIBLE);
                    tvCustomerName.setText(customer.getName());
                    // Runs only for a valid customer, because it uses customerId.
                    hasPending();
                } else {
                    customerFlag = false;
                    customerId = -1;
                }
            }
        }
    }

    /**
     * Offers to create a note only when the customer has no open notes (count zero or less).
     */
    private void hasPending(){
        if(datasource.getQtyOpenNotes(customerId) <= 0){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.note_create_title);
            alertDialogBuilder.setMessage(R.string.note_create_msg);
            alertDialogBuilder.setIcon(R.drawable.ic_note_fm_add);
            // Not cancelable, so the user must answer yes or no.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.option_yes,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    goNoteIntent(true, customerId, 0);
                }
            });
            alertDialogBuilder.setNegativeButton(R.string.option_no,new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Builds a new dialog on each call and rebinds the dialog fields, so the listeners refer to
     * the current instance.
     */
    private void goSelectCustomer(){
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.select_customer);
        dialog.setTitle(R.string.note_select_customer_title);
        dialog.setCancelable(true);

        etCustomerSearch = dialog.findViewById(R.id.etCustomerSearch);
        ivCustomerSearchClear = dialog.findViewById(R.id.ivCustomerSearchClear);
        lvCustomerSearchList = dialog.findViewById(R.id.lvCustomerSearchList);
        bCustomerSearchCancel = dialog.findViewById(R.id.bCustomerSearchCancel);
        ivCustomerNoData = dialog.findViewById(R.id.ivCustomerNoData);

        // Requires lvCustomerSearchList and ivCustomerNoData to be bound already, as
        // showCustomerList uses both.
        showCustomerList("");
        lvCustomerSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                TextView txtTmp = view.findViewById(R.id.tvItemCustomerName);
                // Same numeric-tag rule as in the note list.
                double customerId = Double.valueOf(txtTmp.getTag().toString());
                goNoteIntent(true, customerId, 0);
                dialog.dismiss();
            }
        });

        etCustomerSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                showCustomerList(s.toString());
            }
        });

        bCustomerSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ivCustomerSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etCustomerSearch.setText("");
            }
        });

        dialog.show();
    }

    /**
     * Skipped until the database is ready. An empty result hides the list and shows the no-data
     * image.
     */
    private void showCustomerList(String searchCustomerText){
        if(appPrefs.getIsDBReady()) {
            adapterCustomer = new CustomerSimpleArrayAdapter(this, datasource.getCustomersList(searchCustomerText));
            lvCustomerSearchList.setAdapter(adapterCustomer);
            if(adapterCustomer.isEmpty()){
                lvCustomerSearchList.setVisibility(View.GONE);
                ivCustomerNoData.setVisibility(View.VISIBLE);
            } else {
                lvCustomerSearchList.setVisibility(View.VISIBLE);
                ivCustomerNoData.setVisibility(View.GONE);
            }
        }
    }

    private void goSelectCustomerGroup(){
        dialogCustomerGroup = new Dialog(this);
        dialogCustomerGroup.setContentView(R.layout.select_customer_group);
        dialogCustomerGroup.setTitle(R.string.search_customer_group_title);
        dialogCustomerGroup.setCancelable(true);

        lvCustomerGroupList = dialogCustomerGroup.findViewById(R.id.lvCustomerGroupList);
        bCustomerGroupCancel = dialogCustomerGroup.findViewById(R.id.bCustomerGroupCancel);
        ivCustomerGroupNoData = dialogCustomerGroup.findViewById(R.id.ivCustomerGroupNoData);

        // Group names come straight from the datasource. An empty list shows the no-data image.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, datasource.getCustomerGroup());
        dataAdapter.setDropDownViewResource(R.layout.spinner_item_group);
        lvCustomerGroupList.setAdapter(dataAdapter);
        if(dataAdapter.isEmpty()){
            lvCustomerGroupList.setVisibility(View.GONE);
            ivCustomerGroupNoData.setVisibility(View.VISIBLE);
        } else {
            lvCustomerGroupList.setVisibility(View.VISIBLE);
            ivCustomerGroupNoData.setVisibility(View.GONE);
        }
        lvCustomerGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen group is written to prefs before the list reloads, because
                // showNoteList reads the group back from prefs.
                setCustomerGroup(adapterView.getItemAtPosition(i).toString());
                showNoteList(etNoteSearch.getText().toString());
                dialogCustomerGroup.dismiss();
            }
        });

        bCustomerGroupCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel reapplies the stored group, leaving the filter unchanged.
                setCustomerGroup(getCustomerGroup());
                dialogCustomerGroup.dismiss();
            }
        });

        dialogCustomerGroup.show();
    }

    private String getCustomerGroup(){
        return appPrefs.getCustomerGroup();
    }

    /**
     * Persists the group so it also survives leaving this screen. An empty group hides the label
     * row.
     */
    private void setCustomerGroup(String customerGroup){
        appPrefs.setCustomerGroup(customerGroup);
        tvCustomerGroup.setText(customerGroup);
        if(customerGroup.equals("")){
            llGroupLabel.setVisibility(View.GONE);
        } else {
            llGroupLabel.setVisibility(View.VISIBLE);
        }
    }
}
