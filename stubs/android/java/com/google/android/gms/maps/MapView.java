// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A plain view that owns one GoogleMap and hands it out through the main looper. Nothing is
 * delivered after onDestroy.
 */
public class MapView extends FrameLayout
{
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GoogleMap googleMap;

    public MapView(Context context)
    {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void getMapAsync(final OnMapReadyCallback callback)
    {
        if (googleMap == null)
        {
            googleMap = new GoogleMap(this);
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                callback.onMapReady(googleMap);
            }
        });
    }

    public void onCreate(Bundle savedInstanceState)
    {
    }

    public void onResume()
    {
    }

    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onLowMemory()
    {
    }

    public void onDestroy()
    {
        handler.removeCallbacksAndMessages(null);
    }
}
