/*
 * Posts the driver's status to /api/driver/status on the IntentService worker thread and reports
 * the outcome. onHandleIntent builds a RequestMessage from the saved connection and operator ids
 * and the shared Utilities.sendDriverStatusRequestPayload, adds the saved OrderId when there is
 * one, serializes it with Gson and posts it. deliverResultToReceiver unwraps the quoted response,
 * stores a parsed Payload in Utilities.sendDriverStatusResponsePayload, and sends a Bundle to the
 * ResultReceiver from the RECEIVER extra. The caller sets the request payload in Utilities before
 * starting the service, because it is read from there and not from the intent.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.responsePayloads.SendDriverStatusResponsePayload;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class SendDriverStatusService extends IntentService {

    /**
     * Set from each handled intent. It stays null when the caller passes no RECEIVER extra, and
     * then the result is dropped at the end of deliverResultToReceiver.
     */
    protected ResultReceiver mReceiver;

    private static final String TAG = "SendDriverStatusService";

    public SendDriverStatusService(String name) {
        super(name);
    }

    public SendDriverStatusService(){
        super(TAG);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        Log.i("/api/driver/status", "here 3.0");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // IntentService handles one intent at a time on its worker thread, so this field always
        // refers to the caller of the request in progress.
        mReceiver = intent.getParcelableExtra("RECEIVER");
        Log.i("/api/driver/status", "here 3.1");

        RequestMessage requestMessage = new RequestMessage(Utilities.getSaveData(this, "connection_id"),  "Driver",
                "Android v10.6.5", Utilities.getSaveData(this, "operator_user_id"), "ok", "SendDriverStatusRequestPayload", Utilities.sendDriverStatusRequestPayload );

        // The order id is attached only when one is saved, so a status sent with no active order
        // carries none.
        if(Utilities.getSaveData(getApplicationContext(), "OrderId") != null){
            requestMessage.setOrderId(Utilities.getSaveData(getApplicationContext(), "OrderId"));
        }

        Gson gson = new Gson();
        String jsonString = gson.toJson(requestMessage,RequestMessage.class);

        Log.i("/api/driver/status", "here 4");

        Log.i("/api/driver/status", "Full payload: " + jsonString);

        // Blocks the worker thread until the post returns. deliverResultToReceiver treats the
        // exact text "failed" as a failed request and anything else as a server response.
        String result = HttpRequests.HttpPostRequests("/api/driver/status", jsonString);

        deliverResultToReceiver(result);
    }

    private void deliverResultToReceiver(String result) {
        Log.i("/api/driver/status", "here 7");
        Bundle bundle = new Bundle();

            if (result.equals("failed")) {
                bundle.putString("error", "Something went wrong");
            }
            else {
                // Strip the surrounding quotes and escape characters from the response
                if (result.length() > 0) {
                    // Trimming first puts the outer quote characters at index 0 and at length
                    // minus one, which the substring below cuts off.
                    result = result.trim();
                    // The response arrives as a quoted, escaped JSON string. For example,
                    // "{\"Message\":\"x\"}" becomes {"Message":"x"} after the outer quotes are cut
                    // and the single backslashes are removed. Escaped ones are kept, so a quote or
                    // backslash inside a value stays escaped.
                    result = result.substring(1, result.length() - 1);
                    // A placeholder token holds each escaped backslash pair while the lone
                    // backslashes are stripped, and is then turned back into one backslash.
                    // Running only the middle replace would also delete the escaped ones.
                    result = result.replace("\\\\", "$%\u00a3%$");
                    result = result.replace("\\", "");
                    result = result.replace("$%\u00a3%$", "\\");
                }

                try{
                    JSONObject jsonObj = new JSONObject(result);

                    JSONObject jsonObjPayload = null;
                    try{
                        // getJSONObject throws when Payload is absent or is not an object. That
                        // leaves jsonObjPayload null and selects the error branch.
                        jsonObjPayload = jsonObj.getJSONObject("Payload");
                    }
                    catch (JSONException e){
                        // no payload; the error message is used below
                    }

                    if (jsonObjPayload !=null) {
                        Gson gson = new Gson();

                        // On success the parsed payload goes into a shared static and not into the
                        // Bundle, so the receiver gets an empty Bundle and reads
                        // Utilities.sendDriverStatusResponsePayload.
                        Utilities.sendDriverStatusResponsePayload = gson.fromJson(jsonObjPayload.toString(), SendDriverStatusResponsePayload.class);
                    }else{
                        // If Message is missing as well, getString throws and the outer handler
                        // reports the generic error.
                        bundle.putString("error", jsonObj.getString("Message"));
                    }

                }catch(JSONException e){
                    e.printStackTrace();
                    // Reached for a body that is not JSON and for a body with neither Payload nor
                    // Message.
                    bundle.putString("error", "Something went wrong");
                }
            }

        if (mReceiver != null) {
            // The result code is 0 in every case. Success and failure differ only in whether the
            // Bundle holds an error key.
            mReceiver.send(0, bundle);
        }
    }
    }
