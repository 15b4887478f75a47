/*
 * Loads the operator's timely booking settings from the server and returns the outcome to the
 * ResultReceiver passed in the intent under "RECEIVER". onHandleIntent combines the saved
 * connection id with Utilities.getTimelyBookingSettingsRequestPayload, which must be set before
 * the service starts, posts the message as JSON and passes the reply on. deliverResultToReceiver
 * resets the request field, strips the quoting from the reply and either decodes "Payload" into
 * Utilities.getTimelyBookingSettingsResponsePayload or puts an error text in the bundle.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.GetTimelyBookingSettingsResponsePayload;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class GetTimelyBookingSettingsService extends IntentService
{
    private static final String TAG = "GetTimelyBookingSettingsIntentService";
    /**
     * Stored per intent because deliverResultToReceiver, not onHandleIntent, sends the answer.
     */
    protected ResultReceiver mReceiver;

    public GetTimelyBookingSettingsService(String name) {
        super(name);
    }

    public GetTimelyBookingSettingsService() {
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
            // Leaving early means no request goes out and the request field keeps its value.
            return;
        }

        String connectionID = Utilities.getSaveData(this,"connection_id");

        RequestMessage requestMessage = new RequestMessage(connectionID,"Driver",
                "Android v10.6.5","blank","ok",
                "GetTimelyBookingSettingsRequestPayload",Utilities.getTimelyBookingSettingsRequestPayload);

        // Blocking post, fine on the IntentService worker thread; it yields either the reply body
        // or "failed".
        deliverResultToReceiver(HttpRequests.HttpPostRequests("/api/operator/getTimelyBookingSettings",new Gson().toJson(requestMessage,RequestMessage.class)));
    }

    private void deliverResultToReceiver(String result)
    {
        // Reset once a reply is in, whatever it contains; the response field is changed only when
        // a payload is decoded.
        Utilities.getTimelyBookingSettingsRequestPayload = null;
        Bundle bundle = new Bundle();
        if (!result.equals("failed"))
        {
            if (result.length() > 0)
            {
                String resultPayload = result.trim();//trim the result
                // Assumes one quote at each end of the trimmed reply; nothing checks that before
                // the two characters are cut.
                resultPayload = resultPayload.substring(1, resultPayload.length() - 1);//remove the starting and ending double-quotes
                // Removes the single backslashes left from the quoted reply. For example,
                // {\"Payload\":{}} becomes {"Payload":{}}. Escaped ones are kept, so a quote or
                // backslash inside a value stays escaped.
                resultPayload = resultPayload.replace("\\\\", "$%\u00a3%$");
                resultPayload = resultPayload.replace("\\", "");
                resultPayload = resultPayload.replace("$%\u00a3%$", "\\");
                result = resultPayload;
            }
            try
            {
                JSONObject response = new JSONObject(result);
                JSONObject payloadData = null;
                try
                {
                    // When "Payload" is missing or is not an object, the exception is ignored and
                    // payloadData stays null.
                    payloadData = response.getJSONObject("Payload");
                }
                catch (JSONException exception)
                {}
                if (payloadData != null)
                {
                    Utilities.getTimelyBookingSettingsResponsePayload = new Gson().fromJson(payloadData.toString(), GetTimelyBookingSettingsResponsePayload.class);
                }
                else
                {
                    // The server's own "Message" text is passed on; without one, getString throws
                    // and the outer catch sends the generic error.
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
        // The result code never varies, so the presence of "error" is the only failure signal; on
        // success the settings are read from Utilities.
        mReceiver.send(0, bundle);
    }
}
