/*
 * Binds the shared customer list to rows of the reorder screen, showing name, group and the
 * absolute sort number. A row is highlighted when its sort value is zero or negative, which the
 * reorder screen uses to mark dragged customers.
 */
package com.zenvefen.cobradorapp;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvefen.cobradorapp.bl.Customer;

import java.util.ArrayList;

/**
 * Holds the list reference without copying it, so swaps made by the caller show after a notify
 * call.
 */
public class CustomerOrderAdapter extends RecyclerView.Adapter<CustomerOrderAdapter.OrderViewHolder> {
  Context context;
  ArrayList<Customer> values;

  public static class OrderViewHolder extends RecyclerView.ViewHolder {
    protected TextView tvCustomerName;
    protected TextView tvCustomerGroup;
    protected TextView tvCustomerSortNumber;
    protected  int customerId;

    public OrderViewHolder(View itemView) {
      super(itemView);
      tvCustomerName = (TextView) itemView.findViewById(R.id.tvCustomerName);
      tvCustomerGroup = (TextView) itemView.findViewById(R.id.tvCustomerGroup);
      tvCustomerSortNumber = (TextView) itemView.findViewById(R.id.tvCustomerSortNumber);
    }
  }

  public CustomerOrderAdapter(Context context, ArrayList<Customer> values) {
    this.values = values;
    this.context = context;
  }

  @Override
  public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_list_view, parent, false);
    return new OrderViewHolder(view);
  }

  @Override
  public void onBindViewHolder(OrderViewHolder holder, int position) {
    holder.tvCustomerName.setTag(Double.valueOf(values.get(position).getId()));
    holder.tvCustomerName.setText(values.get(position).getName());
    holder.tvCustomerGroup.setText(values.get(position).getGroup());
    // The sort value may have been negated to mark a move, so only its magnitude is shown as the
    // position number.
    holder.tvCustomerSortNumber.setText(Integer.toString(Math.abs(values.get(position).getSort())));

    // The background is cleared before the check because a recycled row may still carry another
    // customer's highlight.
    holder.itemView.setBackgroundColor(Color.alpha(0));
    if (values.get(position).getSort() <= 0) {
      holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.greenloft));
    }

    // A non-empty group makes the group view visible; otherwise its visibility is left as the
    // layout or an earlier bind set it.
    if (!values.get(position).getGroup().equals("")) {
      holder.tvCustomerGroup.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public int getItemCount() {
    return values.size();
  }
}
