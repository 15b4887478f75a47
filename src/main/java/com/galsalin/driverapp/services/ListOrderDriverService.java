/*
 * Retrieves the driver's order list from the server and reports back to the ResultReceiver passed
 * in the intent under "RECEIVER". Utilities.listOrderDriverRequestPayload, set by the caller
 * beforehand, is wrapped with the saved connection id and posted as JSON. deliverResultToReceiver
 * then clears that request field, unquotes the reply, and either decodes its "Payload" into
 * Utilities.listOrderDriverResponsePayload or writes an "error" string into the bundle it sends.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.ListOrderDriverResponsePayload;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class ListOrderDriverService extends IntentService
{
    private static final String TAG = "ListOrderDriverIntentService";
    /**
     * Taken from each incoming intent so the reply helper knows where to send the outcome.
     */
    protected ResultReceiver mReceiver;

    public ListOrderDriverService(String name) {
        super(name);
    }

    public ListOrderDriverService() {
        super(TAG);
    }


    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        mReceiver = intent.getParcelableExtra("RECEIVER");

        //check receiver is available
        if (mReceiver == null)
        {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the result.");
            // No post is made and the stored request payload stays in place.
            return;
        }

        String connectionID = Utilities.getSaveData(this,"connection_id");

        RequestMessage requestMessage = new RequestMessage(connectionID,"Driver",
                "Android v10.6.5","blank","ok",
                "ListOrderDriverRequestPayload",Utilities.listOrderDriverRequestPayload);

        // The reply string, or "failed" on a transport error, is handed on to be parsed.
        deliverResultToReceiver(HttpRequests.HttpPostRequests("/api/order/listorderDriver",new Gson().toJson(requestMessage,RequestMessage.class)));
    }

    private void deliverResultToReceiver(String result)
    {
        // Only the request is cleared; a response from an earlier call remains until a new payload
        // is decoded.
        Utilities.listOrderDriverRequestPayload = null;
        Bundle bundle = new Bundle();
        if (!result.equals("failed"))
        {
            if (result.length() > 0)
            {
                String resultPayload = result.trim();//trim the result
                // Example: "{\"Payload\":{}}" loses its outer quotes here, and the steps below
                // turn it into {"Payload":{}}.
                resultPayload = resultPayload.substring(1, resultPayload.length() - 1);//remove the starting and ending double-quotes
                //keep escaped backslashes while stripping the single ones
                resultPayload = resultPayload.replace("\\\\", "$%\u00a3%$");
                resultPayload = resultPayload.replace("\\", "");
                // The marker holds escaped backslashes aside while the single ones are removed,
                // then turns each back into one backslash.
                resultPayload = resultPayload.replace("$%\u00a3%$", "\\");
                result = resultPayload;
            }
            try
            {
                JSONObject response = new JSONObject(result);
                JSONObject payloadData = null;
                try
                {
                    // A missing or non-object "Payload" is ignored here so the error branch can
                    // read "Message".
                    payloadData = response.getJSONObject("Payload");
                }
                catch (JSONException exception)
                {}
                if (payloadData != null)
                {
                    Utilities.listOrderDriverResponsePayload = new Gson().fromJson(payloadData.toString(), ListOrderDriverResponsePayload.class);
                }
                else
                {
                    // If the reply has no "Message" either, getString throws and the generic error
                    // is sent instead.
                    bundle.putString("error", response.getString("Message"));
                }
            }
            catch (JSONException exception)
            {
                exception.printStackTrace();
                bundle.putString("error", "Something went wrong");
            }
        }
        else
        {
            bundle.putString("error", "Something went wrong");
        }
        // Code 0 in all cases; without an "error" key the order list is read from Utilities.
        mReceiver.send(0, bundle);
    }
}
