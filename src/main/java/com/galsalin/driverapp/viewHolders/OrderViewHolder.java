/*
 * Looks up every view of a list row once, when the holder is made, so that a RecyclerView adapter
 * can rebind a recycled row to another order by setting these fields instead of searching the view
 * tree again. The holder also carries the row's CountDownTimer, which travels with the recycled
 * row rather than with any one order.
 */
package com.galsalin.driverapp.viewHolders;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsalin.driverapp.R;

/**
 * Holds the views of one orders_list_item row. Each field is bound to the view whose id has the
 * same name. timer is the row's countdown, null until the adapter starts one.
 */
public class OrderViewHolder extends RecyclerView.ViewHolder {
    /**
     * Text views for the order's id, its addresses, its date and time, the distance to pickup and
     * the assigned-to-me mark.
     */
    public TextView textView_orderId, textView_fromAddress, textView_Via1Address, textView_Via1AddressLabel,
            textView_Via2Address, textView_Via3Address, textView_toAddress, textView_dateTime,
            textView_distanceToPickup, textView_assignedToMe;
    /**
     * Containers for groups of the row's views: the via addresses, the second and third via
     * address, the advance-order accept button, the distance to pickup and the whole item.
     */
    public LinearLayout linearLayout_viaAddresses, linearLayout_via2Address, linearLayout_via3Address,
            linearLayout_acceptAdvancedOrder, linearLayout_distanceToPickup, linearLayout_ordersListItem;
    public Button button_acceptAdvancedOrder;
    /**
     * Public and mutable, so whoever binds the row may replace or cancel it.
     */
    public CountDownTimer timer;

    /**
     * findViewById searches itemView and its descendants; an id missing from the inflated layout
     * leaves that field null rather than failing here.
     */
    public OrderViewHolder(View itemView) {
        super(itemView);
        textView_orderId = itemView.findViewById(R.id.textView_orderId);
        textView_fromAddress = itemView.findViewById(R.id.textView_fromAddress);
        linearLayout_viaAddresses = itemView.findViewById(R.id.linearLayout_viaAddresses);
        textView_Via1Address = itemView.findViewById(R.id.textView_Via1Address);
        textView_Via1AddressLabel = itemView.findViewById(R.id.textView_Via1AddressLabel);
        linearLayout_via2Address = itemView.findViewById(R.id.linearLayout_via2Address);
        linearLayout_via3Address = itemView.findViewById(R.id.linearLayout_via3Address);
        textView_Via2Address = itemView.findViewById(R.id.textView_Via2Address);
        textView_Via3Address = itemView.findViewById(R.id.textView_Via3Address);
        textView_toAddress = itemView.findViewById(R.id.textView_toAddress);
        textView_dateTime = itemView.findViewById(R.id.textView_dateTime);
        linearLayout_acceptAdvancedOrder = itemView.findViewById(R.id.linearLayout_acceptAdvancedOrder);
        button_acceptAdvancedOrder = itemView.findViewById(R.id.button_acceptAdvancedOrder);
        linearLayout_distanceToPickup = itemView.findViewById(R.id.linearLayout_distanceToPickup);
        textView_distanceToPickup = itemView.findViewById(R.id.textView_distanceToPickup);
        textView_assignedToMe = itemView.findViewById(R.id.textView_assignedToMe);
        linearLayout_ordersListItem = itemView.findViewById(R.id.linearLayout_ordersListItem);
    }
}
