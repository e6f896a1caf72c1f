/*
 * Stand-in for AdMob's legacy Google Ads API (com.google.ads), which no registry serves: only the
 * members this library calls, doing the mediation host's part and no more.
 */
package com.google.ads.mediation.customevent;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Objects handed to custom events, by label
 */
public class CustomEventExtras {
    private final Map<String, Object> extras = new LinkedHashMap<String, Object>();

    public CustomEventExtras addExtra(String label, Object extra) {
        extras.put(label, extra);
        return this;
    }

    public Object getExtra(String label) {
        return extras.get(label);
    }

    public Map<String, Object> getExtras() {
        return extras;
    }
}
