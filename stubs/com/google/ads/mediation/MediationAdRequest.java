/*
 * Stand-in for AdMob's legacy Google Ads API (com.google.ads), which no registry serves: only the
 * members this library calls, doing the mediation host's part and no more.
 */
package com.google.ads.mediation;

import android.location.Location;

import com.google.ads.AdRequest;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * The targeting of an ad request as a mediated network sees it
 */
public class MediationAdRequest {
    private final AdRequest request;

    public MediationAdRequest(AdRequest request) {
        this.request = request;
    }

    /**
     * Whole years since the birthday, null without one
     */
    public Integer getAgeInYears() {
        if (request.getBirthday() == null) {
            return null;
        }
        Calendar birth = Calendar.getInstance();
        birth.setTime(request.getBirthday());
        Calendar now = Calendar.getInstance();
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < birth.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    public Set<String> getKeywords() {
        return request.getKeywords().isEmpty() ? null : request.getKeywords();
    }

    public AdRequest.Gender getGender() {
        return request.getGender();
    }

    public Date getBirthday() {
        return request.getBirthday();
    }

    public Location getLocation() {
        return request.getLocation();
    }
}
