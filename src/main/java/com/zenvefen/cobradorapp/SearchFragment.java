/*
 * Shows a customer list that can be searched and narrowed by three saved choices: a filter
 * criterion, a sort order and a customer group. Each choice is held in two places: as an index
 * into a list loaded from DataSource (`searchFilterItem`, `searchOrderItem`) and as a key in
 * AppPrefs, and `prepareObjects` maps the saved keys back to indexes. Every change to a choice
 * goes through `searchCustomers`, which queries DataSource and rebuilds the list adapter, and
 * through `filterDefinition`, which redraws the filter popup labels and the top filter icon. The
 * data source is opened in `prepareObjects`, closed in `onPause` and reopened by
 * `searchCustomers`. `start` must therefore run in `onActivityCreated` before `onResume` reads the
 * views and preferences it sets up.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.DataSource;
import com.zenvefen.cobradorapp.bl.FilterCriteria;
import com.zenvefen.cobradorapp.bl.FilterOrderBy;
import com.zenvefen.cobradorapp.bl.SearchCustomers;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

	private static final String TAG = SearchFragment.class.getSimpleName();

	ListView lvCustomerList;
	EditText inputSearch;
	ImageView ivClearSearch, ivGroupClear, ivFilter;
	TextView tvCustomerGroup;
	CoordinatorLayout coordinatorLayout;
	LinearLayout llGroupLabel;
	ViewPager viewPager;
	//
	private DataSource datasource;
	private AppPrefs appPrefs;
	CustomerListArrayAdapter adapter;
	/**
	 * `filterConfigured` becomes true once the popup dialog and its views exist, and it stops
	 * `filterDefinition` from touching those views earlier. `showSnackbarFilter` is raised at
	 * creation when a saved filter or group is active, and the next `setCustomerGroup` call
	 * consumes it.
	 */
	boolean filterConfigured = false, showSnackbarFilter = false;
	/**
	 * Row index of the customer last tapped, or -1 for none. The next search scrolls back to this
	 * row and then clears it.
	 */
	int custSelectPosition = -1;
	/**
	 * -1 means nothing is selected. Otherwise each is an index into
	 * `arrayFilterCriteria`/`textFilter` or `arrayOrderBy`/`textOrderBy`, which are parallel
	 * lists.
	 */
	int searchFilterItem = -1, searchOrderItem = -1;
	CustomUtilities cu;
	//
	ArrayList<FilterOrderBy> arrayOrderBy;
	ArrayList<FilterCriteria> arrayFilterCriteria;
	/**
	 * Display names taken from the criteria and order lists, in the same order, so that a
	 * single-choice dialog's `which` index maps straight back to the list item.
	 */
	String[] textOrderBy, textFilter;
	private Dialog dialogFilter;
	ImageView ivSearchFilter, ivSearchFilterCancel, ivSearchOrder, ivSearchOrderCancel;
	ImageView ivSearchGroup, ivSearchGroupCancel, ivSearchFilterMsg, ivSearchOrderMsg;
	TextView tvSearchFilter, tvSearchOrder, tvSearchGroup, tvSearchFilterMsg, tvSearchOrderMsg;
	Button bReset, bClose;
	LinearLayout llSearchFilterMsg,llSearchOrderMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.content_search, container, false);
	}

	/**
	 * `start` needs `getView()`, which is available here. The snackbar flag is raised after
	 * `start` and is consumed by the `setCustomerGroup` call in `onResume`, so the warning appears
	 * once for each fragment creation while a saved filter or group is active.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		start();

		if (!appPrefs.getSearchFilterKey().equals("") || !getCustomerGroup().equals(""))
			showSnackbarFilter = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Hides the popup icon entirely when filtering is disabled in preferences. The saved
		// selections are still applied by the search.
		ivFilter.setVisibility(appPrefs.getEnableFilter() ? View.VISIBLE : View.GONE);

		// Re-applies the saved group so the group label is redrawn. This call also shows the
		// one-time filter warning when `showSnackbarFilter` is set.
		setCustomerGroup(getCustomerGroup());
		
		// Reruns the search with the current text on every resume. This refreshes the list after
		// returning from the balance screen and reopens the data source closed in `onPause`.
		searchCustomers(inputSearch.getText().toString());

		showTips();
	}

	@Override
	public void onPause() {
		super.onPause();

		Log.w(TAG, "onPause() datasource.close()");

		// Any data source call made after this and before the next `searchCustomers` would find it
		// closed, because only `searchCustomers` checks `isOpen` and reopens it.
		datasource.close();
	}

	/**
	 * The order matters. `prepareObjects` must fill the criteria and order arrays before
	 * `initLayout` builds the popup and calls `filterDefinition`, which reads them.
	 * `prepareListener` needs the views found in `initLayout`.
	 */
	private void start() {
		prepareObjects();

		initLayout();

		prepareListener();		
		
	}

	private void prepareObjects() {
		
		appPrefs = new AppPrefs(getActivity());
		
		cu = new CustomUtilities();
		
		datasource = new DataSource(getActivity());
		
		Log.w(TAG, "prepareObjects() datasource.open()");
		datasource.open();
		
		// Order Criteria
		arrayOrderBy = datasource.getFilterOrderByList(getContext());
		// If the saved order key matches no entry, including an empty key, `searchOrderItem` stays
		// -1 and no order is applied.
		textOrderBy = new String[arrayOrderBy.size()];
		searchOrderItem = -1;
		for (int i = 0; i < arrayOrderBy.size(); i++) {
			textOrderBy[i] = arrayOrderBy.get(i).getName();

			if (appPrefs.getSearchOrderKey().equals(arrayOrderBy.get(i).getKey()))
				searchOrderItem = i;
		}

		// Defaults are seeded before the criteria list is loaded and its selected index is
		// resolved.
		initialFilterParameters();

		setCriteriaList();
	}
	// This will initialize the parameters only the first time.
	private void initialFilterParameters () {

		// The marker key `filter_criteria_parameter` reads as `Empty` only while it has never been
		// written. Because the loop below sets it to `Version 1`, the defaults are seeded only
		// once for each preference store.
		if (appPrefs.getSharedString("filter_criteria_parameter", "Empty").equals("Empty")) {

			// Each row pairs a preference key with its default, in the form
			// `filter_criteria_parameter_<criteria key>_<field>`, which `filterDueMessage` and
			// `goFilterDueDays` read back. `filterDueMessage` treats start and end as day offsets:
			// 0 is today, negative means days left and positive means days past due. For example,
			// PC3 (start -1, end 3) reads as 1 day left through 3 days past due.
			String parameters[][] = {

					{"filter_criteria_parameter_PC1_status", "New"},
					{"filter_criteria_parameter_PC1_start", "0"},
					{"filter_criteria_parameter_PC1_end", "0"},
					{"filter_criteria_parameter_PC1_discard", "N"},
					{"filter_criteria_parameter_PC1_discard_days", "0"},

					{"filter_criteria_parameter_PC2_status", "New"},
					{"filter_criteria_parameter_PC2_start", "0"},
					{"filter_criteria_parameter_PC2_end", "3"},
					{"filter_criteria_parameter_PC2_discard", "N"},
					{"filter_criteria_parameter_PC2_discard_days", "0"},

					{"filter_criteria_parameter_PC3_status", "New"},
					{"filter_criteria_parameter_PC3_start", "-1"},
					{"filter_criteria_parameter_PC3_end", "3"},
					{"filter_criteria_parameter_PC3_discard", "Y"},
					{"filter_criteria_parameter_PC3_discard_days", "0"},
			};

			int recs = parameters.length;
			for (int i = 0; i < recs; i++) {

				// A default is written only where no value exists, so values the user already set
				// survive the seeding.
				if (appPrefs.getSharedString(parameters[i][0], "").equals("")) {

					appPrefs.setSharedString(parameters[i][0], parameters[i][1]);
				}
			}

			appPrefs.setSharedString("filter_criteria_parameter", "Version 1");
		}

	}

	/**
	 * Reloads the filter criteria and recomputes `searchFilterItem` from the saved key. It is also
	 * called after due-day parameters change, so the list is rebuilt with the new values.
	 */
	private void setCriteriaList() {

		// Search Criteria
		arrayFilterCriteria = datasource.getFilterCriteriaList(getContext());
		textFilter = new String[arrayFilterCriteria.size()];
		searchFilterItem = -1;
		for (int i = 0; i < arrayFilterCriteria.size(); i++) {
			textFilter[i] = arrayFilterCriteria.get(i).getName();

			if (appPrefs.getSearchFilterKey().equals(arrayFilterCriteria.get(i).getKey()))
				searchFilterItem = i;
		}

	}

	private void initLayout() {

		// `getView()` is non-null here because this runs from `onActivityCreated`, after
		// `onCreateView` has returned the inflated layout.
		lvCustomerList = (ListView) getView().findViewById(R.id.lvCustomerList);

		inputSearch = (EditText) getView().findViewById(R.id.inputSearch);

		// Clear default Search text when clicking on the X inside the search
		// textfield
		ivClearSearch = (ImageView) getView().findViewById(R.id.ivClearSearch);
		ivClearSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Setting empty text fires the `TextWatcher` added in `prepareListener`, which
				// reruns the search with no query.
				inputSearch.setText("");
			}
		});

		viewPager = (ViewPager) getActivity().findViewById(R.id.viewpager);

		// Group
		tvCustomerGroup = (TextView) getView().findViewById(R.id.tvCustomerGroup);
		tvCustomerGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goSelectCustomerGroup();
			}
		});

		// popup filter
		ivFilter = (ImageView) getView().findViewById(R.id.ivFilter);
		ivFilter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goFilterPopup();
			}
		});

		// Group Clear
		ivGroupClear = (ImageView) getView().findViewById(R.id.ivGroupClear);
		ivGroupClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clears the saved group, hides the group label and refreshes the popup labels.
				setCustomerGroup("");

				// reload the search when user clears the group
				searchCustomers(inputSearch.getText().toString());
			}
		});
		
		llGroupLabel = (LinearLayout) getView().findViewById(R.id.llGroupLabel);

		// coordinatorLayout
		coordinatorLayout = (CoordinatorLayout) getActivity().findViewById(R.id.coordinatorLayout);

		filterPopupLayout();
	}

    /**
     * Builds the popup dialog and wires its controls only on the first call, guarded by
     * `filterConfigured`. Every call then ends by refreshing labels through `filterDefinition`.
     * Each handler below changes a selection or opens a chooser, then dismisses the popup.
     */
    private void filterPopupLayout() {

			if (!filterConfigured) {

				dialogFilter = new Dialog(getActivity());
				dialogFilter.setContentView(R.layout.popup_filters);
				dialogFilter.setTitle(R.string.popup_filter_title);

				ivSearchFilter = (ImageView) dialogFilter.findViewById(R.id.ivSearchFilter);
				tvSearchFilter = (TextView) dialogFilter.findViewById(R.id.tvSearchFilter);
				ivSearchFilterCancel = (ImageView) dialogFilter.findViewById(R.id.ivSearchFilterCancel);
				ivSearchOrder = (ImageView) dialogFilter.findViewById(R.id.ivSearchOrder);
				tvSearchOrder = (TextView) dialogFilter.findViewById(R.id.tvSearchOrder);
				ivSearchOrderCancel = (ImageView) dialogFilter.findViewById(R.id.ivSearchOrderCancel);
				ivSearchGroup = (ImageView) dialogFilter.findViewById(R.id.ivSearchGroup);
				tvSearchGroup = (TextView) dialogFilter.findViewById(R.id.tvSearchGroup);
				ivSearchGroupCancel = (ImageView) dialogFilter.findViewById(R.id.ivSearchGroupCancel);
				llSearchFilterMsg = (LinearLayout) dialogFilter.findViewById(R.id.llSearchFilterMsg);
				ivSearchFilterMsg = (ImageView) dialogFilter.findViewById(R.id.ivSearchFilterMsg);
				tvSearchFilterMsg = (TextView) dialogFilter.findViewById(R.id.tvSearchFilterMsg);
				llSearchOrderMsg = (LinearLayout) dialogFilter.findViewById(R.id.llSearchOrderMsg);
				ivSearchOrderMsg = (ImageView) dialogFilter.findViewById(R.id.ivSearchOrderMsg);
				tvSearchOrderMsg = (TextView) dialogFilter.findViewById(R.id.tvSearchOrderMsg);

				bReset = (Button) dialogFilter.findViewById(R.id.bReset);
				bClose = (Button) dialogFilter.findViewById(R.id.bClose);

				// OPTION FILTER
				View.OnClickListener FilterClick = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goSelectFilter();
						dialogFilter.dismiss();
					}
				};
				ivSearchFilter.setOnClickListener(FilterClick);
				tvSearchFilter.setOnClickListener(FilterClick);
				tvSearchFilterMsg.setOnClickListener(FilterClick);

				ivSearchFilterMsg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The message row is visible only when a due-type criterion is selected,
						// so `searchFilterItem` is a valid index when this opens the due-day
						// editor.
						goFilterDueDays(searchFilterItem);
						dialogFilter.dismiss();
					}
				});

				ivSearchFilterCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						searchFilterItem = -1;
						appPrefs.setSearchFilterKey("");
						// The labels are redrawn before the search reruns, so the popup shows the
						// cleared filter even if the search later resets other selections.
						filterDefinition();
						searchCustomers(inputSearch.getText().toString());
						dialogFilter.dismiss();
					}
				});

				// ORDER CRITERIA
				View.OnClickListener OrderClick = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goSelectOrderBy();
						dialogFilter.dismiss();
					}
				};
				ivSearchOrder.setOnClickListener(OrderClick);
				tvSearchOrder.setOnClickListener(OrderClick);
				tvSearchOrderMsg.setOnClickListener(OrderClick);

				ivSearchOrderMsg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This icon is visible only for the CSA and CSD orders (see
						// `filterDefinition`). It opens the `CustomerOrder` screen instead of
						// changing the selection.
						customerOrder();
						dialogFilter.dismiss();
					}
				});

				ivSearchOrderCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						searchOrderItem = -1;
						appPrefs.setSearchOrderKey("");
						filterDefinition();
						searchCustomers(inputSearch.getText().toString());
						dialogFilter.dismiss();
					}
				});

				ivSearchGroup.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goSelectCustomerGroup();
						dialogFilter.dismiss();
					}
				});

				tvSearchGroup.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						goSelectCustomerGroup();
						dialogFilter.dismiss();
					}
				});

				ivSearchGroupCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setCustomerGroup("");
						searchCustomers(inputSearch.getText().toString());
						dialogFilter.dismiss();
					}
				});

				bReset.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Reset clears the filter, order and group both in memory and in
						// preferences. `setCustomerGroup` also calls `filterDefinition`, so the
						// labels refresh before the search.
						searchFilterItem = -1;
						appPrefs.setSearchFilterKey("");
						searchOrderItem = -1;
						appPrefs.setSearchOrderKey("");
						setCustomerGroup("");

						// reload the search after resetting the filters
						searchCustomers(inputSearch.getText().toString());
						dialogFilter.dismiss();
					}
				});

				bClose.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialogFilter.dismiss();
					}
				});

				// Back or an outside tap dismisses the popup without changing any selection.
				dialogFilter.setCancelable(true);

				filterConfigured = true;
			}

			// REDEFINE
			filterDefinition();

	}

	/**
	 * Precondition: `searchFilterItem` must index a criterion. The method is only called from
	 * `filterDefinition` after checking `searchFilterItem >= 0`. It reads that criterion's saved
	 * parameters with the same defaults as the due-day editor.
	 */
	private String filterDueMessage () {

		String filterCriteria = arrayFilterCriteria.get(searchFilterItem).getKey();
		String base = "filter_criteria_parameter" + "_" + filterCriteria + "_";

		String PCStart = appPrefs.getSharedString(base + "start", "0");
		String PCEnd = appPrefs.getSharedString(base + "end", "0");
		String PCDiscardVisited = appPrefs.getSharedString(base + "discard", "N");
		String PCDiscardDays = appPrefs.getSharedString(base + "discard_days", "0");

		String PCStartMsg, PCEndMsg, PCDiscardDaysMsg;

		// Examples: start `0` gives the "today" text, `-2` gives "2 " plus the days-left text (the
		// minus sign is stripped), and `5` gives "5 " plus the past-due text. End is rendered the
		// same way.
		if (cu.convertToDouble(PCStart, 0D) == 0)
			PCStartMsg = getString (R.string.filter_due_message_today);
		else if (cu.convertToDouble(PCStart, 0D) < 0)
			PCStartMsg = PCStart.replace("-","") + " " + getString (R.string.filter_due_message_days_left);
		else
			PCStartMsg = PCStart + " " + getString (R.string.filter_due_message_past_due);

		if (cu.convertToDouble(PCEnd, 0D) == 0)
			PCEndMsg = getString (R.string.filter_due_message_today);
		else if (cu.convertToDouble(PCEnd, 0D) < 0)
			PCEndMsg = PCEnd.replace("-","") + " " + getString (R.string.filter_due_message_days_left);
		else
			PCEndMsg = PCEnd + " " + getString (R.string.filter_due_message_past_due);

			// Discard days of 0 read as today and 1 as yesterday. Any other value, for example 4,
			// gives "4 " plus the "since" text.
			if (cu.convertToDouble(PCDiscardDays, 0D) == 0)
				PCDiscardDaysMsg = getString (R.string.filter_due_message_today);
			else if (cu.convertToDouble(PCDiscardDays, 0D) == 1)
				PCDiscardDaysMsg = getString (R.string.filter_due_message_yesterday);
			else
				PCDiscardDaysMsg = PCDiscardDays + " " + getString (R.string.filter_due_message_since);

		// The resource text carries the placeholders `{PCStart}` and `{PCEnd}`, which are replaced
		// with the phrases built above.
		String fMsg = getString (R.string.filter_due_message_part1)
				.replace("{PCStart}", PCStartMsg)
				.replace("{PCEnd}", PCEndMsg);

		// The discard sentence is appended only when "discard visited" is stored as `Y`. Otherwise
		// the computed discard-days phrase is not used.
		if (PCDiscardVisited.equals("Y"))
			fMsg += getString (R.string.filter_due_message_part2)
					.replace("{PCDiscardDays}", PCDiscardDaysMsg);

		return fMsg;
	}

	/**
	 * Redraws the popup's filter, order and group rows only once the popup exists. The top icon is
	 * updated in every case, because `ivFilter` is created in `initLayout`.
	 */
	private void filterDefinition() {

		if (filterConfigured) {

			// OPTION FILTER
			llSearchFilterMsg.setVisibility(View.GONE);
			if (searchFilterItem < 0) {
				tvSearchFilter.setText(getString(R.string.search_filter));
				tvSearchFilter.setTextColor(getResources().getColor(R.color.note_text_dark));
				ivSearchFilterCancel.setBackgroundColor(getResources().getColor(R.color.cancelButton));
				} else {
				tvSearchFilter.setText(textFilter[searchFilterItem]);
				tvSearchFilter.setTextColor(getResources().getColor(R.color.black));
				ivSearchFilterCancel.setBackgroundColor(getResources().getColor(R.color.dangerButton));

				// Only criteria with the due-type code get the parameter summary and the editor
				// icon.
				if (arrayFilterCriteria.get(searchFilterItem).getCriteriaCode() == MyApplication.FILTER_CRITERIA_PC_CODE) {
					llSearchFilterMsg.setVisibility(View.VISIBLE);

					tvSearchFilterMsg.setText(filterDueMessage());
					}
				}

			// ORDER CRITERIA
			llSearchOrderMsg.setVisibility(View.GONE);
			if (searchOrderItem < 0) {
				tvSearchOrder.setText(getString(R.string.search_order));
				tvSearchOrder.setTextColor(getResources().getColor(R.color.note_text_dark));
				ivSearchOrderCancel.setBackgroundColor(getResources().getColor(R.color.cancelButton));
				} else {
				tvSearchOrder.setText(textOrderBy[searchOrderItem]);
				tvSearchOrder.setTextColor(getResources().getColor(R.color.black));
				ivSearchOrderCancel.setBackgroundColor(getResources().getColor(R.color.dangerButton));

				// Only the CSA and CSD order keys show the message row, which links to the
				// `CustomerOrder` screen.
				if (arrayOrderBy.get(searchOrderItem).getKey().equals("CSA") || arrayOrderBy.get(searchOrderItem).getKey().equals("CSD"))
					llSearchOrderMsg.setVisibility(View.VISIBLE);
				}

			// GROUP
			if (appPrefs.getCustomerGroup().equals("")) {
				tvSearchGroup.setText(getString(R.string.search_group));
				tvSearchGroup.setTextColor(getResources().getColor(R.color.note_text_dark));
				ivSearchGroupCancel.setBackgroundColor(getResources().getColor(R.color.cancelButton));
				} else {
				tvSearchGroup.setText(appPrefs.getCustomerGroup());
				tvSearchGroup.setTextColor(getResources().getColor(R.color.black));
				ivSearchGroupCancel.setBackgroundColor(getResources().getColor(R.color.dangerButton));
				}

			} // filterConfigured

		// TOP IMAGE
		if (searchOrderItem >= 0 && searchFilterItem >= 0)
			ivFilter.setImageResource(R.drawable.ic_search_filter_on_filter_orderby);
		else if (searchOrderItem >= 0 && searchFilterItem < 0)
			ivFilter.setImageResource(R.drawable.ic_search_filter_on_orderby);
		else if (searchOrderItem < 0 && searchFilterItem >= 0)
			ivFilter.setImageResource(R.drawable.ic_search_filter_on_filter);
		else
			ivFilter.setImageResource(R.drawable.ic_search_filter_set);

	}

	private void customerOrder() {

		Intent intent = new Intent(getActivity(), CustomerOrder.class);

		startActivity(intent);
	}

	private void prepareListener() {

		// List OnClick
		lvCustomerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// The row's name view carries the customer id as its tag, parsed to a double. The
				// position is kept so that the search on resume can scroll back to this row.
				public void onItemClick(AdapterView<?> a, View v, int position, long id) {

						TextView tvName = (TextView) v.findViewById(R.id.tvName);
						custSelectPosition = position;

						goBalanceIntent(Double.valueOf(tvName.getTag().toString()), position);
					}
			});

		// Filter Search
		inputSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

				// Every edit reruns the full database search, including the clear caused by
				// `ivClearSearch`.
				searchCustomers(arg0.toString());
			}
		});
	}

	private void goBalanceIntent(double customerID, int position) {

		Intent intent = new Intent(getActivity(), CustomerBalance.class);

		intent.putExtra("customer_id", customerID);
		intent.putExtra("position", position);

		// `onActivityResult` is empty, so the list is refreshed by the search in `onResume`, not
		// by the result.
		startActivityForResult(intent, MyApplication.BALANCE_CODE);
	}

	private void searchCustomers(String query) {

		SearchCustomers searchCustomers;

		// When the database is not ready, the list is left untouched, but the last-updated
		// customer is still reset at the end.
		if (appPrefs.getIsDBReady()) {

			if (!datasource.isOpen()) {
				datasource.open(); // Need to Re-open when
				// SearchFragment start
				// again
			}

			boolean hideInactive = appPrefs.getHideInactive();
			boolean hideBlacklist = appPrefs.getHideBlacklist();
			boolean enableSearchByReference = appPrefs.getEnableSearchByReference();

			// if the user has a filter selected the main parameters will be
			// changed here
			if (searchFilterItem > 0) {
				if (arrayFilterCriteria.get(searchFilterItem).getKey().equals("STX"))
					hideInactive = false;
				if (arrayFilterCriteria.get(searchFilterItem).getKey().equals("STB"))
					hideBlacklist = false;
			}

			try {

				Log.w(TAG, "Main Search");

				// Search
				searchCustomers = datasource.getCustomersSearchNew(query, getCustomerGroup(), searchFilterItem < 0 ? null : arrayFilterCriteria.get(searchFilterItem),
						searchOrderItem < 0 ? null : arrayOrderBy.get(searchOrderItem),
						enableSearchByReference, hideInactive, hideBlacklist, appPrefs.getLastUpdatedCustomerId());

				// define how to populate the data (array definition)
				adapter = new CustomerListArrayAdapter(getActivity(), searchCustomers.getCustomers());

				// The warning is shown only when a customer was actually updated, meaning the id
				// is `>= 0`.
				if (searchCustomers.getCodeResult() == MyApplication.LAST_UPDATED_CUSTOMER_NOT_FOUND && appPrefs.getLastUpdatedCustomerId() >= 0) {
					warningLastUpdatedCustomerNotFound();
				}
			} catch (Exception e) {

				// If some exception happened here, clean some parameters and
				// run the search again.

				Log.w(TAG, "Search with error, Clean parameters and re-execute search");

				// clean search group
				searchFilterItem = -1;
				hideInactive = appPrefs.getHideInactive();
				hideBlacklist = appPrefs.getHideBlacklist();
				appPrefs.setSearchFilterKey("");
				searchOrderItem = -1;
				appPrefs.setSearchOrderKey("");
				setCustomerGroup("");

				// Search
				searchCustomers = datasource.getCustomersSearchNew(query, getCustomerGroup(), searchFilterItem < 0 ? null : arrayFilterCriteria.get(searchFilterItem),
						searchOrderItem < 0 ? null : arrayOrderBy.get(searchOrderItem),
						enableSearchByReference, hideInactive, hideBlacklist, appPrefs.getLastUpdatedCustomerId());

				// define how to populate the data (array definition)
				adapter = new CustomerListArrayAdapter(getActivity(), searchCustomers.getCustomers());

				if (searchCustomers.getCodeResult() == MyApplication.LAST_UPDATED_CUSTOMER_NOT_FOUND && appPrefs.getLastUpdatedCustomerId() >= 0) {
					warningLastUpdatedCustomerNotFound();
				}

			}

			// A new adapter is built for every search, replacing the old list contents instead of
			// updating them.
			lvCustomerList.setAdapter(adapter);

			// Select the position of last customer visited. This will be done
			// when
			// reload the search fragment after visit a customer.
			if (custSelectPosition >= 0 && custSelectPosition < lvCustomerList.getCount()) {
				lvCustomerList.setSelection(custSelectPosition);
				custSelectPosition = -1;
			}

			// If the search did not found any records, show the empty image
			ImageView ivNoData = (ImageView) getView().findViewById(R.id.ivNoData);
			// When a filter or group is active, the empty state shows a filter-specific image. A
			// sort order alone still shows the plain empty image.
			if (adapter.isEmpty()) {
				ivNoData.setImageResource(R.drawable.empty_sheets);
				if (searchFilterItem >= 0 || !getCustomerGroup().equals(""))
					ivNoData.setImageResource(R.drawable.empty_sheets_filter);
				ivNoData.setVisibility(View.VISIBLE);
			} else
				ivNoData.setVisibility(View.GONE);
		}
		
		// Reset the last update customer
		appPrefs.setLastUpdatedCustomerId(-1);
		appPrefs.setLastUpdatedCustomerName("");
	}

	private void goFilterPopup() {

		// REDEFINE
		filterDefinition();

		// Labels are refreshed just before showing, so the popup reflects changes made elsewhere,
		// such as the group label's clear button.
		dialogFilter.show();
	}

	private void goSelectOrderBy() {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.search_order);

				// Trick to restart value if invalid
				if (searchOrderItem < 0) {
					searchOrderItem = -1;
					appPrefs.setSearchOrderKey("");
				}

				builder.setSingleChoiceItems(textOrderBy, searchOrderItem, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// `which` is the tapped row. Because `textOrderBy` is parallel to
						// `arrayOrderBy`, it also indexes the key that is saved.
						searchOrderItem = which;
						appPrefs.setSearchOrderKey(arrayOrderBy.get(searchOrderItem).getKey());

						// reload the search when user selects the Order
						searchCustomers(inputSearch.getText().toString());

						// reload the Filter Title
						filterDefinition();

						// CLOSE
						dialog.dismiss();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();

	}

	private void goSelectFilter() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.search_filter);

		// Trick to restart value if invalid
		if (searchFilterItem < 0) {
			searchFilterItem = -1;
			appPrefs.setSearchFilterKey("");
		}

		builder.setSingleChoiceItems(textFilter, searchFilterItem, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				searchFilterItem = which;

				// The key is saved so the choice survives restarts. `setCriteriaList` and
				// `prepareObjects` resolve it back to an index.
				appPrefs.setSearchFilterKey(arrayFilterCriteria.get(searchFilterItem).getKey());

				// reload the search when user selects the Filter
				searchCustomers(inputSearch.getText().toString());

				// reload the Filter Title
				filterDefinition();

				// CLOSE
				dialog.dismiss();

				// If Filter is Due, go to parameter selection
				if (arrayFilterCriteria.get(which).getCriteriaCode() == MyApplication.FILTER_CRITERIA_PC_CODE) {

					String parameterStatus = "filter_criteria_parameter" + "_"
							+ arrayFilterCriteria.get(which).getKey() + "_status";

					if (appPrefs.getSharedString(parameterStatus, "New").equals("New")) {
						// when configure the value change the status
						appPrefs.setSharedString(parameterStatus, "Value");
						goFilterDueDays(which);
					}
				}
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void goSelectCustomerGroup() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.search_group);

		// If the data source returns no groups, a toast is shown instead of an empty chooser.
		final String[] arrayGroups = datasource.getCustomerGroup();

		if (arrayGroups.length > 0) {

			int itemGroup = -1;

			// Position the selected item
			if (!appPrefs.getCustomerGroup().equals("")) {
				for (int i = 0; i < arrayGroups.length; i++) {
					if (arrayGroups[i].equals(appPrefs.getCustomerGroup())) {
						itemGroup = i;
						break;
					}
				}
			}

			builder.setSingleChoiceItems(arrayGroups, itemGroup,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							setCustomerGroup(arrayGroups[which]);
							
							// reload the search when user selects the Group
							searchCustomers(inputSearch.getText().toString());

							// CLOSE
							dialog.dismiss();
						}
					});

			AlertDialog alert = builder.create();
			alert.show();

		} else
			Toast.makeText(getActivity(), getString(R.string.search_customer_group_empty), Toast.LENGTH_LONG).show();

	}

	/**
	 * Preferences are the single source for the group; no copy is kept in a field.
	 */
	private String getCustomerGroup() {

		return appPrefs.getCustomerGroup();
	}

	private void setCustomerGroup(String group) {

		// The tip is enabled only for a change from no group to a group. For example, "" to
		// "North" qualifies, while "North" to "South" or any change to "" does not.
		boolean enableTipsCGS = appPrefs.getCustomerGroup().equals("") && !group.equals("");

		appPrefs.setCustomerGroup(group);

		// reload the Filter Title
		tvCustomerGroup.setText(group);

		if (group.equals(""))
			llGroupLabel.setVisibility(View.GONE);
		else
			llGroupLabel.setVisibility(View.VISIBLE);

		// show the warning for the user
		if (showSnackbarFilter) {
			showSnackbarFilter = false; // Show only the first time

			if (appPrefs.getIsTipEnable("WarningFilterActivated")) { // show the dialog with message and options
				dialogWarningFilterActivated();
				// no group tips while the warning dialog is shown
				enableTipsCGS = false;
			} else
				Snackbar.make(coordinatorLayout, getString(R.string.search_snackbar_filter), Snackbar.LENGTH_LONG)
						.setAction(getString(R.string.search_snackbar_filter_edit), new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								goFilterPopup();

							}
						}).setActionTextColor(Color.YELLOW).show();

		}

		// reload the Filter Title
		filterDefinition();

		if (enableTipsCGS)
			showTipsCustomerGroupSelected();

	}
	
	private void dialogWarningFilterActivated() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.search_active_filter_title);
		builder.setMessage(R.string.search_active_filter_msg);
		builder.setIcon(R.drawable.ic_search_filter_warning);
		builder.setCancelable(false);

		// This button turns the tip off, so later warnings fall back to the snackbar in
		// `setCustomerGroup`. Both buttons then close the dialog.
		builder.setNegativeButton(R.string.search_snackbar_filter_remove, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				appPrefs.setTipsEnable("WarningFilterActivated", false);

				dialog.cancel();
			}
		});

		builder.setPositiveButton(R.string.search_snackbar_filter_done, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();

	}
	
	private void warningLastUpdatedCustomerNotFound() {

		// The snackbar appears only when a filter key, a group or search text could explain why
		// the updated customer is missing from the list. Its name replaces `{Customer}`.
		if (!appPrefs.getSearchFilterKey().equals("") || !getCustomerGroup().equals("") || !inputSearch.getText().toString().equals(""))
			Snackbar.make(coordinatorLayout, getString(R.string.search_snackbar_filter_no_visible)
					.replace("{Customer}", appPrefs.getLastUpdatedCustomerName()), Snackbar.LENGTH_LONG)
					.setAction(getString(R.string.search_snackbar_filter_done), new View.OnClickListener() {
						@Override
						public void onClick(View view) {

						}
					}).setActionTextColor(Color.YELLOW).show();
	}
	
	/**
	 * Edits the saved due-day parameters of the criterion at `option`, which must be a valid index
	 * into `arrayFilterCriteria`. A new dialog is built on each call and filled from preferences
	 * with the same defaults as `filterDueMessage`.
	 */
	private void goFilterDueDays(final int option) {

		final String Key = arrayFilterCriteria.get(option).getKey();
		final String parameterBase = "filter_criteria_parameter" + "_" + Key + "_";

		final Dialog dialogFilterDue = new Dialog(getActivity());
		dialogFilterDue.setContentView(R.layout.popup_filters_due);
		dialogFilterDue.setTitle(R.string.search_filter_due);

		final EditText etDueDayStart = (EditText) dialogFilterDue.findViewById(R.id.etDueDayStart);
		final EditText etDueDayEnd = (EditText) dialogFilterDue.findViewById(R.id.etDueDayEnd);

		final EditText etDiscardDays = (EditText) dialogFilterDue.findViewById(R.id.etDiscardDays);
		final Switch sDiscardVisited = (Switch) dialogFilterDue.findViewById(R.id.sDiscardVisited);
		final LinearLayout llVisited = (LinearLayout) dialogFilterDue.findViewById(R.id.llVisited);

		Button bApply = (Button) dialogFilterDue.findViewById(R.id.bApply);
		Button bDueClose = (Button) dialogFilterDue.findViewById(R.id.bClose);

		etDueDayStart.setText(appPrefs.getSharedString(parameterBase + "start", "0"));
		etDueDayEnd.setText(appPrefs.getSharedString(parameterBase + "end", "0"));

		etDiscardDays.setText(appPrefs.getSharedString(parameterBase + "discard_days", "0"));
		String parameterDiscard = appPrefs.getSharedString(parameterBase + "discard", "N");
		// The switch is set before its listener is attached, so pre-filling it does not trigger
		// the visibility handler. The visibility is set explicitly instead.
		sDiscardVisited.setChecked(false);
		if (parameterDiscard.equals("Y"))
			sDiscardVisited.setChecked(true);
		llVisited.setVisibility(View.GONE);
		if (sDiscardVisited.isChecked())
			llVisited.setVisibility(View.VISIBLE);

		dialogFilterDue.setCancelable(true);
		// Switch Listener
		sDiscardVisited.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

				if (checked)
					llVisited.setVisibility(View.VISIBLE);
				else
					llVisited.setVisibility(View.GONE);

			}
		});

		bApply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Inputs that read as zero are rewritten as `0`. If the end is below the start,
				// the end becomes the start. For example, start 5 and end 2 are saved as 5 and 5.
				// Values are stored as the text typed, such as `-3`.
				if (cu.convertToDouble(etDueDayStart.getText().toString(), 0D) == 0)
					etDueDayStart.setText("0");
				if (cu.convertToDouble(etDueDayEnd.getText().toString(), 0D) == 0)
					etDueDayEnd.setText("0");

				if (cu.convertToDouble(etDueDayEnd.getText().toString(), 0D) < cu.convertToDouble(etDueDayStart.getText().toString(), 0D))
					etDueDayEnd.setText(etDueDayStart.getText().toString());

				if (cu.convertToDouble(etDiscardDays.getText().toString(), 0D) == 0)
					etDiscardDays.setText("0");

				appPrefs.setSharedString(parameterBase + "start", etDueDayStart.getText().toString());
				appPrefs.setSharedString(parameterBase + "end", etDueDayEnd.getText().toString());
				appPrefs.setSharedString(parameterBase + "discard", (sDiscardVisited.isChecked() ? "Y" : "N"));
				appPrefs.setSharedString(parameterBase + "discard_days", etDiscardDays.getText().toString());

				// recreate the list with the new parameters
				setCriteriaList();

				// reload the search when user searches the Filter
				searchCustomers(inputSearch.getText().toString());

				dialogFilterDue.dismiss();

			}
		});

		bDueClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dialogFilterDue.dismiss();

			}
		});

		dialogFilterDue.show();

		return;
	}

	private void showTipsCustomerGroupSelected () {

		// The tip shows once. Its flag is switched off right after the dialog is requested.
		if (appPrefs.getIsTipEnable("CustomerGroupSelectedSearch")) {

			// Show Tips and Instructions
			cu.TipsDialogTemplate(getActivity()
					, getString(R.string.tips_title_customer_group)
					, R.drawable.tips_customer_group, true);

			appPrefs.setTipsEnable("CustomerGroupSelectedSearch", false);
		}
	}

	private void showTips() {

		// The order-filter tip waits until the `CustomerOrder` tip is already disabled and
		// filtering is enabled. It then shows once and disables itself.
		if (!appPrefs.getIsTipEnable("CustomerOrder")
				&& appPrefs.getEnableFilter()
				&& appPrefs.getIsTipEnable("CustomerOrderFilter")) {

			// Show Tips and Instructions
			cu.TipsDialogTemplate(getActivity()
					, getString(R.string.tips_title_customer_order_filter)
					, R.drawable.tips_customer_order_filter, true);

			appPrefs.setTipsEnable("CustomerOrderFilter", false);
		}
	}

}
