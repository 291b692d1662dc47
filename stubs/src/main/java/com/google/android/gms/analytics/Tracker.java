// Stand-in for play-services-analytics: Tracker, for one property; it sends nothing
package com.google.android.gms.analytics;

public class Tracker {
    private final String trackingId;
    private boolean autoActivityTracking;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }
}
