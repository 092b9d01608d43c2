package com.ralroza.firebase.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdsDateTest {

    @Test
    public void showsOnlyAfterThePublishingDate() {
        AdsDate date = new AdsDate("yyyy-MM-dd", "2000-01-01", "2999-01-01", "not a date");
        assertTrue(date.isShowAdsByDate());
        assertFalse(date.isShowAdsMenuItemByDate());
        // a date that cannot be parsed counts as published
        assertTrue(date.isShowMoreAppsByDate());
    }

    @Test(expected = NullPointerException.class)
    public void missingPatternReachesTheCaller() {
        new AdsDate(null, "2000-01-01", null, null).isShowAdsByDate();
    }
}
