package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.GetAllDriverDocumentTypesResponsePayload;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches all driver document types once per intent on the worker thread. The result is stored on
 * Utilities, and the outcome is reported to the "RECEIVER" extra.
 */
public class GetAllDriverDocumentTypesService extends IntentService {
    protected ResultReceiver mReceiver;
    private static final String TAG = "GetAllDriverDocumentTypesIntentService";

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public GetAllDriverDocumentTypesService(String name) {
        super(name);
    }

    public GetAllDriverDocumentTypesService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // Callers must start this service with an intent that carries a ResultReceiver under
        // "RECEIVER". Without it, no request is sent.
        mReceiver = intent.getParcelableExtra("RECEIVER");

        if (mReceiver == null) {
            // some error logging
            Log.wtf(TAG, "No receiver received. There is nowhere to send the result.");
            return;
        }



        String connectionID = Utilities.getSaveData(GetAllDriverDocumentTypesService.this, "connection_id");

        //create message to be sent to server
        RequestMessage requestMessage = new RequestMessage(connectionID, "Driver", "Android v10.6.5", "blank", "ok", "GetAllDriverDocumentTypesRequestPayload", Utilities.getAllDriverDocumentTypesRequestPayload);

        //create Gson object
        Gson gson = new Gson();

        //convert message to Json string object
        String message = gson.toJson(requestMessage, RequestMessage.class);

        //send request to server
        String response = HttpRequests.HttpPostRequests("/api/driverprofile/getAllDriverDocumentTypes", message);

        deliverResultToReceiver(response);

    }


    private void deliverResultToReceiver(String response) {
        // clear the previous response payload
        Utilities.getAllDriverDocumentTypesResponsePayload = null;

        Bundle bundle = new Bundle();

        // The literal "failed" response skips parsing and reports the generic error.
        if(response.equals("failed")){
            bundle.putString("error", "Something went wrong");
        }
        else{
            try{

                // This expects a quoted JSON string with escaped quotes. For example,
                // "{\"Payload\":{}}" becomes {"Payload":{}}. An escaped backslash stays one, so a
                // quote or backslash inside a value stays escaped.
                if (response.length() > 0) {
                    response = response.trim();
                    // remove first and last char
                    response = response.substring(1, response.length() - 1);
                    // remove single backslashes, keeping the escaped ones
                    response = response.replace("\\\\", "$%\u00a3%$");
                    response = response.replace("\\", "");
                    response = response.replace("$%\u00a3%$", "\\");
                }


                //convert string to JSONObject
                JSONObject jsonObject = new JSONObject(response);

                //try to retrieve result
                JSONObject jsonPayload = null;
                // A missing or non-object "Payload" marks the reply as an error reply.
                try {
                    jsonPayload = jsonObject.getJSONObject("Payload");
                } catch (JSONException e) {
                    //do nothing
                }

                if (jsonPayload != null) { //if result on success create responseMessage
                    //create Gson object
                    Gson gson = new Gson();
                    Utilities.getAllDriverDocumentTypesResponsePayload = gson.fromJson(jsonPayload.toString(), GetAllDriverDocumentTypesResponsePayload.class);


                    // Each type is tagged with owner "Driver". A null state becomes the literal
                    // string "null", so consumers always read a string here.
                    for(int a=0;a<Utilities.getAllDriverDocumentTypesResponsePayload.getDriverDocumentTypes().size();a++){
                        Utilities.getAllDriverDocumentTypesResponsePayload.getDriverDocumentTypes().get(a).setOwnerType("Driver");

                        if(Utilities.getAllDriverDocumentTypesResponsePayload.getDriverDocumentTypes().get(a).getState() == null){
                            Utilities.getAllDriverDocumentTypesResponsePayload.getDriverDocumentTypes().get(a).setState("null");
                        }
                    }


                } else { //if result on failure create responseMessage
                    // If "Message" is missing too, this throws and the generic error below is
                    // used.
                    bundle.putString("error", jsonObject.getString("Message"));
                }

            }catch(JSONException e){
                e.printStackTrace();
                bundle.putString("error", "Something went wrong");
            }
        }

        // The result code is always 0. Callers tell failure from success only by the "error" key.
        // Because the response field was cleared above, it stays null after any failure.
        mReceiver.send(0, bundle);
    }



}
