/*
 * Uploads a driver document image. onHandleIntent reads the ResultReceiver, wraps
 * Utilities.uploadDriverDocumentImageRequestPayload in a RequestMessage and posts it as JSON to
 * /api/driverprofile/uploadDocumentImage on the IntentService worker thread.
 * deliverResultToReceiver then clears that shared payload, decodes the reply and, on success,
 * stores the parsed response payload in Utilities. Each path through it sends result code 0, so
 * callers can only tell success from failure by whether the bundle holds an "error" string. The
 * request payload must be placed in Utilities before the service is started.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.UploadDriverDocumentImageResponsePayload;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDriverDocumentImageService extends IntentService {
    private static final String TAG = UploadDriverDocumentImageService.class.getSimpleName();
    /**
     * Set for each intent before any network work; deliverResultToReceiver relies on it being
     * non-null, which the early return below ensures.
     */
    protected ResultReceiver mReceiver;

    public UploadDriverDocumentImageService(String name) {
        super(name);
    }

    public UploadDriverDocumentImageService() {
        super(UploadDriverDocumentImageService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {

        mReceiver = intent.getParcelableExtra(Constants.RECEIVER);

        if (mReceiver == null) {
            Log.wtf(TAG, Constants.NoReceiverErrorMessage);
            // Returning here skips the request and leaves the shared request payload as it was,
            // because only deliverResultToReceiver resets it.
            return;
        }

        RequestMessage requestMessage = new RequestMessage(Utilities.getSaveData(this, "connection_id"),
                Constants.DocumentOwnerTypeDriver,
                Constants.AppNameAndVersion,
                "blank",
                "ok",
                "UploadDriverDocumentImageRequestPayload",
                Utilities.uploadDriverDocumentImageRequestPayload);

        String responseString = HttpRequests.HttpPostRequests(
                "/api/driverprofile/uploadDocumentImage",
                new Gson().toJson(requestMessage, RequestMessage.class));

        //send data back to app
        deliverResultToReceiver(responseString);
    }

    private void deliverResultToReceiver(String str){

        // Cleared before the reply is inspected, so it is reset on success and on every failure
        // path alike; the next upload must store a fresh payload first.
        Utilities.uploadDriverDocumentImageRequestPayload = null;

        Bundle bundle = new Bundle();

        if(str.equals("failed")) {
            bundle.putString("error", "Something went wrong");
        } else {
            JSONObject json_payload = null;
            // The body arrives as a quoted JSON string. Trimming, dropping the first and last
            // character and removing single backslashes turns "{\"Payload\":{...}}" into
            // {"Payload":{...}}. Escaped ones are kept, so a quote or backslash inside a value
            // stays escaped.
            if (str.length() > 0) {
                str = str.trim();
                str = str.substring(1, (str.length() - 1));
                str = str.replace("\\\\", "$%\u00a3%$");
                str = str.replace("\\", "");
                str = str.replace("$%\u00a3%$", "\\");
            }

            try {
                JSONObject json_object = new JSONObject(str);
                try {
                    // A missing or non-object Payload throws here and is ignored, which leaves
                    // json_payload null so the Message branch below reports the refusal.
                    json_payload = json_object.getJSONObject("Payload");
                } catch (JSONException e) {
                }

                if (json_payload != null) {
                    UploadDriverDocumentImageResponsePayload uploadDriverDocumentImageResponsePayload = new Gson().fromJson
                            (json_payload.toString(), UploadDriverDocumentImageResponsePayload.class);

                    // On success the bundle stays empty, and the caller reads the parsed result
                    // from this shared field after receiving code 0.
                    Utilities.uploadDriverDocumentImageResponsePayload = uploadDriverDocumentImageResponsePayload;
                } else {
                    // If Message is also absent, getString throws and the outer catch puts in the
                    // generic error instead.
                    String error = json_object.getString("Message");
                    bundle.putString("error", error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                bundle.putString("error", "Something went wrong");
            }
        }

        mReceiver.send(0, bundle);
    }
}
