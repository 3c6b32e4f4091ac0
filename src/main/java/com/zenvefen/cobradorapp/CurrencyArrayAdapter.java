/*
 * Supplies list rows for Currency values, inflating currency_list_view only when no recycled row
 * is offered. The text views are looked up once per inflated row and cached in a ViewHolder stored
 * as the row's tag, so later calls for that row only set text.
 */
package com.zenvefen.cobradorapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvefen.cobradorapp.bl.CustomUtilities;

import java.util.ArrayList;
import java.util.Currency;

public class CurrencyArrayAdapter extends ArrayAdapter<Currency> {
    private final ArrayList<Currency> values;
    private final Activity context;
    private CustomUtilities cu;

    public CurrencyArrayAdapter( Activity context, ArrayList<Currency> values ) {
        super( context, R.layout.currency_list_view, values );
        this.context = context;
        this.values = values;

        cu = new CustomUtilities( );
    }

    static class ViewHolder {
        public TextView tvCurrencyName;
        public TextView tvCurrencyCode;
        public TextView tvCurrencySymbol;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        Currency item = values.get(position);
        // Only a freshly inflated row needs a holder; a recycled convertView already carries one
        // in its tag.
        if ( rowView == null ) {
            LayoutInflater lf = context.getLayoutInflater();
            rowView = lf.inflate( R.layout.currency_list_view, parent, false );
            ViewHolder viewHolder = new ViewHolder();

            viewHolder.tvCurrencyName = (TextView) rowView.findViewById( R.id.tvCurrencyName );
            viewHolder.tvCurrencyCode = (TextView) rowView.findViewById( R.id.tvCurrencyCode );
            viewHolder.tvCurrencySymbol = (TextView) rowView.findViewById( R.id.tvCurrencySymbol );
            rowView.setTag( viewHolder );
        }
        ViewHolder holder = (ViewHolder) rowView.getTag();
        // A null entry in the list is shown with fixed placeholder text instead of currency data.
        if ( item != null ) {
            // getDisplayName and getSymbol depend on the default locale, so the name and symbol
            // follow the device's language settings.
            holder.tvCurrencyName.setText( item.getDisplayName() );
            holder.tvCurrencyCode.setText( item.getCurrencyCode() );
            holder.tvCurrencySymbol.setText( item.getSymbol() );
        }
        else {
            holder.tvCurrencyName.setText( "Undefined" );
            holder.tvCurrencyCode.setText( "---" );
            holder.tvCurrencySymbol.setText( "$" );
        }

        return rowView;
    }



}
