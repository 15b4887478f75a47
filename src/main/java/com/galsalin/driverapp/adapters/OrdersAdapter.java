/*
 * Fills recycled orders_list_item rows from a list of Order objects, showing the id, pickup, up to
 * three via stops, destination, and a pickup time converted from UTC to the device time zone. When
 * built for advanced bookings, each row also shows distance from the driver's last known position,
 * a countdown to the order's dispatch time, an assigned-to-me mark and an accept button. After
 * confirmation, that button copies the order into a BookingResponsePayload, wraps it in a
 * SignalRReceiveMessage and starts MainActivity with it as JSON. Each row keeps its countdown on
 * the view holder: binding cancels the old timer before starting a new one, and recycling cancels
 * it.
 */
package com.galsalin.driverapp.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.activities.MainActivity;
import com.galsalin.driverapp.objects.DriverMeterString;
import com.galsalin.driverapp.objects.DriverPrice;
import com.galsalin.driverapp.objects.Order;
import com.galsalin.driverapp.responsePayloads.BookingResponsePayload;
import com.galsalin.driverapp.utils.SignalRReceiveMessage;
import com.galsalin.driverapp.utils.Utilities;
import com.galsalin.driverapp.viewHolders.OrderViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class OrdersAdapter extends RecyclerView.Adapter<OrderViewHolder> {
    Context context;
    LayoutInflater inflater;
    /**
     * The empty default is replaced by the constructor, which keeps the caller's list itself, so
     * binding and getItemCount read whatever that list holds at the time RecyclerView asks.
     */
    List<Order> orders = Collections.emptyList();
    OrderListOnItemClickListener orderListItemClickListener;
    /**
     * Fixed at construction; it switches every row between the plain layout and the advanced one
     * with accept button, distance and countdown.
     */
    boolean isAdvancedBooking;

    public OrdersAdapter(Context context, List<Order> orders, OrderListOnItemClickListener orderListItemClickListener, boolean isAdvancedBooking) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        this.orderListItemClickListener = orderListItemClickListener;
        this.isAdvancedBooking = isAdvancedBooking;
    }

    @Override
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies
        // layout params.
        View view = inflater.inflate(R.layout.orders_list_item, parent, false);
        OrderViewHolder orderViewHolder = new OrderViewHolder(view);
        return orderViewHolder;
    }

    @Override
    public void onBindViewHolder(final OrderViewHolder holder, final int position) {
        // position indexes the list directly, so it must stay below orders.size(), which
        // getItemCount reports.
        final Order currentOrder = orders.get(position);
        holder.textView_orderId.setText(currentOrder.getId());
        holder.textView_fromAddress.setText(currentOrder.getFromLocation());
        // A null or empty via list hides the whole via block, labels included.
        if (currentOrder.getViaLocations() == null || currentOrder.getViaLocations().size() == 0) {
            holder.linearLayout_viaAddresses.setVisibility(View.GONE);
        } else {
            holder.linearLayout_viaAddresses.setVisibility(View.VISIBLE);
            holder.textView_Via1Address.setText(currentOrder.getViaLocations().get(0).getLocation());
            // A reused row may come from a one-via order: put back its label and rows first.
            holder.textView_Via1AddressLabel.setText("Via 1");
            holder.linearLayout_via2Address.setVisibility(View.VISIBLE);
            holder.linearLayout_via3Address.setVisibility(View.VISIBLE);
            // Exactly one via gets the unnumbered label and hides the second and third rows; two
            // hide only the third.
            if (currentOrder.getViaLocations().size() == 1) {
                holder.textView_Via1AddressLabel.setText("Via");
                holder.linearLayout_via2Address.setVisibility(View.GONE);
                holder.linearLayout_via3Address.setVisibility(View.GONE);
            } else if (currentOrder.getViaLocations().size() == 2) {
                holder.textView_Via2Address.setText(currentOrder.getViaLocations().get(1).getLocation());
                holder.linearLayout_via3Address.setVisibility(View.GONE);
            } else {
                // Three or more vias land here and only entries 0 to 2 are shown, so with five
                // vias the last two never appear.
                holder.textView_Via2Address.setText(currentOrder.getViaLocations().get(1).getLocation());
                holder.textView_Via3Address.setText(currentOrder.getViaLocations().get(2).getLocation());
            }
        }
        holder.textView_toAddress.setText(currentOrder.getToLocation());

        // The pickup time is read as UTC with no zone suffix and reformatted in the device zone;
        // for example 14:30 UTC shows as 04:30 PM on a device at UTC+2.
        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat displayFormat = new SimpleDateFormat("MMM dd, yyyy  hh:mm a");
        displayFormat.setTimeZone(TimeZone.getDefault());
        // A time that doesn't match the pattern only logs the stack trace and leaves the date text
        // unchanged; in advanced mode the countdown overwrites this text anyway once it ticks.
        try {
            String formattedDate = displayFormat.format(utcFormat.parse(currentOrder.getPickupTime()));
            holder.textView_dateTime.setText(formattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(isAdvancedBooking) {
            holder.linearLayout_acceptAdvancedOrder.setVisibility(View.VISIBLE);

            // The listener is set on every bind so it captures the order now bound to this row,
            // not one from an earlier bind of the same holder.
            holder.button_acceptAdvancedOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the shared emergency flag is set, accepting only shows a toast and no
                    // dialog opens.
                    if(Utilities.isEmergency){
                        Toast.makeText(context, "Please, get out of emergency!", Toast.LENGTH_SHORT).show();
                    }else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(context.getResources().getString(R.string.startAdvancedOrderDialogMessage));
                        builder.setPositiveButton(R.string.logoutDialogPositiveButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // The payload is filled field by field from the order so
                                // MainActivity receives it in the same shape as a booking pushed
                                // from the hub.
                                BookingResponsePayload bookingResponsePayload = new BookingResponsePayload();
                                bookingResponsePayload.setFromLocation(currentOrder.getFromLocation());
                                bookingResponsePayload.setFromLocationPostcode(currentOrder.getFromLocationPostcode());
                                bookingResponsePayload.setFromLocationLatLong(currentOrder.getFromLocationLatLong());
                                bookingResponsePayload.setToLocation(currentOrder.getToLocation());
                                bookingResponsePayload.setToLocationPostcode(currentOrder.getToLocationPostcode());
                                bookingResponsePayload.setToLocationLatLong(currentOrder.getToLocationLatLong());
                                bookingResponsePayload.setPickupTime(currentOrder.getPickupTime());
                                bookingResponsePayload.setReturnTime(currentOrder.getReturnTime());
                                bookingResponsePayload.setPassengerCount(currentOrder.getPassengerCount());
                                bookingResponsePayload.setLuggageCount(currentOrder.getLuggageCount());
                                bookingResponsePayload.setSpecialRequests(currentOrder.getSpecialRequests());
                                bookingResponsePayload.setBookingType(currentOrder.getBookingType());
                                bookingResponsePayload.setFlightNumber(currentOrder.getFlightNumber());
                                bookingResponsePayload.setPaymentType(currentOrder.getPaymentType());
                                bookingResponsePayload.setPaymentModel(currentOrder.getPaymentModel());
                                bookingResponsePayload.setNotes(currentOrder.getNotes());
                                bookingResponsePayload.setClientName(currentOrder.getClientName());
                                bookingResponsePayload.setClientMobile(currentOrder.getClientMobile());
                                bookingResponsePayload.setClientId(currentOrder.getClientId());
                                bookingResponsePayload.setDistanceUnit(currentOrder.getDistanceUnit());
                                // The order's numeric total price travels as its String.valueOf
                                // text.
                                bookingResponsePayload.setPrice(String.valueOf(currentOrder.getTotalPrice()));
                                DriverMeterString driverMeterString = new DriverMeterString();
                                ArrayList<DriverPrice> arrayList_driverPrice = new ArrayList<>();
                                // Each meter tier is rebuilt as a new DriverPrice with its
                                // from-mile, to-mile and rate; getDriverMeterString() must be
                                // non-null here, or the loop throws NullPointerException.
                                for(int i = 0 ; i<currentOrder.getDriverMeterString().getDriverPrices().size() ; i++){
                                    DriverPrice driverPrice = new DriverPrice();
                                    driverPrice.setFromMile(currentOrder.getDriverMeterString().getDriverPrices().get(i).getFromMile());
                                    driverPrice.setToMile(currentOrder.getDriverMeterString().getDriverPrices().get(i).getToMile());
                                    driverPrice.setRate(currentOrder.getDriverMeterString().getDriverPrices().get(i).getRate());
                                    arrayList_driverPrice.add(driverPrice);
                                }
                                driverMeterString.setDriverPrices(arrayList_driverPrice);
                                driverMeterString.setTotalPrice(currentOrder.getDriverMeterString().getTotalPrice());
                                driverMeterString.setTotalUplift(currentOrder.getDriverMeterString().getTotalUplift());
                                driverMeterString.setDefaultRate(currentOrder.getDriverMeterString().getDefaultRate());
                                driverMeterString.setBaseRateUpliftPercent(currentOrder.getDriverMeterString().getBaseRateUpliftPercent());
                                driverMeterString.setAccountUplift(currentOrder.getDriverMeterString().getAccountUplift());
                                driverMeterString.setWaitingTimeFee(currentOrder.getDriverMeterString().getWaitingTimeFee());
                                driverMeterString.setMinimumPrice(currentOrder.getDriverMeterString().getMinimumPrice());
                                bookingResponsePayload.setDriverMeterString(driverMeterString);
                                bookingResponsePayload.setViaLocations(currentOrder.getViaLocations());

                                // The message carries the stored connection id, the sender "HUB",
                                // four empty strings, the order id and the payload; its order id
                                // is then written to the shared currentOrderId before the activity
                                // starts.
                                SignalRReceiveMessage signalRReceiveMessage = new SignalRReceiveMessage(Utilities.getSaveData(context, "connection_id"), "HUB", "", "", "", "", currentOrder.getId(), bookingResponsePayload);
                                Utilities.currentOrderId = signalRReceiveMessage.getOrderId();

                                Intent jobBookingIntent = new Intent(context, MainActivity.class);
                                // Gson serialises the whole message into the JOB_BOOKING_JSON
                                // extra, and a true isAdvancedBooking extra goes with it.
                                jobBookingIntent.putExtra("JOB_BOOKING_JSON", new Gson().toJson(signalRReceiveMessage));
                                jobBookingIntent.putExtra("isAdvancedBooking", true);
                                // Starting an activity this way needs an Activity context; Android
                                // requires FLAG_ACTIVITY_NEW_TASK for any other kind.
                                context.startActivity(jobBookingIntent);
                            }
                        });
                        builder.setNegativeButton(R.string.logoutDialogNegativeButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                }
            });

            holder.linearLayout_distanceToPickup.setVisibility(View.VISIBLE);
            // The pickup coordinate is expected as "lat,long", so "51.5,-0.12" splits into 51.5
            // and -0.12; a value without a comma throws at index 1 once a current position exists.
            String[] fromLocationLatLong = currentOrder.getFromLocationLatLong().split(",");
            // With no known driver position the distance text is not updated at all.
            if (Utilities.currentPosition != null) {
                double distanceToPickup = 0;
                // Kilometres are used only when the last login payload exists and its unit equals
                // "Km" ignoring case; every other case, including no login yet, uses miles.
                if (Utilities.lastLoginResponsePayload != null && Utilities.lastLoginResponsePayload.getDistanceUnit().equalsIgnoreCase("Km")) {
                    distanceToPickup = Utilities.distanceBetweenTwoCoords(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude(), Double.parseDouble(fromLocationLatLong[0]), Double.parseDouble(fromLocationLatLong[1]), 'K');
                    holder.textView_distanceToPickup.setText(Utilities.getFormattedValue(distanceToPickup) + " Km");
                } else {
                    distanceToPickup = Utilities.distanceBetweenTwoCoords(Utilities.currentPosition.getLatitude(), Utilities.currentPosition.getLongitude(), Double.parseDouble(fromLocationLatLong[0]), Double.parseDouble(fromLocationLatLong[1]), 'M');
                    holder.textView_distanceToPickup.setText(Utilities.getFormattedValue(distanceToPickup) + " Miles");
                }
            }

            // A recycled holder may still run the timer of its previous order, and two timers
            // would both write to the same date text.
            if (holder.timer != null) {
                holder.timer.cancel();
            }
            SimpleDateFormat utcTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            utcTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            long bookingPickupTimeMilliseconds = 0;
            try {
                bookingPickupTimeMilliseconds = utcTimeFormat.parse(currentOrder.getPickupTime()).getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            long millisUntilFinished;
            try {
                // Remaining time is dispatch time minus now; a dispatch time in the past gives a
                // negative value and a parse failure gives 0, and either way the timer finishes at
                // once and shows Expired.
                millisUntilFinished = utcTimeFormat.parse(currentOrder.getDispatchTime()).getTime() - System.currentTimeMillis();
            } catch (ParseException e) {
                e.printStackTrace();
                millisUntilFinished = 0;
            }

            // Ticks every second and rewrites the date text with the time left.
            holder.timer = new CountDownTimer(millisUntilFinished, 1000) {

                // The remaining milliseconds are split by integer division and remainder into
                // days, hours, minutes and seconds.
                public void onTick(long millisUntilFinished) {
                    // sec = seconds, sec2 = seconds shown, min = minutes,
                    // hr = hours, day = days
                    long sec = millisUntilFinished / 1000, sec2 = sec % 60, min = sec / 60, min2 = min % 60, hr = min / 60, hr2 = hr % 24, day = hr / 24;

                    // Days are only shown when at least one day is left
                    String time = "";
                    // For example 93,784,000 ms gives sec 93784, sec2 4, min 1563, min2 3, hr 26,
                    // hr2 2, day 1, and so shows 1days 2hrs 3min 4secs.
                    if (day > 0) {
                        time = "" + day + "days " + hr2 + "hrs " + min2 + "min " + sec2 + "secs";

                    } else {
                        // Under a day, hr is shown whole; 5,025,000 ms gives 5025 sec, 83 min, 1
                        // hr, and so shows 1hrs 23min 45secs.
                        time = "" + hr + "hrs " + min2 + "min " + sec2 + "secs";
                    }
                    holder.textView_dateTime.setText(time);
                }

                public void onFinish() {
                    holder.textView_dateTime.setText("Expired");
                }
            }.start();

            // The mark shows only when the order has a driver id equal to the stored driver_id; a
            // null driver id hides it.
            if(currentOrder.getDriverId() != null && currentOrder.getDriverId().equals(Utilities.getSaveData(context, "driver_id"))){
                holder.textView_assignedToMe.setVisibility(View.VISIBLE);
            }else {
                holder.textView_assignedToMe.setVisibility(View.GONE);
            }
        }else{
            // Plain lists hide the three advanced-only parts of the shared row layout.
            holder.textView_assignedToMe.setVisibility(View.GONE);
            holder.linearLayout_acceptAdvancedOrder.setVisibility(View.GONE);
            holder.linearLayout_distanceToPickup.setVisibility(View.GONE);
        }

        holder.linearLayout_ordersListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the position captured at bind time, not a lookup of the
                // row's current adapter position.
                orderListItemClickListener.OrderListOnItemClickListener(position);
            }
        });
    }

    /**
     * A row that leaves the list, or a list that closes, takes its countdown with it.
     */
    @Override
    public void onViewRecycled(OrderViewHolder holder) {
        // Without this cancel, a row that scrolls away would keep ticking and writing into a view
        // now used for another order.
        if (holder.timer != null) {
            holder.timer.cancel();
        }
    }

    @Override
    public int getItemCount() {
        // Counts the caller's list, so it changes with that list.
        return orders.size();
    }

    /**
     * Callers receive only the tapped row's position and look the order up in their own list.
     */
    public interface OrderListOnItemClickListener {
        void OrderListOnItemClickListener(int position);
    }
}
