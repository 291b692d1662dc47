package com.qualaro.utils;

import android.util.Log;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;

/**
 * The analytics calls that need no screen: who the user is, and what they looked at.
 */
public class AnalyticsUtils {

    /** Ties the analytics events that follow to the customer with this id. */
    public static void setUserId(String userId) {
        if (Analytics.appContext == null) return;
        try {
            FirebaseAnalytics.getInstance(Analytics.appContext).setUserId(userId);
            if (!AppConfig.FACEBOOK_SDK_APPID.isEmpty()) AppEventsLogger.setUserID(userId);
        } catch (Exception e) {
            Log.w("AnalyticsUtils", "user id not set: " + e);
        }
    }

    /** A collection page opened; properties hold its title, collection_id and handle. */
    public static void logCollectionViewed(JSONObject properties) {
        if (FeatureFlags.GrowlyticsEnabled) {
            try {
                new GrowlyticsTracker().trackCollectionViewed(properties);
            } catch (Exception e) {
                Log.w("AnalyticsUtils", "collection view not sent: " + e);
            }
        }
        Analytics.trackEvent("Collection Viewed", properties, Analytics.appContext);
    }
}
