package com.mad.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the base part of an ad request URL
 */
public final class BaseRequest {
    /**
     * Manifest meta-data entry holding the ad server's address
     */
    public static final String SERVER_URL_KEY = "com.mad.ad.SERVER_URL";

    /**
     * The last request URL made, with its time on the first line and one parameter per line
     */
    public static volatile String LAST_REQUEST;

    private BaseRequest() {
    }

    /**
     * Server address from the manifest, then the version and the banner's own parameters.
     */
    public static String buildRequestUrl(Context c, Dimension dim, String spaceId, int adsNumber, String format, boolean testmode) {
        StringBuilder sb = new StringBuilder(getServerUrl(c));
        sb.append("?version=").append(AdRequest.VERSION);
        appendParam(sb, "spaceid", spaceId);
        if (dim != null) {
            appendParam(sb, "size", dim.getWidth() + "x" + dim.getHeigth());
        }
        appendParam(sb, "adsnumber", adsNumber);
        appendParam(sb, "format", format);
        appendParam(sb, "testmode", testmode);
        return sb.toString();
    }

    /**
     * Appends "&key=value" with the value URL-encoded. A null value is left out; an empty one is
     * sent as "key=".
     */
    public static void appendParam(StringBuilder sb, String key, Object value) {
        if (value == null) {
            return;
        }
        try {
            sb.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String getServerUrl(Context c) {
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null && metaData.getString(SERVER_URL_KEY) != null) {
                return metaData.getString(SERVER_URL_KEY);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        throw new IllegalStateException("No " + SERVER_URL_KEY + " meta-data in the manifest");
    }
}
