package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an order update to /api/order/update on the IntentService worker thread, one request at a
 * time, then calls the caller's ResultReceiver with result code 0 and, when the update failed,
 * the reason under "error".
 */
public class UpdateOrderService extends IntentService {
    private static final String TAG = UpdateOrderService.class.getSimpleName();
    protected ResultReceiver mReceiver;

    public UpdateOrderService(String name) {
        super(name);
    }

    /**
     * The system creates services through this no-argument constructor; the name only labels the
     * worker thread.
     */
    public UpdateOrderService() {
        super(UpdateOrderService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        // Without a receiver there is nowhere to report to, so no request is sent at all.
        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, Constants.NoReceiverErrorMessage);
            return;
        }

        RequestMessage requestMessage = new RequestMessage(Utilities.getSaveData(this, "connection_id"),
                Constants.DocumentOwnerTypeDriver,
                Constants.AppNameAndVersion,
                Utilities.getSaveData(this, "operator_user_id"),
                "ok",
                "UpdateOrderRequestPayload",
                Utilities.updateOrderRequestPayload);

        Bundle bundle = intent.getExtras();

        // "OrderId" is the same key as Constants.ORDER_ID; callers must put the id in as a String
        // extra.
        String order_id = bundle.getString("OrderId");

        requestMessage.setOrderId(order_id);

        String responseString = HttpRequests.HttpPostRequests(
                "/api/order/update",
                new Gson().toJson(requestMessage, RequestMessage.class));

        //send data back to app
        deliverResultToReceiver(responseString);
    }

    private void deliverResultToReceiver(String str){

        Bundle bundle = new Bundle();

        if (str.equals("failed")) {
            bundle.putString("error", "Something went wrong");
        } else if (str.length() > 0) {
            str = str.trim();
            str = str.substring(1, (str.length() - 1));
            // escaped backslashes are kept while the single ones go, so a quote or backslash
            // inside a value stays escaped
            str = str.replace("\\\\", "$%\u00a3%$");
            str = str.replace("\\", "");
            str = str.replace("$%\u00a3%$", "\\");
            // A reply without a Payload is a refusal, and its Message says why.
            try {
                JSONObject json = new JSONObject(str);
                if (json.optJSONObject("Payload") == null)
                    bundle.putString("error", json.getString("Message"));
            } catch (JSONException e) {
                bundle.putString("error", "Something went wrong");
            }
        }

        mReceiver.send(0, bundle);
    }
}
