/*
 * Stand-in for MoPub's custom-event banner API (com.mopub.mobileads), which no registry serves: only
 * what the library's adapter uses. The host app, in MoPub's place, calls loadBanner and listens.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL, ADAPTER_CONFIGURATION_ERROR, UNSPECIFIED
}
