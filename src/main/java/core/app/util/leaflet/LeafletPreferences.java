package core.app.util.leaflet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import app.core.model.AppConfig;

/**
 * This device's registration with Leaflet price testing: what it registers with (store, device
 * type, id and name) and what it gets back (its Leaflet device id and session token).
 */
public class LeafletPreferences {

    private static final String PREFS = "leaflet";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The id Leaflet gave this device, "" before it registered. */
    public static String getLeafletDeviceId(Context context) {
        return prefs(context).getString("leaflet_device_id", "");
    }

    public static void setLeafletDeviceId(Context context, String deviceId) {
        if (context != null) prefs(context).edit().putString("leaflet_device_id", deviceId).apply();
    }

    public static String getLeafletSessionToken(Context context) {
        return prefs(context).getString("leaflet_session_token", "");
    }

    public static void setLeafletSessionToken(Context context, String sessionToken) {
        if (context != null) prefs(context).edit().putString("leaflet_session_token", sessionToken).apply();
    }

    /** The store the device tests prices for. */
    public static String getCompanyId(Context context) {
        return AppConfig.APP_ID;
    }

    public static String getDeviceType(Context context) {
        return "android";
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getDeviceName(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
