/*
 * Robolectric tests of the URL that AdRequest.createHTTPrequest builds. They check that targeting
 * values become query codes, that null fields are left out, and that disableLocation drops the
 * location.
 */
package com.mad.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AdRequestTest {

    private static String url(AdRequest request) {
        // Fixes the size at 320x50, one html ad and testmode; the space id "space 1" is
        // form-encoded, so it appears as "space+1" in the expected prefix.
        return request.createHTTPrequest(RuntimeEnvironment.getApplication(), new Dimension(320, 50), "space 1", 1, "html", true);
    }

    @Test
    public void targetingGoesOutAsWireCodes() {
        AdRequest request = new AdRequest.Builder().addKeyword("music").setAge(30).setGender(AdRequest.Gender.FEMALE)
                .setIncome(AdRequest.Income.FROM_15_TO_25).setEducation(AdRequest.Education.UNIVERSITY)
                .setMaritalStatus(AdRequest.MaritalStatus.DIVORCED).setEthnicity(AdRequest.Ethnicity.SOUTH_ASIAN)
                .setGenderInterest(AdRequest.GenderInterest.BOTH).setBirthDay(new GregorianCalendar(1990, 2, 1).getTime())
                .setCity("New York").getRequest();
        String url = url(request);
        assertTrue(url, url.startsWith("http://127.0.0.1:38089/ad?version=5225&spaceid=space+1&size=320x50&adsnumber=1&format=html&testmode=true"));
        // Each parameter is checked with contains, so their order in the URL is not fixed by this
        // test.
        for (String param : new String[] {"&age=30", "&gen=f", "&income=15to24", "&education=university", "&maritalstatus=d",
                "&ethnicity=southasian", "&gendersought=b", "&dob=19900301", "&city=New+York", "&keywords=music"}) {
            assertTrue(param, url.contains(param));
        }
        // Null fields are left out.
        assertFalse(url.contains("zip="));
        // LAST_REQUEST is matched with newlines on both sides, so it is expected to hold one
        // name=value pair per line.
        assertTrue(BaseRequest.LAST_REQUEST.contains("\nage=30\n"));
    }

    @Test
    public void disableLocationLeavesTheLocationOut() {
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);
        AdRequest request = new AdRequest.Builder().setGps(location).getRequest();
        // The comma between latitude and longitude is percent-encoded as %2C.
        assertTrue(url(request).contains("&gps=52.5%2C13.4"));
        request.disableLocation();
        assertFalse(url(request).contains("gps="));
    }
}
