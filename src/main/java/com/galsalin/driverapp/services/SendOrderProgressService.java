/*
 * Posts order progress to /api/order/progress on the IntentService worker thread and reports back
 * through the ResultReceiver in the RECEIVER extra. onHandleIntent stops early when no receiver is
 * given. Otherwise it wraps the shared Utilities.sendOrderProgressRequestPayload and the OrderId
 * extra in a RequestMessage and posts it as Gson JSON. A failed post of a Complete status is added
 * to Utilities.pendingHttpRequests and saved for a later retry, skipping duplicates.
 * deliverResultToReceiver sends result code 0, with an error key only on failure.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.galsalin.driverapp.objects.PendingHttpRequest;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

public class SendOrderProgressService extends IntentService {

    private static final String TAG = "SendOrderProgressService";

    protected ResultReceiver mReceiver;


    public SendOrderProgressService(String name) {
        super(name);
    }

    public SendOrderProgressService() {
        super(TAG);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {


        mReceiver = intent.getParcelableExtra("RECEIVER");

        // Returning here means no progress is posted at all when there is no receiver.
        if (mReceiver == null) {
            Log.wtf(TAG,"No receiver received. There is nowhere to send the result.");
            return;
        }

        RequestMessage requestMessage = new RequestMessage(Utilities.getSaveData(this, "connection_id"),  "Driver",
                "Android v10.6.5", Utilities.getSaveData(this, "operator_user_id"), "ok", "SendOrderProgressRequestPayload", Utilities.sendOrderProgressRequestPayload );

        // getString returns null when the OrderId extra is missing, and that null becomes the
        // order id.
        requestMessage.setOrderId(intent.getExtras().getString("OrderId"));

        Gson gson = new Gson();
        String jsonString = gson.toJson(requestMessage,RequestMessage.class);

        String result = HttpRequests.HttpPostRequests("/api/order/progress", jsonString);

        // Only a failed Complete update is queued. Other statuses that fail are reported as errors
        // but not retried.
        if("Complete".equals(Utilities.sendOrderProgressRequestPayload.getOrderStatus()) && result.equals("failed")){
            // Queue the request for a retry unless the same one is already pending
            PendingHttpRequest pendingHttpRequest = new PendingHttpRequest("/api/order/progress", jsonString);
            boolean isSameItemExists = false;

            for(int i = 0; i < Utilities.pendingHttpRequests.size(); i++){
                // Duplicates are detected by comparing the serialized JSON text. An identical
                // message is queued once, but one that differs in any field is queued again.
                if(pendingHttpRequest.getJsonMessage().equals(Utilities.pendingHttpRequests.get(i).getJsonMessage())){
                    //same object exists
                    isSameItemExists = true;
                    break;
                }
            }

            if(!isSameItemExists){
                Utilities.pendingHttpRequests.add(pendingHttpRequest);
                // The queue is saved only after a new entry is added, which keeps the stored copy
                // in step with the in-memory list.
                Utilities.savePendingHttpRequests(this);
            }
        }

        // A reply saying the job is already complete is turned into the failure marker so the
        // receiver gets an error. This runs after the queue check, so such a reply is never
        // queued.
        if(result.contains("Job Already Complete")){
            result = "failed";
        }

        deliverResultToReceiver(result);
    }

    private void deliverResultToReceiver(String result) {

        Bundle bundle = new Bundle();

        if (result.equals("failed")) {
            bundle.putString("error", "Something went wrong");
        }

        // mReceiver cannot be null here, because onHandleIntent returns before this call when it
        // is.
        mReceiver.send(0, bundle);
    }

    }
