package com.ybs.countrypicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountryTest {
    @Test
    public void countriesAreFoundByIsoCodeWithTheirDialCodes() {
        Country india = Country.getCountryByISO("in");
        assertEquals("IN", india.getCode());
        assertEquals("India", india.getName());
        assertEquals("+91", india.getDialCode());
        assertEquals("+44", Country.getCountryByISO("GB").getDialCode());
        assertEquals("+1", Country.getCountryByISO("CA").getDialCode());
        assertSame(india, Country.getCountryByISO("IN"));
        assertNull(Country.getCountryByISO("XX"));
        // no flag drawables in this test's resources
        assertEquals(0, india.getFlag());
    }
}
