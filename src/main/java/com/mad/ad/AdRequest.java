/*
 * Collects optional ad targeting attributes and writes them as query parameters onto a request
 * URL. Callers fill an AdRequest.Builder with chained setters, and getRequest copies the values
 * into a new instance, because the constructor is not public. createHTTPrequest takes the base URL
 * from BaseRequest.buildRequestUrl and lets buildQuery append one parameter per attribute through
 * BaseRequest.appendParam. It also keeps a timestamped copy in BaseRequest.LAST_REQUEST. The
 * nested enums turn each constant into the short code that is sent, and the locationEnabled flag
 * decides whether coordinates are sent at all.
 */
package com.mad.ad;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import unnamed.LocationHelper;
import unnamed.Utils;

/**
 * Class represents properties of ad request
 */
public final class AdRequest implements Serializable {

    /**
     * Marital status, sent under the maritalstatus key. getCode maps SINGLE to s, MARRIED to m and
     * DIVORCED to d. The default label only shares SINGLE's branch, so no other constant reaches
     * it.
     */
    public enum MaritalStatus {
        SINGLE, MARRIED, DIVORCED;

        private static final String singleCode = "s";
        private static final String marriedCode = "m";
        private static final String divorcedCode = "d";

        private String getCode() {
            switch (this) {
                case MARRIED:
                    return marriedCode;
                case DIVORCED:
                    return divorcedCode;
                case SINGLE:
                default:
                    return singleCode;
            }
        }
    }

    /**
     * Education level, sent under the education key. SECONDARY_UNFINISHED maps to ltsecondary, and
     * every other constant maps to its own name in lowercase.
     */
    public enum Education {
        SECONDARY_UNFINISHED, SECONDARY, UNIVERSITY, ADVANCED;

        private static final String ltSecondaryCode = "ltsecondary";
        private static final String secondaryCode = "secondary";
        private static final String universityCode = "university";
        private static final String advancedCode = "advanced";

        private String getCode() {
            switch (this) {
                case SECONDARY:
                    return secondaryCode;
                case UNIVERSITY:
                    return universityCode;
                case ADVANCED:
                    return advancedCode;
                case SECONDARY_UNFINISHED:
                default:
                    return ltSecondaryCode;
            }
        }
    }

    /**
     * Income band, sent under the income key. The codes do not spell out the constant names:
     * FROM_15_TO_25 sends 15to24, FROM_25_TO_40 sends 25to39 and FROM_40_TO_60 sends 40to59, while
     * FROM_60_TO_75 and FROM_75_TO_100 keep both bounds. Edit a band by its code string, not by
     * its constant name.
     */
    public enum Income {
        LESS_THAN_15, FROM_15_TO_25, FROM_25_TO_40, FROM_40_TO_60, FROM_60_TO_75, FROM_75_TO_100, MORE_THAN_100;

        private static final String lessThan15Code = "lt15";
        private static final String from15To24Code = "15to24";
        private static final String from25To39Code = "25to39";
        private static final String from40To59Code = "40to59";
        private static final String from60To75Code = "60to75";
        private static final String from75To100Code = "75to100";
        private static final String moreThan100Code = "mt100";

        private String getCode() {
            switch (this) {
                case FROM_15_TO_25:
                    return from15To24Code;
                case FROM_25_TO_40:
                    return from25To39Code;
                case FROM_40_TO_60:
                    return from40To59Code;
                case FROM_60_TO_75:
                    return from60To75Code;
                case FROM_75_TO_100:
                    return from75To100Code;
                case MORE_THAN_100:
                    return moreThan100Code;
                case LESS_THAN_15:
                default:
                    return lessThan15Code;
            }
        }
    }

    public static final String VERSION = "5225";

    /**
     * Parameter names that buildQuery writes into the query. Only the two category keys use mixed
     * case, and renaming any key changes what is sent.
     */
    private static final String categoryPrimaryKey = "Category_primary";
    private static final String categorySecondaryKey = "Category_secondary";
    private static final String keywordsKey = "keywords";
    private static final String ageKey = "age";
    private static final String dobKey = "dob";
    private static final String genKey = "gen";
    private static final String incomeKey = "income";
    private static final String ethnicityKey = "ethnicity";
    private static final String educationKey = "education";
    private static final String genderSoughtKey = "gendersought";
    private static final String maritalStatusKey = "maritalstatus";
    private static final String queryStringsKey = "qs";
    private static final String cityKey = "city";
    private static final String gpsKey = "gps";
    private static final String regionKey = "region";
    private static final String zipKey = "zip";
    private static final String javascriptEnabledKey = "javascriptenabled";
    private static final String deviceModelKey = "devicemodel";
    private static final String deviceMakeKey = "devicemake";
    private static final String areaCodeKey = "areacode";

    /**
     * Each attribute stays null until it is set through the Builder. buildQuery appends the enum
     * and date fields only when they are non-null, and passes the other fields to appendParam as
     * they are, null included.
     */
    private String categoryPrimary;
    private String categorySecondary;
    private Set<String> keywords;
    private Date birthDay;
    private Integer age;
    /**
     * Gender, sent under the gen key as m, f or u. UNKNOWN and the default label share one branch.
     */
    public enum Gender {
        MALE, FEMALE, UNKNOWN;

        private static final String maleCode = "m";
        private static final String femaleCode = "f";
        private static final String unknownCode = "u";

        private String getCode() {
            switch (this) {
                case MALE:
                    return maleCode;
                case FEMALE:
                    return femaleCode;
                case UNKNOWN:
                default:
                    return unknownCode;
            }
        }
    }
    private Gender gender;
    private Income income;
    private Education education;
    private Set<String> queryStrings;
    private Location gps;
    private String region;
    private String city;
    private String zip;
    private String areaCode;
    private Boolean javascriptEnabled;
    private MaritalStatus maritalStatus;
    /**
     * Gender sought, sent under the gendersought key as m, f or b. BOTH and the default label
     * share one branch.
     */
    public enum GenderInterest {
        MALE, FEMALE, BOTH;

        private static final String maleCode = "m";
        private static final String femaleCode = "f";
        private static final String bothCode = "b";

        private String getCode() {
            switch (this) {
                case MALE:
                    return maleCode;
                case FEMALE:
                    return femaleCode;
                case BOTH:
                default:
                    return bothCode;
            }
        }
    }
    private GenderInterest genderInterest;
    private Ethnicity ethnicity;

    /**
     * Whether location lookup is enabled
     */
    private boolean locationEnabled = true;

    /**
     * Constructs new empty AdRequest instance
     */
    protected AdRequest() {
    }

    /**
     * Builds the full request URL: the base comes from BaseRequest.buildRequestUrl and this
     * request's parameters come from buildQuery. The copy stored in LAST_REQUEST starts with the
     * current date, and every & in it becomes a line break, so a=1&b=2 is kept as two lines. The
     * returned URL keeps its ampersands.
     */
    public final String createHTTPrequest(Context c, Dimension dim, final String spaceId, int adsNumber, String format, boolean testmode) {
        String request = BaseRequest.buildRequestUrl(c, dim, spaceId, adsNumber, format, testmode);
        request = buildQuery(c, request).toString();
        BaseRequest.LAST_REQUEST = new Date() + "\n" + request.replaceAll("&", "\n");
        return request;
    }

    /**
     * Appends every targeting parameter to a copy of the given URL and returns the builder. The
     * parameters come out in the fixed order of the calls below.
     */
    private StringBuilder buildQuery(final Context c, String request) {
        final StringBuilder sb = new StringBuilder(request);
        // With location disabled none is sent. Otherwise a location set on this request takes
        // precedence, and LocationHelper is consulted only when none was set.
        Location loc = !locationEnabled ? null : gps != null ? gps : LocationHelper.getLocation(c);
        // Coordinates are sent as latitude, a comma, then longitude, in Java's default double
        // text. For example, 52.52 and 13.405 become 52.52,13.405. With no location, the gps
        // parameter receives null.
        String coordinates = null;
        if (loc != null) {
            coordinates = loc.getLatitude() + "," + loc.getLongitude();
        }
        BaseRequest.appendParam(sb, ageKey, age);
        BaseRequest.appendParam(sb, areaCodeKey, areaCode);
        BaseRequest.appendParam(sb, cityKey, city);
        BaseRequest.appendParam(sb, gpsKey, coordinates);
        BaseRequest.appendParam(sb, javascriptEnabledKey, javascriptEnabled);
        BaseRequest.appendParam(sb, categoryPrimaryKey, categoryPrimary);
        BaseRequest.appendParam(sb, categorySecondaryKey, categorySecondary);
        BaseRequest.appendParam(sb, zipKey, zip);
        // Device make and model come from the device itself, so they are passed on every build,
        // whatever the Builder held.
        BaseRequest.appendParam(sb, deviceMakeKey, Utils.getDeviceMake());
        BaseRequest.appendParam(sb, regionKey, region);
        BaseRequest.appendParam(sb, deviceModelKey, android.os.Build.MODEL);
        // joinValues returns null for an unset set, so unset keywords or query strings reach
        // appendParam as null, not as an empty string.
        BaseRequest.appendParam(sb, keywordsKey, joinValues(keywords));
        BaseRequest.appendParam(sb, queryStringsKey, joinValues(queryStrings));
        // Each enum field is checked first because calling getCode on a null reference would throw
        // NullPointerException.
        if (education != null) {
            BaseRequest.appendParam(sb, educationKey, education.getCode());
        }
        if (ethnicity != null) {
            BaseRequest.appendParam(sb, ethnicityKey, ethnicity.getCode());
        }
        if (maritalStatus != null) {
            BaseRequest.appendParam(sb, maritalStatusKey, maritalStatus.getCode());
        }
        if (gender != null) {
            BaseRequest.appendParam(sb, genKey, gender.getCode());
        }
        if (genderInterest != null) {
            BaseRequest.appendParam(sb, genderSoughtKey, genderInterest.getCode());
        }
        if (income != null) {
            BaseRequest.appendParam(sb, incomeKey, income.getCode());
        }
        if (birthDay != null) {
            // The birth date is written as year, month and day with no separators, so 5 March 1990
            // becomes 19900305. A new formatter is made on each call, and it uses the device's
            // default time zone.
            BaseRequest.appendParam(sb, dobKey, new SimpleDateFormat("yyyyMMdd").format(birthDay));
        }
        return sb;
    }

    /**
     * Joins values with commas and no trailing comma. A set holding a and b gives a,b or b,a,
     * because a HashSet has no fixed order. An empty set gives the empty string, values are not
     * escaped, and StringBuilder writes a null element as the text null.
     */
    private static String joinValues(final Iterable<String> values) {
        if (values == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        Iterator<String> iter = values.iterator();
        while (iter.hasNext()) {
            sb.append(iter.next());
            if (!iter.hasNext()) {
                continue;
            }
            sb.append(",");
        }
        return sb.toString();
    }

    /**
     * Adds gps location to request
     * @param loc gps location
     */
    public void setGps(final Location loc) {
        // A null location is ignored, so a location set earlier cannot be cleared here. Calling
        // disableLocation is what stops it from being sent.
        if (loc == null) {
            return;
        }
        this.gps = loc;
    }

    /**
     * Returns the gps location set on this request
     */
    public Location getGps() {
        // Returns only the location set on this request, not one that buildQuery may fetch from
        // LocationHelper.
        return gps;
    }

    /**
     * buildQuery reads this flag on every build, so toggling it affects the next URL without
     * rebuilding the request.
     */
    public boolean isLocationEnabled() {
        return locationEnabled;
    }

    /**
     * Disables location lookup: no location, not even one set with setGps, is sent.
     */
    public void disableLocation() {
        // The flag starts true, and Builder.getRequest never changes it, so every built request
        // starts with location enabled.
        locationEnabled = false;
    }

    public void enableLocation() {
        locationEnabled = true;
    }

    Gender getGender() {
        return gender;
    }

    void setGender(final Gender gender) {
        this.gender = gender;
    }

    /**
     * Returns the stored set itself, not a copy, so changes made through it show up in the next
     * built URL.
     */
    Set<String> getKeywords() {
        return keywords;
    }

    void setKeywords(final Set<String> keywords) {
        this.keywords = keywords;
    }

    Date getBirthDay() {
        return birthDay;
    }

    void setBirthDay(final Date birthDay) {
        this.birthDay = birthDay;
    }

    Integer getAge() {
        return age;
    }

    void setAge(final Integer age) {
        this.age = age;
    }

    /**
     * Ethnicity, sent under the ethnicity key as a lowercase code with underscores dropped, so
     * MIDDLE_EASTERN sends middleeastern and SOUTH_ASIAN sends southasian. WHITE shares the
     * default branch.
     */
    public static enum Ethnicity {
        WHITE, MIDDLE_EASTERN, BLACK, LATINO, SOUTH_ASIAN, ORIENTAL, OTHER;

        private static final String whiteCode = "white";
        private static final String middleEasternCode = "middleeastern";
        private static final String blackCode = "black";
        private static final String latinoCode = "latino";
        private static final String southAsianCode = "southasian";
        private static final String orientalCode = "oriental";
        private static final String otherCode = "other";

        private String getCode() {
            switch (this) {
                case MIDDLE_EASTERN:
                    return middleEasternCode;
                case BLACK:
                    return blackCode;
                case LATINO:
                    return latinoCode;
                case SOUTH_ASIAN:
                    return southAsianCode;
                case ORIENTAL:
                    return orientalCode;
                case OTHER:
                    return otherCode;
                case WHITE:
                default:
                    return whiteCode;
            }
        }
    }

    /**
     * Builder for AdRequest
     */
    public static class Builder {
        /**
         * These fields mirror the AdRequest attributes. Each stays null until its setter runs, and
         * getRequest copies them unchanged.
         */
        private String primaryCategory;
        private String secondaryCategory;
        private Set<String> keywords;
        private Date birthDay;
        private Integer age;
        private Gender gender;
        private Income income;
        private Education education;
        private Set<String> queryStrings;
        private Location gps;
        private String region;
        private String city;
        private String zip;
        private String areaCode;
        private Boolean javascriptEnabled;
        private MaritalStatus maritalStatus;
        private GenderInterest genderInterest;
        private Ethnicity ethnicity;

        public Builder setPrimaryCategory(final String primaryCategory) {
            this.primaryCategory = primaryCategory;
            return this;
        }

        public Builder setSecodaryCategory(final String secondaryCategory) {
            this.secondaryCategory = secondaryCategory;
            return this;
        }

        public Builder setKeywords(final Set<String> keywords) {
            this.keywords = keywords;
            return this;
        }

        /**
         * Creates a HashSet on first use, so repeated keywords collapse into one entry. After
         * setKeywords, the keyword is added to the caller's own set.
         */
        public Builder addKeyword(final String keyWord) {
            if (keywords == null) {
                keywords = new HashSet<String>();
            }
            keywords.add(keyWord);
            return this;
        }

        public Builder setBirthDay(final Date birthDay) {
            this.birthDay = birthDay;
            return this;
        }

        public Builder setGender(final Gender gender) {
            this.gender = gender;
            return this;
        }

        public Builder setIncome(final Income income) {
            this.income = income;
            return this;
        }

        public Builder setEducation(final Education education) {
            this.education = education;
            return this;
        }

        /**
         * Query strings are joined with commas and sent under the qs key, in the same way as
         * keywords.
         */
        @Deprecated
        public Builder setQueryStrings(final Set<String> queryStrings) {
            this.queryStrings = queryStrings;
            return this;
        }

        @Deprecated
        public Builder addQueryString(final String queryString) {
            if (queryStrings == null) {
                queryStrings = new HashSet<String>();
            }
            queryStrings.add(queryString);
            return this;
        }

        /**
         * Unlike AdRequest.setGps, this setter accepts null, so it can clear a location set
         * earlier on the builder.
         */
        public Builder setGps(final Location gps) {
            this.gps = gps;
            return this;
        }

        public Builder setRegion(final String region) {
            this.region = region;
            return this;
        }

        public Builder setCity(final String city) {
            this.city = city;
            return this;
        }

        public Builder setZip(final String zip) {
            this.zip = zip;
            return this;
        }

        public Builder setAreaCode(final String areaCode) {
            this.areaCode = areaCode;
            return this;
        }

        public Builder setJavascriptEnabled(final Boolean javascriptEnabled) {
            this.javascriptEnabled = javascriptEnabled;
            return this;
        }

        public Builder setMaritalStatus(final MaritalStatus maritalStatus) {
            this.maritalStatus = maritalStatus;
            return this;
        }

        public Builder setGenderInterest(final GenderInterest genderInterest) {
            this.genderInterest = genderInterest;
            return this;
        }

        public Builder setAge(final Integer age) {
            this.age = age;
            return this;
        }

        public Builder setEthnicity(final Ethnicity ethnicity) {
            this.ethnicity = ethnicity;
            return this;
        }

        /**
         * Makes a new AdRequest on each call, so one builder can produce several requests. The
         * keyword and query string sets are handed over by reference, not copied, so later
         * additions through the builder also change requests already built.
         */
        public AdRequest getRequest() {
            final AdRequest request = new AdRequest();
            request.age = age;
            request.areaCode = areaCode;
            request.birthDay = birthDay;
            request.city = city;
            request.education = education;
            request.ethnicity = ethnicity;
            request.gender = gender;
            request.genderInterest = genderInterest;
            request.gps = gps;
            request.income = income;
            request.javascriptEnabled = javascriptEnabled;
            request.keywords = keywords;
            request.maritalStatus = maritalStatus;
            request.categoryPrimary = primaryCategory;
            request.queryStrings = queryStrings;
            request.region = region;
            request.categorySecondary = secondaryCategory;
            request.zip = zip;

            return request;
        }
    }
}
