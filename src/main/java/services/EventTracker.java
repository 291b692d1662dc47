package services;

import com.qualaro.robin.kotlin.MyApplicationKt;

/**
 * Named user actions ("social_share", "ask_a_question", ...) sent to Firebase Analytics.
 */
public class EventTracker {

    public static void trackEvent(String name) {
        try {
            MyApplicationKt.mFirebaseAnalytics.logEvent(name, null);
        } catch (Exception e) {
            // Analytics not started (or off): the action is not recorded
            e.printStackTrace();
        }
    }

    public static void track(String name) {
        trackEvent(name);
    }

    public static void logEvent(String name) {
        trackEvent(name);
    }
}
