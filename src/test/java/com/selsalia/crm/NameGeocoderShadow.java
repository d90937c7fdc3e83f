package com.selsalia.crm;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Answers Geocoder's blocking getFromLocationName (which Robolectric's ShadowGeocoder leaves unanswered) from a table of addresses. */
@Implements(Geocoder.class)
public class NameGeocoderShadow {
    public static final Map<String, Address> PLACES = new HashMap<>();
    /** Addresses whose lookup fails as it does without a network. */
    public static final Set<String> FAILING = new HashSet<>();
    /** Lookups made on the main thread, which a blocking network call freezes. */
    public static int mainThreadCalls;

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) mainThreadCalls++;
        if (FAILING.contains(name)) throw new IOException("network unreachable");
        return PLACES.containsKey(name) ? Collections.singletonList(PLACES.get(name)) : Collections.emptyList();
    }
}
