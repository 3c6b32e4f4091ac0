/*
 * Lists notes from a DataSource, filtered by the search field, by a customer group kept in
 * AppPrefs, and optionally by one customer passed in the hosting activity's intent extra
 * "customer_id". onActivityCreated runs start, which opens the datasource, binds views and
 * attaches listeners. onResume then re-reads the customer, restores the group label and rebuilds
 * the list, and onPause closes the datasource. Tapping a note, the floating button or a row in the
 * customer-pick dialog opens NoteDetail, while the group dialog writes a group to prefs and
 * rebuilds the list. The fields customerFlag and customerId pick the customer filter, and
 * noteSelectPosition carries a tapped row's position to the next rebuild.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public class NotesFragment extends Fragment {

    private DataSource datasource;
    private AppPrefs appPrefs;

    ListView lvNotesList, lvCustomerSearchList, lvCustomerGroupList;
    ImageView ivNoteSearchClear, ivCustomerSearchClear, ivCustomerNoData, ivGroupClear, ivCustomerGroupNoData;
    EditText etCustomerSearch, etNoteSearch;
    LinearLayout llCustomerName, llGroupLabel, llCustomerNoData;
    Button bCustomerSearchCancel, bCustomerGroupCancel;
    ViewPager viewPager;
    TextView tvCustomerName, tvCustomerGroup;

    /**
     * Holds -1 when there is no row to restore. A note tap sets it, and showNoteList consumes it
     * once it has scrolled there.
     */
    int noteSelectPosition = -1;
    NoteListArrayAdapter adapterNote;
    CustomerSimpleArrayAdapter adapterCustomer;
    /**
     * Only counts while customerFlag is true. Otherwise showNoteList passes a literal -1 instead,
     * whatever this holds.
     */
    double customerId = -1;
    boolean customerFlag = false;
    Customer customer;

    Dialog dialog, dialogCustomerGroup;
    long lastPress;

    private String TAG = "NotesFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.content_notes, container, false);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // start needs the inflated view and the activity's views, so it runs here rather than in
        // onCreate.
        start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause closed the datasource; reviewCustomer queries it before showNoteList reopens it.
        if (!datasource.isOpen()) {
            datasource.open();
        }
        // reviewCustomer must come first, because customerFlag and customerId decide which notes
        // showNoteList fetches.
        reviewCustomer();
        setCustomerGroup( getCustomerGroup() );
        // The current search text is reused so the rebuilt list matches what the field still
        // shows.
        showNoteList( etNoteSearch.getText().toString() );
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.w(TAG, "onPause() datasource.close()");
        // This pairs with the open in prepareObjects. onResume and the list methods reopen the
        // datasource when they find it closed.
        datasource.close();
    }

    /**
     * initLayout must run before prepareListener, which attaches listeners to lvNotesList and
     * etNoteSearch, fields that only initLayout assigns.
     */
    private void start() {
        prepareObjects();
        initLayout();
        prepareListener();
    }

    private void prepareObjects() {
        appPrefs = new AppPrefs(getActivity());
        datasource = new DataSource(getActivity());
        Log.w(TAG, "prepareObjects() datasource.open()");
        datasource.open();
    }

    private void initLayout() {
        llCustomerName = (LinearLayout) getView().findViewById(R.id.llCustomerName);
        tvCustomerName = (TextView) getView().findViewById(R.id.tvCustomerName);
        lvNotesList = (ListView) getView().findViewById(R.id.lvNotesList);
        etNoteSearch = (EditText) getView().findViewById(R.id.etNoteSearch);
        ivNoteSearchClear = (ImageView) getView().findViewById(R.id.ivNoteSearchClear);
        ivNoteSearchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etNoteSearch.setText("");
            }
        });

        // The button lives in the activity's layout, not in this fragment's view, so it is looked
        // up through getActivity.
        ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) getActivity().findViewById(R.id.faeNotesCustomer);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the intent names a customer, a new note is created for that customer
                // directly; otherwise the user first picks one from a dialog.
                if (customerFlag) {
                    goNoteIntent(true, customerId, 0);
                } else {
                    goSelectCustomer();
                }
            }
        });

        tvCustomerGroup = (TextView) getView().findViewById(R.id.tvCustomerGroup);
        tvCustomerGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSelectCustomerGroup();
            }
        });

        ivGroupClear = (ImageView) getView().findViewById(R.id.ivGroupClear);
        ivGroupClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setCustomerGroup only stores the group and updates the label, so the list is
                // rebuilt here to drop the group filter.
                setCustomerGroup("");
                showNoteList(etNoteSearch.getText().toString());
            }
        });

        llGroupLabel = (LinearLayout) getView().findViewById(R.id.llGroupLabel);
    }

    private void prepareListener() {
        lvNotesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // Each note row must store the customer id in the tag of tvCustomerName and the
                // note id in the tag of tvNoteNumber. A row without these tags fails here.
                // This local customerId shadows the field, so opening a note never changes the
                // fragment's filter.
                double customerId = Double.valueOf(((TextView) view.findViewById(R.id.tvCustomerName)).getTag().toString());
                double noteId = Double.valueOf(((TextView) view.findViewById(R.id.tvNoteNumber)).getTag().toString());
                // Remembered so that when the list is rebuilt on return from NoteDetail, it
                // scrolls back to this row.
                noteSelectPosition = position;
                goNoteIntent(false, customerId, noteId);
            }
        });

        etNoteSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit requeries the notes, including the clear button setting the text to
                // empty.
                showNoteList(s.toString());
            }
        });
    }

    private void showNoteList(String search) {
        // While the database is not ready, the list keeps whatever adapter it already had.
        if (appPrefs.getIsDBReady()) {
            if (!datasource.isOpen()) {
                Log.w(TAG, "showNoteList() datasource.open()");
                datasource.open();
            }
            // The group filter always comes from prefs; only the customer argument changes, which
            // is the customer's id or -1.
            if (customerFlag) {
                adapterNote = new NoteListArrayAdapter(getActivity(), datasource.getNoteSearch(search, getCustomerGroup(),
                        customerId, false));
            } else {
                adapterNote = new NoteListArrayAdapter(getActivity(), datasource.getNoteSearch(search, getCustomerGroup(),
                        -1, false));
            }
            lvNotesList.setAdapter(adapterNote);
            // The bounds check skips positions the new list cannot show. For example, position 7
            // with 5 rows is skipped, and since the reset happens only inside this branch, 7 stays
            // pending until a rebuild has at least 8 rows.
            if (noteSelectPosition >= 0 && noteSelectPosition < lvNotesList.getCount()) {
                lvNotesList.setSelection(noteSelectPosition);
                noteSelectPosition = -1;
            }

            // ivNoteNoData is in the fragment's view and is shown only when the query returned
            // zero notes.
            if (adapterNote.isEmpty()) {
                getView().findViewById(R.id.ivNoteNoData).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.ivNoteNoData).setVisibility(View.GONE);
            }
        }
    }

    private void reviewCustomer() {
        // The flag is reset first, so an intent without the extra leaves the list unfiltered.
        // customerId may keep an older value, but it is ignored while the flag is false.
        customerFlag = false;
        llCustomerName.setVisibility(View.GONE);
        Bundle extras = getActivity().getIntent().getExtras();
        // The extras come from the host activity's intent, so the same customer is looked up on
        // every resume. That means the hasPending prompt can appear again each time the fragment
        // resumes.
        if (extras != null && extras.containsKey("customer_id")) {
            customerId = extras.getDouble("customer_id");
            customer = datasource.getCustomer(customerId);
            if (customer != null) {
                customerFlag = true;
                llCustomerName.setVisibility(View.VISIBLE);
                tvCustomerName.setText(customer.getName());
                hasPending();
            } else {
                customerFlag = false;
                customerId = -1;
            }
        }
    }

    private void hasPending() {
        // The prompt appears only when the customer has no open notes, meaning the count is zero
        // or below.
        if (datasource.getQtyOpenNotes(customerId) <= 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.note_create_title);
            builder.setMessage(R.string.note_create_msg);
            builder.setIcon(R.drawable.ic_note_fm_add);
            // Back and outside taps do not dismiss it, so the user must answer yes or no.
            builder.setCancelable(false); // not cancelable

            builder.setPositiveButton(R.string.option_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    goNoteIntent(true, customerId, 0);
                }
            });

            builder.setNegativeButton(R.string.option_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel(); // cancel dialog
                }
            });

            builder.show();
        }
    }

    /**
     * A new note sends only customer_id, and an existing note also sends note_id, so NoteDetail
     * can tell the two apart. onActivityResult does nothing with the result; the list is refreshed
     * by onResume when this fragment comes back.
     */
    private void goNoteIntent(boolean isNew, double customerId, double noteId) {
        Intent intent = new Intent(getActivity(), NoteDetail.class);
        intent.putExtra("customer_id", customerId);
        if (!isNew) {
            intent.putExtra("note_id", noteId);
        }
        startActivityForResult(intent, MyApplication.NOTE_DETAIL_CODE);
    }

    /**
     * A fresh dialog is built on each call, and the customer-search fields are rebound to that
     * dialog's views.
     */
    private void goSelectCustomer() {
        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.select_customer);
        dialog.setTitle(R.string.note_select_customer_title);
        dialog.setCancelable(true);

        etCustomerSearch = (EditText) dialog.findViewById(R.id.etCustomerSearch);
        ivCustomerSearchClear = (ImageView) dialog.findViewById(R.id.ivCustomerSearchClear);
        lvCustomerSearchList = (ListView) dialog.findViewById(R.id.lvCustomerSearchList);
        bCustomerSearchCancel = (Button) dialog.findViewById(R.id.bCustomerSearchCancel);
        llCustomerNoData = (LinearLayout) dialog.findViewById(R.id.llCustomerNoData);

        // The list is filled with an empty search before the listeners are attached, so the dialog
        // opens with the unfiltered customer list.
        showCustomerList("");

        lvCustomerSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The row's tvItemCustomerName tag must hold the customer id. This local variable
                // shadows the field, so picking a customer never sets the fragment's customer
                // filter.
                double customerId = Double.valueOf(((TextView) view.findViewById(R.id.tvItemCustomerName)).getTag().toString());
                goNoteIntent(true, customerId, 0);
                dialog.dismiss();
            }
        });

        etCustomerSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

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
            public void onClick(View v) {
                etCustomerSearch.setText("");
            }
        });

        dialog.show();
    }

    private void showCustomerList(String search) {
        if (appPrefs.getIsDBReady()) {
            if (!datasource.isOpen()) {
                Log.w(TAG, "showCustomerList() datasource.open()");
                datasource.open();
            }
            // Customers are requeried with the search text on every keystroke, and a new adapter
            // replaces the old one each time.
            adapterCustomer = new CustomerSimpleArrayAdapter(getActivity(), datasource.getCustomersList(search));
            lvCustomerSearchList.setAdapter(adapterCustomer);

            if (adapterCustomer.isEmpty()) {
                lvCustomerSearchList.setVisibility(View.GONE);
                llCustomerNoData.setVisibility(View.VISIBLE);
            } else {
                lvCustomerSearchList.setVisibility(View.VISIBLE);
                llCustomerNoData.setVisibility(View.GONE);
            }
        }
    }

    private void goSelectCustomerGroup() {
        dialogCustomerGroup = new Dialog(getActivity());
        dialogCustomerGroup.setContentView(R.layout.select_customer_group);
        dialogCustomerGroup.setTitle(R.string.search_customer_group_title);
        dialogCustomerGroup.setCancelable(true);

        lvCustomerGroupList = (ListView) dialogCustomerGroup.findViewById(R.id.lvCustomerGroupList);
        bCustomerGroupCancel = (Button) dialogCustomerGroup.findViewById(R.id.bCustomerGroupCancel);
        ivCustomerGroupNoData = (ImageView) dialogCustomerGroup.findViewById(R.id.ivCustomerGroupNoData);

        // The group names come straight from the datasource as strings, and the tapped row's text
        // becomes the selected group.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, datasource.getCustomerGroup());
        dataAdapter.setDropDownViewResource(R.layout.spinner_item_group);
        lvCustomerGroupList.setAdapter(dataAdapter);

        if (dataAdapter.isEmpty()) {
            lvCustomerGroupList.setVisibility(View.GONE);
            ivCustomerGroupNoData.setVisibility(View.VISIBLE);
        } else {
            lvCustomerGroupList.setVisibility(View.VISIBLE);
            ivCustomerGroupNoData.setVisibility(View.GONE);
        }

        lvCustomerGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The chosen name is stored in prefs and the list is rebuilt; without the rebuild,
                // the notes would stay filtered by the old group until the next resume or search
                // edit.
                setCustomerGroup(adapterView.getItemAtPosition(position).toString());
                showNoteList(etNoteSearch.getText().toString());
                dialogCustomerGroup.dismiss();
            }
        });

        bCustomerGroupCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel writes the stored group back unchanged, so prefs and the label keep their
                // previous value.
                setCustomerGroup(getCustomerGroup());
                dialogCustomerGroup.dismiss();
            }
        });

        dialogCustomerGroup.show();
    }

    private String getCustomerGroup() {
        return appPrefs.getCustomerGroup();
    }

    /**
     * The group is stored in AppPrefs, so it survives across resumes, and onResume restores the
     * label from it. An empty string hides the whole group label row.
     */
    private void setCustomerGroup(String customerGroup) {
        appPrefs.setCustomerGroup(customerGroup);
        tvCustomerGroup.setText(customerGroup);
        if (customerGroup.equals("")) {
            llGroupLabel.setVisibility(View.GONE);
        } else {
            llGroupLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This is left empty, so results from NoteDetail are not read here; the refresh relies on
     * onResume rebuilding the list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

}
