/*
 * Shows each ListDescription in the list as a two-text row of the generic list layout. The two
 * text views are cached in a ViewHolder kept on the row's tag. The first view shows getValue and
 * the second shows toString.
 */
package com.zenvefen.cobradorapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvefen.cobradorapp.bl.AppPrefs;
import com.zenvefen.cobradorapp.bl.ListDescription;

import java.util.ArrayList;

/**
 * The supplied context is later cast to Activity to get a layout inflater, so it must be an
 * Activity.
 */
public class GenericArrayAdapter extends ArrayAdapter<ListDescription> {
  private final Context context;
  private final ArrayList<ListDescription> values;
  private AppPrefs appPrefs;

  static class ViewHolder {
    public TextView tvKey;
    public TextView tvValue;
  }

  public GenericArrayAdapter(Context context, ArrayList<ListDescription> values) {
    super(context, R.layout.generic_list_view, values);
    this.context = context;
    this.values = values;

    appPrefs = new AppPrefs(context);
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {

    ListDescription item = values.get(position);
    if (convertView == null) {
      // This cast throws ClassCastException if the adapter was built with a non-Activity context.
      LayoutInflater inflater = ((Activity) context).getLayoutInflater();
      convertView = inflater.inflate(R.layout.generic_list_view, parent, false);
      ViewHolder viewHolder = new ViewHolder();
      viewHolder.tvKey = (TextView) convertView.findViewById(R.id.tvKey);
      viewHolder.tvValue = (TextView) convertView.findViewById(R.id.tvValue);

      convertView.setTag(viewHolder);
    }

    ViewHolder holder = (ViewHolder) convertView.getTag();
    // The key view's text comes from getValue and the value view's from toString, so
    // ListDescription's toString decides what the second column shows.
    holder.tvKey.setText(item.getValue());
    holder.tvValue.setText(item.toString());
    return convertView;
  }
}
