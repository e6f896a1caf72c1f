/*
 * Stand-in for AdMob's legacy Google Ads API (com.google.ads), which no registry serves: only the
 * members this library calls, doing the mediation host's part and no more.
 */
package com.google.ads;

/**
 * An ad view that listeners are told about
 */
public interface Ad {
}
