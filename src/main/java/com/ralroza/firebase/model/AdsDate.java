package com.ralroza.firebase.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class supports showing ads and more apps by date publishing time.
 */
public class AdsDate {
    /**
     * Pattern used to parse the dates below.
     */
    private String dateFormatPattern;
    private String datePublicAds;
    private String datePublicAdsMenuItem;
    private String datePublicMoreApps;

    public AdsDate() {
    }

    public AdsDate(String dateFormatPattern, String datePublicAds, String datePublicAdsMenuItem,
                   String datePublicMoreApps) {
        this.dateFormatPattern = dateFormatPattern;
        this.datePublicAds = datePublicAds;
        this.datePublicAdsMenuItem = datePublicAdsMenuItem;
        this.datePublicMoreApps = datePublicMoreApps;
    }

    public String getDateFormatPattern() {
        return dateFormatPattern;
    }

    public void setDateFormatPattern(String dateFormatPattern) {
        this.dateFormatPattern = dateFormatPattern;
    }

    public String getDatePublicAds() {
        return datePublicAds;
    }

    public void setDatePublicAds(String datePublicAds) {
        this.datePublicAds = datePublicAds;
    }

    public String getDatePublicAdsMenuItem() {
        return datePublicAdsMenuItem;
    }

    public void setDatePublicAdsMenuItem(String datePublicAdsMenuItem) {
        this.datePublicAdsMenuItem = datePublicAdsMenuItem;
    }

    public String getDatePublicMoreApps() {
        return datePublicMoreApps;
    }

    public void setDatePublicMoreApps(String datePublicMoreApps) {
        this.datePublicMoreApps = datePublicMoreApps;
    }

    /**
     * Each flag checks its own date string against the current time, using the shared pattern.
     */
    public boolean isShowAdsByDate() {
        return isCurrentDateAfter(datePublicAds);
    }

    public boolean isShowAdsMenuItemByDate() {
        return isCurrentDateAfter(datePublicAdsMenuItem);
    }

    public boolean isShowMoreAppsByDate() {
        return isCurrentDateAfter(datePublicMoreApps);
    }

    /**
     * Checks whether the current date is after the given date.
     *
     * @param after the date should be before current date to show ads.
     * @return true if current date is after @param or the date can't be parsed, otherwise false.
     */
    public boolean isCurrentDateAfter(String after) {
        // The formatter is built from the current pattern on every call. A null or invalid pattern
        // throws here, outside the try, so the exception reaches the caller.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern);
        Date dateAfter;
        try {
            dateAfter = dateFormat.parse(after);
        } catch (Exception e) {
            // Any parse failure, including a null or malformed date, counts as already published,
            // so the feature is shown.
            return true;
        }

        // The comparison is strict, and the date is parsed in the default time zone. With a
        // pattern like "yyyy-MM-dd", the flag turns true from local midnight of that day.
        return dateAfter.before(new Date());
    }

    @Override
    public String toString() {
        return "AdsDate{" +
                "dateFormatPattern='" + dateFormatPattern + '\'' +
                ", datePublicAds='" + datePublicAds + '\'' +
                ", datePublicAdsMenuItem='" + datePublicAdsMenuItem + '\'' +
                ", datePublicMoreApps='" + datePublicMoreApps + '\'' +
                '}';
    }
}
