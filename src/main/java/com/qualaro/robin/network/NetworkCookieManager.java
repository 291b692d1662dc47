/*
 * Bridges java.net cookie handling to the Android WebView cookie jar, so both sides read and write
 * the same cookies. put copies every Set-Cookie or Set-Cookie2 header value into the WebView jar
 * under the response URL. get reads the jar's cookie string for the request URL back as a single
 * Cookie header. The overridden put and get never touch the store handed to the superclass.
 */
package com.qualaro.robin.network;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in the WebView's cookie jar, so the pages the
 * app opens in a WebView and the requests it makes itself share one login session.
 */
public class NetworkCookieManager extends java.net.CookieManager {

    /**
     * Taken once, when the manager is built, and used by both put and get.
     */
    private final android.webkit.CookieManager webCookies = android.webkit.CookieManager.getInstance();

    public NetworkCookieManager(CookieStore store, CookiePolicy policy) {
        super(store, policy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) return;
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String name = header.getKey();
            if (name == null || header.getValue() == null) continue;
            // Header names are compared ignoring case, as HTTP header names are case-insensitive.
            if (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2")) {
                for (String cookie : header.getValue()) {
                    webCookies.setCookie(url, cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> cookies = new HashMap<>();
        String cookie = uri == null ? null : webCookies.getCookie(uri.toString());
        // With no cookies for the URL an empty map is returned, so no Cookie header is added.
        if (cookie != null && !cookie.isEmpty()) {
            cookies.put("Cookie", Collections.singletonList(cookie));
        }
        return cookies;
    }
}
