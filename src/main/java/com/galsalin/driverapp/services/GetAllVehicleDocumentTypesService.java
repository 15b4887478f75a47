/*
 * Fetches the list of vehicle document types from the server on the IntentService worker thread
 * and reports back through the ResultReceiver passed in the intent under "RECEIVER".
 * onHandleIntent takes the request payload the caller stored in Utilities, wraps it with the saved
 * connection id in a RequestMessage, posts it as JSON and hands the raw reply to
 * deliverResultToReceiver. That method unwraps the quoted reply, parses its "Payload" object into
 * a static Utilities field and normalises each entry. The caller must set the request payload
 * before starting the service, and on success it reads the data from Utilities, not from the
 * bundle.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.GetAllVehicleDocumentTypesResponsePayload;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAllVehicleDocumentTypesService extends IntentService
{
    private static final String TAG = "GetAllVehicleDocumentTypesIntentService";
    /**
     * Set for each handled intent so deliverResultToReceiver can answer the caller that started
     * it; IntentService handles intents one at a time, so only one receiver is in use at once.
     */
    protected ResultReceiver mReceiver;

    public GetAllVehicleDocumentTypesService(String name)
    {
        super(name);
    }

    public GetAllVehicleDocumentTypesService()
    {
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
            // Returning here skips the request entirely and leaves the stored request payload as
            // it was.
            return;
        }

        String connectionID = Utilities.getSaveData(this,"connection_id");

        RequestMessage requestMessage = new RequestMessage(connectionID,"Driver",
                "Android v10.6.5","blank","ok",
                "GetAllVehicleDocumentTypesRequestPayload",Utilities.getAllVehicleDocumentTypesRequestPayload);

        // A blocking call, allowed because onHandleIntent runs on the service's worker thread; the
        // returned string, or "failed", goes straight to parsing.
        deliverResultToReceiver(HttpRequests.HttpPostRequests("/api/vehicle/getAllVehicleDocumentTypes",new Gson().toJson(requestMessage,RequestMessage.class)));
    }

    private void deliverResultToReceiver(String result)
    {
        // Cleared first, so a failed or error reply leaves the field null instead of holding the
        // types from an earlier call.
        Utilities.getAllVehicleDocumentTypesResponsePayload = null;
        Bundle bundle = new Bundle();
        if (!result.equals("failed"))
        {
            // An empty reply skips unwrapping, and then new JSONObject("") throws, which ends in
            // the generic "Something went wrong" error.
            if (result.length() > 0)
            {
                String resultPayload = result.trim();//trim the result
                // The reply is a quoted JSON string. For example, "{\"Payload\":{}}" becomes
                // {"Payload":{}} once the quotes and the single backslashes are gone.
                resultPayload = resultPayload.substring(1, resultPayload.length() - 1);//remove the starting and ending double-quotes
                // escaped backslashes are kept, so a quote or backslash inside a value stays escaped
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
                    // Throws when "Payload" is missing or is not an object; the empty catch turns
                    // that into null so the server's "Message" is reported. If "Message" is
                    // missing too, getString throws and the outer catch sends the generic error.
                    payloadData = response.getJSONObject("Payload");
                }
                catch (JSONException exception)
                {}
                if (payloadData != null)
                {
                    Utilities.getAllVehicleDocumentTypesResponsePayload = new Gson().fromJson(payloadData.toString(), GetAllVehicleDocumentTypesResponsePayload.class);

                    for (int i = 0; i < Utilities.getAllVehicleDocumentTypesResponsePayload.getVehicleDocumentTypes().size(); i++)
                    {
                        // Every entry is marked as owned by a vehicle, and a missing state becomes
                        // the literal text "null", so no entry leaves this loop with a null state.
                        Utilities.getAllVehicleDocumentTypesResponsePayload.getVehicleDocumentTypes().get(i).setOwnerType("Vehicle");
                        if (Utilities.getAllVehicleDocumentTypesResponsePayload.getVehicleDocumentTypes().get(i).getState() == null)
                        {
                            Utilities.getAllVehicleDocumentTypesResponsePayload.getVehicleDocumentTypes().get(i).setState("null");
                        }
                    }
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
        // The result code is always 0; the receiver tells success from failure only by whether the
        // bundle holds an "error" string.
        mReceiver.send(0, bundle);
    }
}
