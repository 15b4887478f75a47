/*
 * Fetches the driver's profile picture from the server in the background and tells the
 * ResultReceiver passed under "RECEIVER" when it is done. The request body comes from
 * Utilities.getProfilePictureRequestPayload, which the caller must fill in before starting the
 * service, plus the saved connection id. After the post, deliverResultToReceiver clears that
 * request field, turns the quoted reply back into JSON and stores the decoded "Payload" in
 * Utilities.getProfilePictureResponsePayload; on any failure the bundle carries an "error" message
 * instead.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.GetProfilePictureResponsePayload;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class GetProfilePictureService extends IntentService
{
    private static final String TAG = "GetProfilePictureIntentService";
    /**
     * Holds the receiver of the intent now being handled, so the reply helper can reach it.
     */
    protected ResultReceiver mReceiver;

    public GetProfilePictureService(String name) {
        super(name);
    }

    public GetProfilePictureService() {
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
            // No request is sent and nothing is cleared when the receiver is missing.
            return;
        }

        String connectionID = Utilities.getSaveData(this,"connection_id");

        RequestMessage requestMessage = new RequestMessage(connectionID,"Driver",
                "Android v10.6.5","blank","ok",
                "GetProfilePictureRequestPayload",Utilities.getProfilePictureRequestPayload);

        // Runs synchronously on the worker thread; a transport failure comes back as the string
        // "failed".
        deliverResultToReceiver(HttpRequests.HttpPostRequests("/api/driverprofile/getpicture",new Gson().toJson(requestMessage,RequestMessage.class)));
    }

    private void deliverResultToReceiver(String result) {
        // Only the request field is reset here; an earlier response stays in Utilities unless this
        // reply replaces it.
        Utilities.getProfilePictureRequestPayload = null;
        Bundle bundle = new Bundle();
        if (!result.equals("failed"))
        {
            // The length check is on the untrimmed text; an empty reply goes straight to JSON
            // parsing and ends as the generic error.
            if (result.length() > 0)
            {
                String resultPayload = result.trim();//trim the result
                resultPayload = resultPayload.substring(1, resultPayload.length() - 1);//remove the starting and ending double-quotes
                // For example, {\"Payload\":{}} becomes {"Payload":{}} after the single backslashes
                // go. Escaped ones are kept, so a quote or backslash inside a value stays escaped.
                resultPayload = resultPayload.replace("\\\\", "$%\u00a3%$");
                resultPayload = resultPayload.replace("\\", "");
                resultPayload = resultPayload.replace("$%\u00a3%$", "\\");
                result = resultPayload;
            }
            try {
                JSONObject response = new JSONObject(result);
                JSONObject payloadData = null;
                try {
                    // Failure here only means the reply has no usable "Payload", so payloadData
                    // stays null and the server's "Message" is used.
                    payloadData = response.getJSONObject("Payload");
                }catch (JSONException exception)
                {

                }

                if (payloadData != null) {
                    Utilities.getProfilePictureResponsePayload = new Gson().fromJson(payloadData.toString(), GetProfilePictureResponsePayload.class);
                }
                else{
                    // If "Message" is absent as well, getString throws and the catch below reports
                    // "Something went wrong".
                    bundle.putString("error", response.getString("Message"));
                }
            } catch (JSONException exception)
            {
                exception.printStackTrace();
                bundle.putString("error", "Something went wrong");
            }
        }
        else
        {
            bundle.putString("error", "Something went wrong");
        }
        // Always code 0; an empty bundle means the picture is ready in Utilities.
        mReceiver.send(0, bundle);
    }
}
