// Stand-in for the Places SDK compatibility library (Google Play services client) class of this name; own code written from the app's calls.
package com.google.android.libraries.places.compat;

import android.location.Address;
import android.net.Uri;

import com.google.android.gms.common.data.Freezable;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

/**
 * A place made from a Geocoder Address. Its id holds all its fields, so getPlaceById can make
 * it again without another lookup.
 */
public final class Place implements Freezable<Place>
{
    private final LatLng latLng;
    private final String name;
    private final String address;
    private final String phoneNumber;
    private final Locale locale;

    private Place(LatLng latLng, String name, String address, String phoneNumber, Locale locale)
    {
        this.latLng = latLng;
        this.name = name;
        this.address = address;
        this.phoneNumber = phoneNumber;
        this.locale = locale;
    }

    /**
     * The address is the address lines joined with ", ". The name is the feature name when the
     * first part of the address does not hold it already (a named place), else that first part.
     */
    static Place fromAddress(Address address)
    {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
        {
            if (lines.length() > 0)
            {
                lines.append(", ");
            }
            lines.append(address.getAddressLine(i));
        }
        String text = lines.length() > 0 ? lines.toString() : String.valueOf(address.getFeatureName());
        String first = text.split(", ")[0];
        String feature = address.getFeatureName();
        String name = feature != null && !first.contains(feature) ? feature : first;
        String phone = address.getPhone() != null ? address.getPhone() : "";
        return new Place(new LatLng(address.getLatitude(), address.getLongitude()), name, text, phone, address.getLocale());
    }

    static Place fromId(String id)
    {
        String[] parts = id.split(",", -1);
        return new Place(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])), Uri.decode(parts[2]),
                Uri.decode(parts[3]), Uri.decode(parts[4]), Locale.forLanguageTag(Uri.decode(parts[5])));
    }

    public String getId()
    {
        return latLng.latitude + "," + latLng.longitude + "," + Uri.encode(name) + "," + Uri.encode(address) + ","
                + Uri.encode(phoneNumber) + "," + Uri.encode(locale.toLanguageTag());
    }

    public CharSequence getName()
    {
        return name;
    }

    public CharSequence getAddress()
    {
        return address;
    }

    public CharSequence getPhoneNumber()
    {
        return phoneNumber;
    }

    public LatLng getLatLng()
    {
        return latLng;
    }

    public Locale getLocale()
    {
        return locale;
    }

    @Override
    public Place freeze()
    {
        return this;
    }
}
