// Stand-in for the Google Play services client class of this name; own code written from the app's calls.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that draws nothing and keeps what it is given: markers, lines, padding and the camera.
 * The visible region follows from the camera, the padding and the size of the MapView, with
 * 256 dp world tiles as zoom 0.
 */
public class GoogleMap
{
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private int paddingLeft, paddingTop, paddingRight, paddingBottom;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;

    GoogleMap(View view)
    {
        this.view = view;
    }

    public void setPadding(int left, int top, int right, int bottom)
    {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /** A plain view draws no location dot and has no location button to press. */
    public void setMyLocationEnabled(boolean enabled)
    {
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener)
    {
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener)
    {
        onCameraMoveStartedListener = listener;
    }

    /**
     * Moves the camera at once, after telling the listener that the app moved it.
     */
    public void animateCamera(CameraUpdate update)
    {
        if (onCameraMoveStartedListener != null)
        {
            onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (update.bounds != null)
        {
            target = update.bounds.getCenter();
            fitZoom(update.bounds, update.padding);
        }
        else
        {
            target = update.target;
            if (!Float.isNaN(update.zoom))
            {
                zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
            }
        }
    }

    public CameraPosition getCameraPosition()
    {
        return new CameraPosition(target, zoom);
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public List<Marker> getMarkers()
    {
        return new ArrayList<>(markers);
    }

    public List<Polyline> getPolylines()
    {
        return new ArrayList<>(polylines);
    }

    public Projection getProjection()
    {
        double degrees = degreesPerPixel();
        double cos = Math.cos(Math.toRadians(target.latitude));
        double centerLat = target.latitude + (paddingTop - paddingBottom) / 2.0 * degrees * cos;
        double centerLng = target.longitude + (paddingRight - paddingLeft) / 2.0 * degrees;
        double halfHeight = view.getHeight() / 2.0 * degrees * cos;
        double halfWidth = view.getWidth() / 2.0 * degrees;
        return new Projection(new VisibleRegion(new LatLngBounds(
                new LatLng(centerLat - halfHeight, centerLng - halfWidth),
                new LatLng(centerLat + halfHeight, centerLng + halfWidth))));
    }

    private double degreesPerPixel()
    {
        return 360 / (256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom));
    }

    /**
     * The largest zoom at which the bounds fit inside the padded view, or inside the whole view
     * when the padding leaves no room; the zoom stays while the view has no size.
     */
    private void fitZoom(LatLngBounds bounds, int padding)
    {
        int width = view.getWidth() - paddingLeft - paddingRight - 2 * padding;
        int height = view.getHeight() - paddingTop - paddingBottom - 2 * padding;
        if (width <= 0 || height <= 0)
        {
            width = view.getWidth();
            height = view.getHeight();
        }
        if (width <= 0 || height <= 0)
        {
            return;
        }
        double density = view.getResources().getDisplayMetrics().density;
        double cos = Math.cos(Math.toRadians(target.latitude));
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        double latSpan = (bounds.northeast.latitude - bounds.southwest.latitude) / cos;
        double scale = Math.min(width * 360 / (256 * density * lngSpan), height * 360 / (256 * density * latSpan));
        zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
    }

    public interface OnMyLocationButtonClickListener
    {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraMoveStartedListener
    {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }
}
