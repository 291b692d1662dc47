// Stand-in for the Intercom SDK (version 14 needs OkHttp 4, the app keeps OkHttp 3): Intercom, its client and launcher state
package io.intercom.android.sdk;

import android.app.Application;

public class Intercom {
    public enum Visibility { GONE, VISIBLE }

    private static Intercom client;

    private Visibility launcherVisibility = Visibility.GONE;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (client == null) client = new Intercom();
    }

    /** The client made by initialize; as in the SDK, asking before that is an error. */
    public static synchronized Intercom client() {
        if (client == null) throw new IllegalStateException("Please call Intercom.initialize() before requesting the client.");
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }

    /** Forgets the signed-in user; the launcher goes with them. */
    public void logout() {
        launcherVisibility = Visibility.GONE;
    }
}
