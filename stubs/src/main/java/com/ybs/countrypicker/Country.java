// Stand-in for ybs countrypicker: Country, the countries of the JDK's locales with libphonenumber's dial codes
package com.ybs.countrypicker;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Country {
    private static List<Country> allCountries;
    private static Map<String, Country> byCode;

    private final String code;
    private final String name;
    private final String dialCode;
    private int flag = -1;

    private Country(String code, String name, String dialCode) {
        this.code = code;
        this.name = name;
        this.dialCode = dialCode;
    }

    /** The country of an ISO 3166 code such as "IN" or "us"; null when it is unknown or has no dial code. */
    public static Country getCountryByISO(String countryIsoCode) {
        if (countryIsoCode == null) return null;
        load();
        return byCode.get(countryIsoCode.trim().toUpperCase(Locale.ROOT));
    }

    /** Every country that has a dial code, by English name. */
    static List<Country> getAllCountries() {
        load();
        return allCountries;
    }

    private static synchronized void load() {
        if (allCountries != null) return;
        PhoneNumberUtil phoneNumbers = PhoneNumberUtil.getInstance();
        List<Country> countries = new ArrayList<>();
        Map<String, Country> codes = new HashMap<>();
        for (String iso : Locale.getISOCountries()) {
            int dial = phoneNumbers.getCountryCodeForRegion(iso);
            if (dial == 0) continue;
            Country country = new Country(iso, new Locale("", iso).getDisplayCountry(Locale.ENGLISH), "+" + dial);
            countries.add(country);
            codes.put(iso, country);
        }
        Collections.sort(countries, (a, b) -> a.name.compareToIgnoreCase(b.name));
        byCode = codes;
        allCountries = Collections.unmodifiableList(countries);
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /** "+" and the calling code, e.g. "+91". */
    public String getDialCode() {
        return dialCode;
    }

    /** The app's drawable "flag_" + lower-case code (as the library's flags are named), 0 when there is none. */
    public int getFlag() {
        if (flag == -1) {
            Context context = currentApplication();
            flag = context == null ? 0 : context.getResources().getIdentifier(
                    "flag_" + code.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
        }
        return flag;
    }

    // Country has no context of its own: the running application's, as the platform keeps it
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
