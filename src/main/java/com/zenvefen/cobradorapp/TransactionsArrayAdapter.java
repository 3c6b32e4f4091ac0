/*
 * Builds list rows for a customer's transactions, showing date, concept, amount and balance
 * formatted with the customer's currency. Icons are switched per row: the increase icon only for
 * type "D", the warning unless hit is "N", a reschedule icon beside the rescheduled date when it
 * is non-empty, and the cancel icon only on the row whose id equals idLastTransaction. The concept
 * view is tagged with the transaction id for the caller's handlers.
 */
package com.zenvefen.cobradorapp;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvefen.cobradorapp.bl.CustomUtilities;
import com.zenvefen.cobradorapp.bl.Customer;
import com.zenvefen.cobradorapp.bl.Transaction;

import java.util.ArrayList;

@SuppressWarnings("SameReturnValue")
public class TransactionsArrayAdapter extends ArrayAdapter<Transaction> {

    private final Activity context;
    private final ArrayList<Transaction> values;
    /**
     * Id of the newest transaction; only the row with this exact id offers cancellation.
     */
    private final double idLastTransaction;
    private final Customer customer;
    private CustomUtilities cu;

    static class ViewHolder {
        public TextView tvTransactionDate;
        public TextView tvTransactionConcept;
        public TextView tvTransactionAmount;
        public TextView tvTransactionBalance;
        public ImageView ivIncreaseBalance;
        public ImageView ivWarning;
        public ImageView ivCancelTrans;
        public TextView tvReschedule;
    }

    /**
     * Holds a transaction id and whether it can be cancelled.
     */
    static class ViewTag {
        public double transactionId;
        public boolean isCancelable;
    }

    public TransactionsArrayAdapter(Activity context, ArrayList<Transaction> values, double idLastTransaction, Customer customer) {
        super(context, R.layout.transactions_view, values);
        this.context = context;
        this.values = values;
        this.idLastTransaction = idLastTransaction;
        this.customer = customer;
        this.cu = new CustomUtilities();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Transaction rowItem = values.get(position);

        View rowView = convertView;
        if (rowView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            rowView = inflater.inflate(R.layout.transactions_view, parent, false);

            // Configure view holder
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.tvTransactionDate = (TextView) rowView.findViewById(R.id.tvTransactionDate);
            viewHolder.tvTransactionConcept = (TextView) rowView.findViewById(R.id.tvTransactionConcept);
            viewHolder.tvTransactionAmount = (TextView) rowView.findViewById(R.id.tvTransactionAmount);
            viewHolder.tvTransactionBalance = (TextView) rowView.findViewById(R.id.tvTransactionBalance);
            viewHolder.ivIncreaseBalance = (ImageView) rowView.findViewById(R.id.ivIncreaseBalance);
            viewHolder.ivWarning = (ImageView) rowView.findViewById(R.id.ivWarning);
            viewHolder.ivCancelTrans = (ImageView) rowView.findViewById(R.id.ivCancelTrans);
            viewHolder.tvReschedule = (TextView) rowView.findViewById(R.id.tvReschedule);

            // Store holder with view
            rowView.setTag(viewHolder);
        }

        // Fill data
        ViewHolder viewHolder = (ViewHolder) rowView.getTag();
        viewHolder.tvTransactionDate.setText(cu.getDateFormat(rowItem.getDate(), "{DateInstance}"));
        viewHolder.tvTransactionConcept.setText(rowItem.getConcept());
        viewHolder.tvTransactionAmount.setText(cu.getFormatAmount(rowItem.getAmount()));
        viewHolder.tvTransactionBalance.setText(cu.getFormatAmountWithSymbol(rowItem.getBalance(),customer.getCurrency()));

        // Verifica si la transaccion es para incremetar el balance
        if(!rowItem.getType().equals("D")) {
            viewHolder.ivIncreaseBalance.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.ivIncreaseBalance.setVisibility(View.VISIBLE);
        }

        // Muestra la advertencia segun el indicador hit de la transaccion
        if(rowItem.getHit().equals("N")) {
            viewHolder.ivWarning.setVisibility(View.INVISIBLE);
        }
        else
        {
            viewHolder.ivWarning.setVisibility(View.VISIBLE);
        }

        // Si el recibo tiene reprogramado un pago se indica
        viewHolder.tvReschedule.setText(cu.getDateFormat(rowItem.getReschedulePayment(), "{DateInstance}"));
        if(rowItem.getReschedulePayment().isEmpty()) {
            viewHolder.tvReschedule.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        } else {
            viewHolder.tvReschedule.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_reschedule_mini,0,0,0);
        }

        // Muestra el cancel solo para la ultima transaccion
        if (rowItem.getId() == idLastTransaction) {
            viewHolder.ivCancelTrans.setVisibility(View.VISIBLE);
        } else {
            viewHolder.ivCancelTrans.setVisibility(View.GONE);
        }

        // Datos de cancelacion de la transaccion
        ViewTag viewTag = new ViewTag();
        viewTag.transactionId = rowItem.getId();

        // Verifica si la transaccion es la ultima para habilitarla para poder ser cancelada
        if (rowItem.getId() == idLastTransaction) {
            viewHolder.ivCancelTrans.setVisibility(View.VISIBLE);
            viewTag.isCancelable = true;
        } else {
            viewHolder.ivCancelTrans.setVisibility(View.GONE);
            viewTag.isCancelable = false;
        }

        // The transaction id on the concept view lets a click handler find which transaction the
        // row shows.
        viewHolder.tvTransactionConcept.setTag(rowItem.getId());

        return rowView;
    }

}
