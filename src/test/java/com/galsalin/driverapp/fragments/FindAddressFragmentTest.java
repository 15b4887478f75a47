/*
 * Drives the destination search screen end to end on a Robolectric activity. Each test accepts a
 * job through Trip, puts the passenger on board, feeds the Geocoder fixed addresses, opens the
 * search from the destination bar, types a query and taps a drop-down row. The helpers share the
 * activity in main and must run in that order: type needs the search screen open, and choose needs
 * the list that type returns. Results are read from three places: the map screen's views, the
 * server's copy of the order through Trip.order, and the booking JSON saved on the device.
 */
package com.galsalin.driverapp.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.galsalin.driverapp.Host;
import com.galsalin.driverapp.R;
import com.galsalin.driverapp.Trip;
import com.galsalin.driverapp.utils.SignalRReceiveMessage;
import com.galsalin.driverapp.utils.Utilities;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.compat.Places;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FindAddressFragmentTest extends OnTheMap
{
    /**
     * These are the coordinates of the geocoded Waterloo Station address. The tests expect them
     * back as the string 51.5033,-0.1145 on the order, as the last point of the route and as a
     * marker's position.
     */
    static final LatLng WATERLOO = new LatLng(51.5033, -0.1145);

    /** The device's Geocoder, which the places stand-in asks, answers these addresses. */
    private static void geocoderFinds(Address... addresses)
    {
        // Replaces the Geocoder's answer for every later lookup, so calling this with no arguments
        // makes searches find nothing, as the via test does before typing Nowhere.
        shadowOf(Places.getGeoDataClient(RuntimeEnvironment.getApplication()).getGeocoder()).setFromLocation(Arrays.asList(addresses));
    }

    private static Address address(String line, LatLng at)
    {
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, line);
        address.setLatitude(at.latitude);
        address.setLongitude(at.longitude);
        return address;
    }

    private void openSearch()
    {
        main.findViewById(R.id.linearLayout_destinationAddress).performClick();
        // Returns once FindAddressFragment is on top. The via test taps the bar directly instead
        // when it expects nothing to open.
        Host.waitFor(() -> Trip.top(main) instanceof FindAddressFragment, 5000);
    }

    /** Types the query and waits for that many predictions; answers the drop-down's list. */
    private ListView type(String query, int predictions)
    {
        AutoCompleteTextView search = main.findViewById(R.id.autoCompleteTextView_findAddress);
        search.requestFocus();
        search.setText(query);
        // Waits for the exact count, so a test expecting 2 predictions fails if the Geocoder's
        // answer yields a different number.
        Host.waitFor(() -> search.getAdapter().getCount() == predictions, 5000);
        // The test window never has focus, so the drop-down is shown as the view shows it on a device.
        search.showDropDown();
        // The list is read from the private mPopup field because AutoCompleteTextView exposes no
        // getter for it, and getListView only has a list after showDropDown.
        return ((ListPopupWindow) ReflectionHelpers.getField(search, "mPopup")).getListView();
    }

    private static void choose(ListView list, int position)
    {
        // Builds the row view from the adapter and passes the position as the item id too, rather
        // than asking the adapter for one.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private String text(int id)
    {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private SignalRReceiveMessage savedBooking()
    {
        return new Gson().fromJson(Utilities.getSaveData(main, "JOB_BOOKING_JSON"), SignalRReceiveMessage.class);
    }

    @Test
    public void choosingAPredictionSetsTheDropOffRedrawsTheRouteAndTurnsAFixedOrderMeter()
    {
        // A Fixed order with no vias. After the choice, the wait below ends only once the server's
        // order says Meter, so the later reads see the finished update.
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Fixed\",\"Vias\":0}");
        Trip.onBoard(main);
        geocoderFinds(address("Waterloo Station, London", WATERLOO), address("Waterloo Bridge, London", new LatLng(51.5087, -0.1167)));

        openSearch();
        ListView list = type("Waterloo", 2);
        View row = list.getAdapter().getView(0, null, list);
        // Each row splits the address line at its comma: Waterloo Station, London shows Waterloo
        // Station on top and London below.
        assertEquals("Waterloo Station", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("London", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        choose(list, 0);
        Host.waitFor(() -> "Meter".equals(Trip.order(orderId).get("PaymentModel").getAsString()), 10000);

        assertTrue(Trip.top(main) instanceof MapFragment);
        // The address's repeated words are blanked, which leaves a trailing space.
        assertEquals("Drop-off", text(R.id.textView_destinationAddressTitle));
        assertEquals("Waterloo Station, London ", text(R.id.textView_destinationAddress));
        JsonObject order = Trip.order(orderId);
        assertEquals("Waterloo Station, London ", order.get("ToLocation").getAsString());
        // The chosen coordinates reach the server as lat,lng text, so 51.5033 and -0.1145 give
        // 51.5033,-0.1145.
        assertEquals("51.5033,-0.1145", order.get("ToLocationLatLong").getAsString());
        assertEquals("Meter", savedBooking().getPayload().getPaymentModel());
        Host.waitFor(() -> {
            List<Polyline> lines = MapFragment.googleMap.getPolylines();
            // The route must be a single polyline whose last point is the new drop-off, so the old
            // route has been replaced by one ending at WATERLOO.
            return lines.size() == 1 && lines.get(0).getPoints().get(lines.get(0).getPoints().size() - 1).equals(WATERLOO);
        }, 10000);
        boolean marked = false;
        // ORs over all markers, so the drop-off marker can sit anywhere in the list.
        for (Marker marker : MapFragment.googleMap.getMarkers())
            marked |= marker.getPosition().equals(WATERLOO);
        assertTrue(marked);
    }

    @Test
    public void aDropOffTheServerCannotTakeIsToldToTheDriver()
    {
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":0}");
        Trip.onBoard(main);
        geocoderFinds(address("Waterloo Station, London", WATERLOO));
        // With the server's outage switched on, the drop-off update fails. The driver sees the
        // toast, and the server's order keeps its original Tower of London drop-off.
        Host.operator("outage", "{\"On\":true}");

        openSearch();
        choose(type("Waterloo", 1), 0);
        Host.waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Tower of London, London", Trip.order(orderId).get("ToLocation").getAsString());
    }

    @Test
    public void cancelOrBackWithoutAChoiceChangesNothing()
    {
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Fixed\",\"Vias\":0}");
        Trip.onBoard(main);
        geocoderFinds(address("Waterloo Station, London", WATERLOO));

        openSearch();
        type("Waterloo", 1);
        // Cancel returns to the map without a choice, even while a prediction is showing.
        main.findViewById(R.id.button_findAddressCancel).performClick();
        assertTrue(Trip.top(main) instanceof MapFragment);
        // Back on the map stays disabled during the job.
        main.onBackPressed();
        assertFalse(main.isFinishing());

        openSearch();
        // Back from the search screen also returns to the map, and a second back on the map leaves
        // the activity open.
        main.onBackPressed();
        assertTrue(Trip.top(main) instanceof MapFragment);
        main.onBackPressed();
        assertFalse(main.isFinishing());

        // Waits half a second so that any late update would have reached the server. After that,
        // the display, the server and the saved booking must all still show the Fixed job's first
        // drop-off.
        Host.runFor(500);
        assertEquals("Tower of London, London", text(R.id.textView_destinationAddress));
        JsonObject order = Trip.order(orderId);
        assertEquals("Tower of London, London", order.get("ToLocation").getAsString());
        assertEquals("Fixed", order.get("PaymentModel").getAsString());
        assertEquals("Fixed", savedBooking().getPayload().getPaymentModel());
    }

    @Test
    public void searchOpensOnlyOnTheWayToTheDestinationAndAChosenViaStaysOnTheDevice()
    {
        String orderId = Trip.accept(main, "{\"PaymentModel\":\"Meter\",\"Vias\":2}");
        // Before the passenger is on board the bar does nothing, so it is tapped directly and the
        // map must still be on top after 200 ms.
        main.findViewById(R.id.linearLayout_destinationAddress).performClick();
        Host.runFor(200);
        assertTrue(Trip.top(main) instanceof MapFragment);

        Trip.onBoard(main);
        assertEquals("First via", text(R.id.textView_destinationAddressTitle));
        openSearch();
        // An empty Geocoder answer must give zero predictions before the real address is set.
        geocoderFinds();
        type("Nowhere", 0);
        geocoderFinds(address("Waterloo Station, London", WATERLOO));
        choose(type("Waterloo", 1), 0);
        Host.waitFor(() -> Trip.top(main) instanceof MapFragment, 10000);

        assertEquals("First via", text(R.id.textView_destinationAddressTitle));
        assertEquals("Waterloo Station, London ", text(R.id.textView_destinationAddress));
        // A via choice is written into the saved booking's first via but is not sent. After 500
        // ms, the server still has its original first via and drop-off.
        assertEquals("51.5033,-0.1145", savedBooking().getPayload().getViaLocations().get(0).getLatLong());
        Host.runFor(500);
        JsonObject order = Trip.order(orderId);
        assertEquals("British Museum, Great Russell Street, London", order.getAsJsonArray("ViaLocations").get(0).getAsJsonObject().get("Location").getAsString());
        assertEquals("Tower of London, London", order.get("ToLocation").getAsString());
    }
}
