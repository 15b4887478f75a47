/*
 * Asks the Google Directions web service for a route between an origin and a destination given as
 * intent extras, and returns the raw JSON body, unparsed, through the ResultReceiver found under
 * "RECEIVER". onHandleIntent builds the query string, performs a GET on the worker thread, reads
 * the body line by line and passes the text to deliverResultToReceiver. Errors are only logged, so
 * the receiver gets whatever was read, which may be an empty string.
 */
package com.galsalin.driverapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetGoogleDirectionService extends IntentService
{
    private static final String TAG = "GetGoogleDirectionService";
    protected ResultReceiver mReceiver;

    public GetGoogleDirectionService(String name) {
        super(TAG);
    }

    public GetGoogleDirectionService() {
        super(TAG);
    }


    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        mReceiver = intent.getParcelableExtra("RECEIVER");

        //check receiver is available
        if (mReceiver == null)
        {
            Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
            return;
        }

        String result = null;

        String key = "key=" + "YOUR_GOOGLE_API_KEY";

        String param = intent.getStringExtra("origin");
        String origin = "origin=" + param;
        // Only spaces are percent-encoded; for example "12 Main St" becomes
        // "origin=12%20Main%20St". A missing extra gives "origin=null".
        origin = origin.replace(" ", "%20");

        String dest = intent.getStringExtra("dest");
        String destination = "destination=" + dest;
        destination = destination.replace(" ", "%20");

        String sensor = "sensor=" + false;
        String parameters = origin + "&" + destination + "&" + sensor;
        // The key goes first, so the final query reads
        // key=...&origin=...&destination=...&sensor=false.
        parameters = key + "&" + parameters;

        String url = "https://maps.googleapis.com/maps/api/directions/json?" + parameters;

        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        //kept outside the try so that lines read before a failure are still delivered
        StringBuilder sb = new StringBuilder();
        try{
            URL targetURL = new URL(url);

            urlConnection = (HttpURLConnection) targetURL.openConnection();

            urlConnection.setRequestMethod("GET");

            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.connect();

            //Get the response data
            iStream = urlConnection.getInputStream();

            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));

            String line = null;

            // readLine drops the line breaks, so the body arrives as one line of text; JSON
            // parsing is not affected by that.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try {
                if (iStream != null)
                    iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        result = sb.toString();
        deliverResultToReceiver(result);
    }

    private void deliverResultToReceiver(String result) {
        Bundle bundle = new Bundle();
        // The text goes under "result" with code 0 whether or not the request worked, so the
        // receiver has to check for an empty string itself.
        bundle.putString("result", result);
        mReceiver.send(0, bundle);
    }
}
