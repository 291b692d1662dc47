package com.qualaro.robin.parser;

import com.qualaro.robin.network.ProductParser2;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.model.Country;

/** Countries for the phone number picker of the login form. */
public class ResponseParser {

    /** The country-code answer, read as ProductParser2 reads it for addresses. */
    public static List<Country> parseCountries(JSONObject json) {
        return ProductParser2.parseCountries(json);
    }

    /** When the store lists none: only the given country, or none without a code. */
    public static List<Country> setStaticCountries(String name, String code) {
        List<Country> countries = new ArrayList<>();
        if (code != null && !code.isEmpty()) {
            countries.add(new Country(name, code));
        }
        return countries;
    }
}
