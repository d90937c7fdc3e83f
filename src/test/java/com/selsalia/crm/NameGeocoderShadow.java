package com.selsalia.crm;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Answers Geocoder's blocking getFromLocationName (which Robolectric's ShadowGeocoder leaves unanswered) from a table of addresses. */
@Implements(Geocoder.class)
public class NameGeocoderShadow {
    public static final Map<String, Address> PLACES = new HashMap<>();

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        return PLACES.containsKey(name) ? Collections.singletonList(PLACES.get(name)) : Collections.emptyList();
    }
}
