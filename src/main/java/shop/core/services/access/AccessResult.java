package shop.core.services.access;

/**
 * What a locked route allows for the current visitor (see ListPreferences.checkAccess):
 * allowed; tracked (a password route not yet unlocked here: the lock screen asks for its key);
 * restricted (a route for tagged customers: open with an override, else the denied text);
 * or none of these (a customers-only route while signed out: login first).
 */
public class AccessResult {

    private final boolean allowed;
    private final boolean tracked;
    private final boolean restricted;
    private final boolean override;
    private final String routeId;
    private final String keyValues;
    private final String deniedText;

    public AccessResult(boolean allowed, boolean tracked, boolean restricted, boolean override,
                 String routeId, String keyValues, String deniedText) {
        this.allowed = allowed;
        this.tracked = tracked;
        this.restricted = restricted;
        this.override = override;
        this.routeId = routeId;
        this.keyValues = keyValues;
        this.deniedText = deniedText;
    }

    public static AccessResult open() {
        return new AccessResult(true, false, false, false, "", "", "");
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isTracked() {
        return tracked;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean hasOverride() {
        return override;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getDeniedText() {
        return deniedText;
    }

    /** A password route that is still locked. */
    public boolean isLocked() {
        return tracked;
    }

    /** The key the lock screen checks the entered password against. */
    public String getLockMessage() {
        return keyValues;
    }
}
