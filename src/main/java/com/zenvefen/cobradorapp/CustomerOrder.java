/*
 * Runs a screen where the user drags customers up or down to set their visit order, then saves the
 * new positions. Customers load once, ordered by sort number and then by upper-cased name, into a
 * list the RecyclerView adapter shares. Drags swap entries in that list in place and flip the sign
 * of the moved customer's sort value, which the adapter shows as a highlighted row. Save writes
 * 1-based positions for entries whose absolute sort value no longer matches. Leaving with unsaved
 * moves asks for confirmation. The application's last-pause time drives a PIN lock on resume.
 */
package com.zenvefen.cobradorapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.DataSource;

import java.util.ArrayList;
import java.util.Collections;

public class CustomerOrder extends AppCompatActivity {
  private Toolbar tbMain;
  private DataSource datasource;
  /**
   * Shared by reference with the adapter, so in-place swaps here are what the list displays.
   */
  ArrayList<Customer> customers = new ArrayList<>();
  CustomerOrderAdapter customerOrderAdapter;
  RecyclerView.LayoutManager mLayoutManager;
  RecyclerView mRecyclerView;
  /**
   * Set by any drag; only when true does leaving the screen ask whether to save.
   */
  boolean orderChanged = false;

  private MyApplication myApp;
  private AppPrefs appPrefs;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_customer_order);
    // A recreated screen keeps the last pause time, so onResume still locks after a long absence.
    long lastPause = ((MyApplication) getApplication()).mLastPause;
    // prepareObjects zeroes mLastPause, which is why the value is read before start runs.
    start();
    if (savedInstanceState != null) myApp.mLastPause = lastPause;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Locks only when a PIN is enabled, the pause lasted longer than MAX_WAIT_LOCK and a pause was
    // recorded. A zero last-pause value, as set on start, never locks.
    if(appPrefs.getPinEnable()
      && (System.currentTimeMillis() - myApp.mLastPause) > myApp.MAX_WAIT_LOCK
      && myApp.mLastPause != 0) {
      Intent intent = new Intent(getApplicationContext(), Initiation.class);
      intent.putExtra("LOCKED-ACTION", true);
      startActivity(intent);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    myApp.mLastPause = System.currentTimeMillis();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.menu_customer_order, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    switch (menuItem.getItemId()) {
      // The toolbar save writes and closes without a confirmation dialog.
      case R.id.ai_save:
        save();
        finish();
        break;
      // The up arrow and the back key both go through askForSave, so unsaved moves are never
      // dropped silently.
      case android.R.id.home:
        askForSave();
        break;
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    askForSave();
  }

  /**
   * Order matters: the toolbar must be set before the action bar is used, and prepareObjects
   * replaces the list and creates appPrefs before the adapter and the tips dialog use them.
   */
  private void start() {
    setAppTheme();
    prepareObjects();
    showCustomers();
    showTips();
  }

  private void prepareObjects() {
    myApp = (MyApplication) getApplication();
    myApp.mLastPause = 0;
    appPrefs = new AppPrefs(this);

    datasource = new DataSource(this);
    datasource.open();
      // The empty filters and 0 are passed through to the data source, with the ordering by sort
      // number and then by upper-cased name.
      customers = datasource.getCustomersList("", "", "",
        0, "sort_number , UPPER(name)");
    datasource.close();
  }

  private void setAppTheme() {
    tbMain = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(tbMain);

    //Back button
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  private void showCustomers() {
    mLayoutManager = new LinearLayoutManager(this);
    customerOrderAdapter = new CustomerOrderAdapter(getApplicationContext(), customers) ;
    mRecyclerView = (RecyclerView)findViewById(R.id.rvOrderList);
    mRecyclerView.setLayoutManager(mLayoutManager);
    mRecyclerView.setAdapter(customerOrderAdapter);

    DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this,
      DividerItemDecoration.VERTICAL);
    mRecyclerView.addItemDecoration(mDividerItemDecoration);

    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
      new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
          final int fromPos = viewHolder.getAdapterPosition();
          final int toPos = target.getAdapterPosition();

          viewHolder.itemView.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.greenloft));
          // Negating the dragged customer's sort value is what the adapter uses to paint the row
          // highlighted. Save compares only absolute values, so the sign does not affect which
          // position is written.
          customers.get(fromPos).setSort(-customers.get(fromPos).getSort());
          Collections.swap(customers, fromPos, toPos);
          customerOrderAdapter.notifyItemMoved(fromPos, toPos);

          orderChanged = true;
          return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        }
      });
    itemTouchHelper.attachToRecyclerView(mRecyclerView);
  }

  private void save() {
    datasource = new DataSource(this);
    datasource.open();
    // Writes only customers whose absolute sort value differs from their 1-based index. For
    // example, index 2 holding sort -5 is updated to 3, while index 0 holding sort 1 is skipped.
    for(int i=0; i < customers.size(); i++ ) {
      if(Math.abs(customers.get(i).getSort()) != i + 1) {
        datasource.updateCustomerSort(customers.get(i), i+1);
      }
    }
    datasource.close();

    // Saving also turns off this screen's tips and turns on the filter preference.
    appPrefs.setTipsEnable("CustomerOrder", false);
    appPrefs.setEnableFilter(true);
    Toast.makeText(this, R.string.customer_order_saved, Toast.LENGTH_SHORT).show();
  }

  private void askForSave() {
    // Without drags the screen just closes. Otherwise a non-cancelable dialog forces a yes or no
    // choice, and both choices finish the activity.
    if(orderChanged) {
      // Tips are switched off as soon as the dialog appears, even if the user then declines to
      // save.
      appPrefs.setTipsEnable("CustomerOrder", false);
      AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
      alertDialog.setTitle(R.string.save_confirm_title);
      alertDialog.setMessage(getString(R.string.save_confirm_msg));
      alertDialog.setIcon(R.drawable.ic_question);
      alertDialog.setCancelable(false);
      alertDialog.setPositiveButton(R.string.option_yes,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            save();
            finish();
          }
        });
      alertDialog.setNegativeButton(R.string.option_no,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            finish();
          }
        });

      alertDialog.show();
    } else {
      finish();
    }
  }


  private void showTips() {
    // The tips dialog shows on each open until the preference is cleared, either by saving or by
    // reaching the save prompt.
    if (appPrefs.getIsTipEnable("CustomerOrder")) {
      CustomUtilities cu = new CustomUtilities();
      cu.TipsDialogTemplate(this, getString(R.string.tips_title_customer_order),
        R.drawable.tips_customer_order, true);
    }
  }
}
