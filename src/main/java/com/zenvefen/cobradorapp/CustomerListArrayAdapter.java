/*
 * Turns each Customer in the shared list into a row of the customer list layout. The row shows the
 * name, scheduled date, balance, pending amount, last transaction, hit count and an alert
 * indicator. Found child views are cached in a ViewHolder on the row's tag, so a recycled row
 * skips the lookups. Every flag, text and colour is reset on each bind before the customer's data
 * is applied. The row background is highlighted when the last transaction was zero or one days
 * ago. The alert level chooses between a plain colour strip and a rounded due-days badge.
 */
package com.zenvefen.cobradorapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;

import java.util.ArrayList;
import java.util.Date;

public class CustomerListArrayAdapter extends ArrayAdapter<Customer> {
  private final Activity context;
  private final ArrayList<Customer> values;
  private final String DATE_DISPLAY_FORMAT = "{DateInstance}";
  private AppPrefs appPrefs;
  private CustomUtilities cu;

  /**
   * Holds the child views of one row so a recycled row can reuse them without another findViewById
   * pass.
   */
  static class ViewHolder {
    public TextView tvName;
    public ImageView ivRescheduledFlag;
    public TextView tvScheduledDate;
    public TextView tvCreditBalance;
    public TextView tvScheduledPayment;
    public TextView tvLastTransaction;
    public TextView tvHitsCounter;
    public ImageView ivHitFlag;
    public TextView tvReference;
    public TextView tvWarningDays;
    public TextView tvLevelColor;
  }

  /**
   * The same list is given to the superclass and kept here, so the item count and getView's
   * position lookup refer to one collection.
   */
  public CustomerListArrayAdapter(Activity context, ArrayList<Customer> values) {
    super(context, R.layout.customer_list_view, values);
    this.context = context;
    this.values = values;

    cu = new CustomUtilities();
    appPrefs = new AppPrefs(context);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    Customer item = values.get(position);
    if (convertView == null) {
      LayoutInflater inflater = context.getLayoutInflater();
      convertView = inflater.inflate(R.layout.customer_list_view, parent, false);
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
      viewHolder.ivRescheduledFlag = (ImageView) convertView.findViewById(R.id.ivRescheduledFlag);
      viewHolder.tvScheduledDate = (TextView) convertView.findViewById(R.id.tvScheduledDate);
      viewHolder.tvCreditBalance = (TextView) convertView.findViewById(R.id.tvCreditBalance);
      viewHolder.tvReference = (TextView) convertView.findViewById(R.id.tvReference);
      viewHolder.tvScheduledPayment = (TextView) convertView.findViewById(R.id.tvScheduledPayment);
      viewHolder.tvLastTransaction = (TextView) convertView.findViewById(R.id.tvLastTransaction);
      viewHolder.tvHitsCounter = (TextView) convertView.findViewById(R.id.tvHitsCounter);
      viewHolder.tvWarningDays = (TextView) convertView.findViewById(R.id.tvWarningDays);
      viewHolder.tvLevelColor = (TextView) convertView.findViewById(R.id.tvLevelColor);
      viewHolder.ivHitFlag = (ImageView) convertView.findViewById(R.id.ivHitFlag);

      // Reference visibility is set only when a row is first inflated. A change to the
      // search-by-reference preference therefore reaches only rows inflated afterwards.
      viewHolder.tvReference.setVisibility(View.GONE);
      if (appPrefs.getEnableSearchByReference()) {
        viewHolder.tvReference.setVisibility(View.VISIBLE);
      }

      convertView.setTag(viewHolder);
    }

    ViewHolder holder = (ViewHolder) convertView.getTag();
    holder.tvName.setText(item.getName());
    holder.tvName.setTag(Double.valueOf(item.getId()));
    // A recycled row may still show another customer's flags, so each indicator is reset here
    // before being set conditionally. An empty rescheduled date means no rescheduling flag.
    holder.ivRescheduledFlag.setVisibility(View.INVISIBLE);
    if(!item.getRescheduledDate().equals("")) {
      holder.ivRescheduledFlag.setVisibility(View.VISIBLE);
    }
    holder.tvScheduledDate.setText(cu.getDateFormat(item.getCurrentScheduledDate(), DATE_DISPLAY_FORMAT));
    holder.tvCreditBalance.setText(
      cu.getFormatAmountWithSymbol(item.getCreditBalance(), item.getCurrency())
    );
    holder.tvReference.setText(item.getReference());
    holder.tvScheduledPayment.setText(cu.getFormatAmount(item.getPendingAmount()));
    holder.tvLastTransaction.setText(cu.getDateFormat(item.getLastTransaction(), DATE_DISPLAY_FORMAT));
    holder.tvHitsCounter.setText("");
    holder.ivHitFlag.setVisibility(View.INVISIBLE);
    if(item.getQuantityHits() > 0) {
      holder.tvHitsCounter.setText(Integer.toString(item.getQuantityHits()));
      holder.ivHitFlag.setVisibility(View.VISIBLE);
    }

    holder.tvWarningDays.setText("");
    holder.tvWarningDays.setVisibility(View.INVISIBLE);

    // The strip takes the alert's colour resource but starts hidden; the alert branch below
    // decides whether it is shown.
    holder.tvLevelColor.setBackgroundColor(context.getResources().getColor(item.getAlert().color));
    holder.tvLevelColor.setVisibility(View.INVISIBLE);

    // The default background is reapplied on every bind because a recycled row may still carry the
    // highlight colour.
    convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.customer_list) );

    // With no last transaction, 99 keeps the value outside the 0–1 window, so the row is not
    // highlighted.
    int daysInactive = 99;
    if(!item.getLastTransaction().equals("")) {
      Date lastTransactionDate = cu.convertToDate(item.getLastTransaction());
      daysInactive = cu.daysBetween(lastTransactionDate, cu.today());
    }

    //Flag last transaction days
    if(daysInactive >= 0 &&  daysInactive <= 1) {
      convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.recently_fine) );
    }

    //Flag warning
    if(item.getAlert().level >= 2) {
      holder.tvWarningDays.setVisibility(View.VISIBLE);
      if ( item.getAlert().level <= 2 ){
        holder.tvWarningDays.setBackgroundColor(Color.alpha(0));
        holder.tvLevelColor.setVisibility(View.VISIBLE);
      } else {
        //round the edges
        holder.tvWarningDays.setBackground(
          AppCompatResources.getDrawable(context,
            item.getAlert().level == 5 ?
              R.drawable.round_days_alert :
              item.getAlert().level == 4 ?
                R.drawable.round_days_due :
                R.drawable.round_days_current
          )
        );
      }
      // The sign of dueDays picks the label: 0 uses the today text. A negative value such as -3
      // becomes "-3" followed by the soon text, and a positive value is followed by the past text.
      if(item.getAlert().dueDays == 0) {
        holder.tvWarningDays.setText(
          getContext().getString(R.string.label_cust_warning_today));
      } else if (item.getAlert().dueDays < 0) {
        holder.tvWarningDays.setText(Integer.toString(item.getAlert().dueDays) +
          getContext().getString(R.string.label_cust_warning_soon));
      } else {
        holder.tvWarningDays.setText(Integer.toString(item.getAlert().dueDays) +
          getContext().getString(R.string.label_cust_warning_past));
      }

      // Levels 4 and 5 have white text on their badge; lower levels use black.
      if (item.getAlert().level >= 4) {
        holder.tvWarningDays.setTextColor(context.getResources().getColor(R.color.white));
      } else {
        holder.tvWarningDays.setTextColor(context.getResources().getColor(R.color.black));
      }
    } else {
      holder.tvLevelColor.setVisibility(View.VISIBLE);
    }

    return convertView;
  }

}
