/*
 * Requests a passenger's profile picture from the server and signals completion to the
 * ResultReceiver passed in the intent under "RECEIVER". onHandleIntent reads the request payload
 * the caller stored in Utilities, wraps it with the saved connection id in a RequestMessage and
 * posts it as JSON. deliverResultToReceiver clears that request field, unwraps the quoted reply,
 * and either stores the parsed "Payload" in a static Utilities field or puts an "error" string in
 * the bundle.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.GetPassengerProfilePictureResponsePayload;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPassengerProfilePictureService extends IntentService
{
    private static final String TAG = "GetPassengerProfilePictureService";
    /**
     * Kept as a field because the reply is sent from deliverResultToReceiver, not from
     * onHandleIntent.
     */
    protected ResultReceiver mReceiver;

    public GetPassengerProfilePictureService(String name) {
        super(name);
    }

    public GetPassengerProfilePictureService() {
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
            // Returning here leaves the stored request payload untouched, since only
            // deliverResultToReceiver clears it.
            return;
        }

        String connectionID = Utilities.getSaveData(this,"connection_id");

        RequestMessage requestMessage = new RequestMessage(connectionID,"Driver",
                "Android v10.6.5","blank","ok",
                "GetPassengerProfilePictureRequestPayload",Utilities.getPassengerProfilePictureRequestPayload);

        deliverResultToReceiver(HttpRequests.HttpPostRequests("/api/passenger/getpicture",new Gson().toJson(requestMessage,RequestMessage.class)));
    }

    private void deliverResultToReceiver(String result)
    {
        // The request field is cleared as soon as a reply arrives; the response field is written
        // only on success and otherwise keeps whatever it held before.
        Utilities.getPassengerProfilePictureRequestPayload = null;
        Bundle bundle = new Bundle();
        if (!result.equals("failed"))
        {
            if (result.length() > 0)
            {
                String resultPayload = result.trim();//trim the result
                // The first and last characters are dropped without being checked, so the reply is
                // expected to be a quoted string.
                resultPayload = resultPayload.substring(1, resultPayload.length() - 1);//remove the starting and ending double-quotes
                // Strips single backslashes. For example, {\"Payload\":{}} becomes {"Payload":{}}.
                // Escaped ones are kept, so a quote or backslash inside a value stays escaped.
                resultPayload = resultPayload.replace("\\\\", "$%\u00a3%$");
                resultPayload = resultPayload.replace("\\", "");
                // Traced on a value holding a quote: x\\\"y becomes x, the marker, \"y, then loses
                // the single backslash, then the marker turns back into one backslash, giving
                // x\"y, which is still valid JSON.
                resultPayload = resultPayload.replace("$%\u00a3%$", "\\");
                result = resultPayload;
            }
            try
            {
                JSONObject response = new JSONObject(result);
                JSONObject payloadData = null;
                try
                {
                    // A missing or non-object "Payload" is swallowed here so the code can fall
                    // back to the server's "Message" text.
                    payloadData = response.getJSONObject("Payload");
                }
                catch (JSONException exception)
                {}
                if (payloadData != null)
                {
                    Utilities.getPassengerProfilePictureResponsePayload = new Gson().fromJson(payloadData.toString(), GetPassengerProfilePictureResponsePayload.class);
                }
                else
                {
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
        // Code 0 is sent in every case; the receiver checks for an "error" key and otherwise reads
        // the picture from Utilities.
        mReceiver.send(0, bundle);
    }
}
