/*
 * Shows each customer in the shared list as a single name row, using the simple customer layout.
 * The row's view is cached in a ViewHolder on its tag so recycled rows skip the lookup. The
 * customer id is stored as a Double on the name view's tag.
 */
package com.zenvefen.cobradorapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvefen.cobradorapp.bl.Customer;

import java.util.ArrayList;

public class CustomerSimpleArrayAdapter extends ArrayAdapter<Customer> {
  private final Activity context;
  private final ArrayList<Customer> values;

  /**
   * Caches the name view so rebinding a recycled row avoids findViewById.
   */
  static class ViewHolder {
    public TextView tvItemCustomerName;
  }

  public CustomerSimpleArrayAdapter(Activity context, ArrayList<Customer> values) {
    super(context, R.layout.customer_simple_view, values);
    this.context = context;
    this.values = values;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    Customer item = values.get(position);
    // A view is inflated and its holder attached only when the list offers no recycled view;
    // otherwise the tag already holds the holder.
    if (convertView == null) {
      LayoutInflater inflater = context.getLayoutInflater();
      convertView = inflater.inflate(R.layout.customer_simple_view, parent, false);
      CustomerSimpleArrayAdapter.ViewHolder viewHolder = new CustomerSimpleArrayAdapter.ViewHolder();
      viewHolder.tvItemCustomerName =
        (TextView) convertView.findViewById(R.id.tvItemCustomerName);
      convertView.setTag(viewHolder);
    }

    CustomerSimpleArrayAdapter.ViewHolder holder = (CustomerSimpleArrayAdapter.ViewHolder) convertView.getTag();
    holder.tvItemCustomerName.setText(item.getName());
    // The id travels with the view as a Double tag, so it always matches the customer currently
    // bound to the recycled row.
    holder.tvItemCustomerName.setTag(Double.valueOf(item.getId()));
    return convertView;
  }
}
