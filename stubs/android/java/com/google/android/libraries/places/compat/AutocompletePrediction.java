// Stand-in for the Places SDK compatibility library (Google Play services client) class of this name; own code written from the app's calls.
package com.google.android.libraries.places.compat;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

import java.util.Locale;

/**
 * One suggestion for a query: the place's name as primary text, the rest of its address as
 * secondary text. A style, when given, is set on each word of the query found in the text.
 */
public final class AutocompletePrediction implements Freezable<AutocompletePrediction>
{
    private final String query;
    private final Place place;

    AutocompletePrediction(String query, Place place)
    {
        this.query = query;
        this.place = place;
    }

    public String getPlaceId()
    {
        return place.getId();
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle)
    {
        return styled(place.getName().toString(), matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle)
    {
        String name = place.getName().toString();
        String address = place.getAddress().toString();
        String secondary = address.startsWith(name + ", ") ? address.substring(name.length() + 2) : address.equals(name) ? "" : address;
        return styled(secondary, matchStyle);
    }

    public CharSequence getFullText(CharacterStyle matchStyle)
    {
        String secondary = getSecondaryText(null).toString();
        return styled(secondary.isEmpty() ? place.getName().toString() : place.getName() + ", " + secondary, matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle matchStyle)
    {
        if (matchStyle == null)
        {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : query.toLowerCase(Locale.ROOT).split("\\s+"))
        {
            int start = word.isEmpty() ? -1 : lower.indexOf(word);
            if (start >= 0)
            {
                spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    @Override
    public AutocompletePrediction freeze()
    {
        return this;
    }
}
