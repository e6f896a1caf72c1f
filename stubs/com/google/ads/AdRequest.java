/*
 * Stand-in for AdMob's legacy Google Ads API (com.google.ads), which no registry serves: only the
 * members this library calls, doing the mediation host's part and no more.
 */
package com.google.ads;

import android.location.Location;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Targeting of an ad request, and extras for the ad networks it is mediated to
 */
public class AdRequest {
    public enum Gender {
        MALE, FEMALE, UNKNOWN
    }

    public enum ErrorCode {
        NO_FILL, INTERNAL_ERROR
    }

    private final Map<Class<?>, Object> networkExtras = new HashMap<Class<?>, Object>();
    private final Set<String> keywords = new HashSet<String>();
    private Gender gender;
    private Date birthday;
    private Location location;

    public AdRequest setNetworkExtras(Object extras) {
        networkExtras.put(extras.getClass(), extras);
        return this;
    }

    public <T> T getNetworkExtras(Class<T> type) {
        return type.cast(networkExtras.get(type));
    }

    public AdRequest addKeyword(String keyword) {
        keywords.add(keyword);
        return this;
    }

    public AdRequest setGender(Gender gender) {
        this.gender = gender;
        return this;
    }

    public AdRequest setBirthday(Date birthday) {
        this.birthday = birthday;
        return this;
    }

    public AdRequest setLocation(Location location) {
        this.location = location;
        return this;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public Gender getGender() {
        return gender;
    }

    public Date getBirthday() {
        return birthday;
    }

    public Location getLocation() {
        return location;
    }
}
