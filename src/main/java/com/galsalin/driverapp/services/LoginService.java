/*
 * Sends the driver's login request to the server and returns the outcome to the ResultReceiver
 * passed in the intent under "RECEIVER". The body is Utilities.loginRequestPayload, which the
 * caller fills in before starting the service, wrapped with the saved connection id in a
 * RequestMessage. deliverResultToReceiver clears that request field, unquotes the reply and either
 * stores the decoded "Payload" in Utilities.loginResponsePayload or places an error text in the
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
import com.galsalin.driverapp.responsePayloads.LoginResponsePayload;
import com.galsalin.driverapp.utils.HttpRequests;
import com.galsalin.driverapp.utils.RequestMessage;
import com.galsalin.driverapp.utils.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginService extends IntentService
{
    private static final String TAG = "LoginService";
    /**
     * Refreshed from each intent, since the answer is sent later from deliverResultToReceiver.
     */
    protected ResultReceiver mReceiver;

    public LoginService(String name) {
        super(name);
    }

    public LoginService() {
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
            // Nothing is posted, and the login request payload is left in Utilities.
            return;
        }

        String connectionID = Utilities.getSaveData(this,"connection_id");

        RequestMessage requestMessage = new RequestMessage(connectionID,"Driver",
                "Android v10.6.5","blank","ok",
                "LoginRequestPayload",Utilities.loginRequestPayload);

        // Blocks on the worker thread until the server answers or the call reports "failed".
        deliverResultToReceiver(HttpRequests.HttpPostRequests("/api/driver/login",new Gson().toJson(requestMessage,RequestMessage.class)));
    }

    private void deliverResultToReceiver(String result)
    {
        // The login request is cleared once a reply arrives, whether or not it succeeded; the
        // response field is only set on success.
        Utilities.loginRequestPayload = null;
        Bundle bundle = new Bundle();
        if (!result.equals("failed"))
        {
            if (result.length() > 0)
            {
                String resultPayload = result.trim();//trim the result
                // The outer quotes are cut without a check, so the reply is expected to arrive as
                // a quoted string.
                resultPayload = resultPayload.substring(1, resultPayload.length() - 1);//remove the starting and ending double-quotes
                // Drops single backslashes. For example, {\"Payload\":{}} becomes {"Payload":{}}.
                // Escaped ones are kept, so a quote or backslash inside a value stays escaped.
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
                    // Any failure to read "Payload" as an object leaves payloadData null, which
                    // routes to the server's "Message".
                    payloadData = response.getJSONObject("Payload");
                }
                catch (JSONException exception)
                {}
                if (payloadData != null)
                {
                    Utilities.loginResponsePayload = new Gson().fromJson(payloadData.toString(), LoginResponsePayload.class);
                }
                else
                {
                    // A reply with neither "Payload" nor "Message" makes getString throw, and the
                    // generic error is sent.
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
        // Always code 0; an empty bundle means the login data is waiting in Utilities.
        mReceiver.send(0, bundle);
    }
}
