package app.core.feature;

import app.core.model.UserSession;

/**
 * Starts the app's session: the customer signed in on the last run is signed in again.
 */
public class SessionManager {

    public static void initialize() {
        if (UserSession.getCurrentUser() == null) {
            UserSession.restore();
        }
    }
}
