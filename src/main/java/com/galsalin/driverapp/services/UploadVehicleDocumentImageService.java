/*
 * Sends a vehicle document image, taken from Utilities.uploadVehicleDocumentImageRequestPayload,
 * to /api/vehicle/uploadDocumentImage and turns the reply into a ResultReceiver callback.
 * onHandleIntent builds the RequestMessage and blocks on the post inside the IntentService worker.
 * deliverResultToReceiver then unwraps the quoted body and parses it with org.json; when a Payload
 * object is present, Gson maps it into an UploadVehicleDocumentImageResponsePayload that is kept
 * in Utilities. The result code is 0 on every path through deliverResultToReceiver, and an "error"
 * entry in the bundle is the only failure signal.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.UploadVehicleDocumentImageResponsePayload;
import com.galsalin.driverapp.utils.Constants;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadVehicleDocumentImageService extends IntentService {
    private static final String TAG = UploadVehicleDocumentImageService.class.getSimpleName();
    protected ResultReceiver mReceiver;

    public UploadVehicleDocumentImageService(String name) {
        super(name);
    }

    public UploadVehicleDocumentImageService() {
        super(UploadVehicleDocumentImageService.class.getSimpleName());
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
            return;
        }

        // The fourth argument is the literal "blank", where UpdateOrderService passes the saved
        // operator_user_id.
        RequestMessage requestMessage = new RequestMessage(Utilities.getSaveData(this, "connection_id"),
                Constants.DocumentOwnerTypeDriver,
                Constants.AppNameAndVersion,
                "blank",
                "ok",
                "UploadVehicleDocumentImageRequestPayload",
                Utilities.uploadVehicleDocumentImageRequestPayload);

        String responseString = HttpRequests.HttpPostRequests(
                "/api/vehicle/uploadDocumentImage",
                new Gson().toJson(requestMessage, RequestMessage.class));

        //send data back to app
        deliverResultToReceiver(responseString);
    }

    private void deliverResultToReceiver(String str){

        // Done first so the shared request payload is released even when parsing fails below.
        Utilities.uploadVehicleDocumentImageRequestPayload = null;

        Bundle bundle = new Bundle();

        if(str.equals("failed")) {
            bundle.putString("error", "Something went wrong");
        } else {
            JSONObject json_payload = null;
            // Unwraps a quoted JSON body: trim, drop the outer quote characters, then delete the
            // single backslashes, keeping escaped ones. For example, "{\"Message\":\"x\"}"
            // becomes {"Message":"x"}.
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
                    // Swallowing this exception sends a reply without a Payload into the refusal
                    // branch rather than to the generic error.
                    json_payload = json_object.getJSONObject("Payload");
                } catch (JSONException e) {
                }

                if (json_payload != null) {
                    UploadVehicleDocumentImageResponsePayload uploadVehicleDocumentImageResponsePayload = new Gson().fromJson
                            (json_payload.toString(), UploadVehicleDocumentImageResponsePayload.class);

                    // Left untouched on failure, so a value from an earlier successful upload can
                    // remain here; callers read it only when the bundle has no error.
                    Utilities.uploadVehicleDocumentImageResponsePayload = uploadVehicleDocumentImageResponsePayload;
                } else {
                    String error = json_object.getString("Message");
                    bundle.putString("error", error);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Reached for text that does not parse, including an empty body that skipped the
                // unwrapping, and for a reply that has neither Payload nor Message.
                bundle.putString("error", "Something went wrong");
            }
        }

        mReceiver.send(0, bundle);
    }
}
