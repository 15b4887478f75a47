// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Client whose connection needs no remote service here: connect() marks it connected and tells
 * each ConnectionCallbacks through the main looper, so the caller's own state is set first.
 */
public class GoogleApiClient
{
    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private boolean connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks)
    {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
    }

    public Context getContext()
    {
        return context;
    }

    public void connect()
    {
        connected = true;
        Handler handler = new Handler(Looper.getMainLooper());
        for (final ConnectionCallbacks callbacks : connectionCallbacks)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    callbacks.onConnected(null);
                }
            });
        }
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void disconnect()
    {
        connected = false;
    }

    public interface ConnectionCallbacks
    {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener
    {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder
    {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context)
        {
            this.context = context;
        }

        public Builder addApi(Api api)
        {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
        {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The connection cannot fail here, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
        {
            return this;
        }

        public GoogleApiClient build()
        {
            return new GoogleApiClient(context, connectionCallbacks);
        }
    }
}
