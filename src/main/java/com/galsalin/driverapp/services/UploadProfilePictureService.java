/*
 * Uploads the picture held in Utilities.uploadProfilePictureRequestPayload to
 * /api/driverprofile/uploadpicture on the worker thread. It then reports through the intent's
 * ResultReceiver with code 0, adding an "error" entry unless the server answered with the text
 * Image Added. The shared request payload is cleared once any reply has been received.
 */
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

public class UploadProfilePictureService extends IntentService {

    private static final String TAG = "UploadProfilePictureIntentService";
    protected ResultReceiver mReceiver;

    public UploadProfilePictureService(){
        super("UploadProfilePictureIntentService");
    }

    public UploadProfilePictureService(String name) {
        super(name);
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

        RequestMessage requestMessage = new RequestMessage(Utilities.getSaveData(this, "connection_id"),
                Constants.DocumentOwnerTypeDriver,
                Constants.AppNameAndVersion,
                "blank",
                "ok",
                "UploadProfilePictureRequestPayload",
                Utilities.uploadProfilePictureRequestPayload);

        String responseString = HttpRequests.HttpPostRequests(
                "/api/driverprofile/uploadpicture",
                new Gson().toJson(requestMessage, RequestMessage.class));

        //send data back to app
        deliverResultToReceiver(responseString);
    }

    private void deliverResultToReceiver(String str){

        // Reset before the outcome is known, so a retry must store the picture payload again.
        Utilities.uploadProfilePictureRequestPayload = null;

        Bundle bundle = new Bundle();

        if(str.equals("failed")) {
            bundle.putString("error", "Something went wrong");
        } else {
            if(str.length() > 0) {
                str = str.trim();
                str = str.substring(1, (str.length() - 1));
                // Unlike the document-image services, this drops every backslash, escaped pairs
                // included; the result is only compared as text and is never parsed as JSON.
                str = str.replace("\\", "");
            }

            // The comparison ignores case, so "IMAGE ADDED" also counts as success; an empty reply
            // skips the unwrapping above and fails this test.
            if(!str.equalsIgnoreCase("Image Added")){
                bundle.putString("error", "Image upload failed. Please, try again.");
            }
        }

        mReceiver.send(0, bundle);
    }
}
