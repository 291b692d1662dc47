package app.common.storage.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualaro.robin.kotlin.ui.passwordlock.activity.PasswordLockActivityKt;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.model.FeatureFlags;
import app.core.model.UserSession;
import shop.core.services.access.AccessResult;

/**
 * The store's locked routes (FeatureFlags.lockedRoutes) and the ones unlocked on this device.
 *
 * A route is {"id", "path", "type", "password", "tags", "message"}: its path is
 * FeatureFlags.lockedRouteEntireStore ("*") for the whole store, or a path that locks itself and
 * everything under it ("/products" locks every product page). Type "password" routes open once
 * their password was entered here; type "customer" routes need a signed-in customer, and when
 * they list tags, one of them.
 *
 * The unlocked list holds one entry per unlocked path: password + separator + path.
 */
public class ListPreferences {

    private static final String PREFS = "locked_routes";
    private static final String KEY_UNLOCKED = "unlocked_routes";

    public static ArrayList<String> loadList(Context context) {
        String json = prefs(context).getString(KEY_UNLOCKED, "");
        if (json.isEmpty()) return null;
        return new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {
        }.getType());
    }

    public static void saveList(Context context, ArrayList<String> list) {
        prefs(context).edit().putString(KEY_UNLOCKED, new Gson().toJson(list)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** What the first locked route covering this path allows. */
    public AccessResult checkAccess(Context context, String path) {
        JSONArray routes = FeatureFlags.lockedRoutes;
        if (routes == null) return AccessResult.open();
        List<String> unlocked = loadList(context);
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            if (route == null || !covers(route.optString("path"), path)) continue;
            String id = route.optString("id");
            String message = route.optString("message");
            if ("customer".equals(route.optString("type"))) {
                UserSession user = UserSession.getCurrentUser();
                if (user == null) return new AccessResult(false, false, false, false, id, "", message);
                JSONArray tags = route.optJSONArray("tags");
                if (tags == null || tags.length() == 0) continue;
                return new AccessResult(false, false, true, hasAnyTag(user, tags), id, "", message);
            }
            String password = route.optString("password");
            String separator = FeatureFlags.lockedRouteSeparator;
            boolean open = unlocked != null && (unlocked.contains(password + separator + path)
                    || unlocked.contains(password + separator + route.optString("path")));
            if (!open) return new AccessResult(false, true, false, false, id, password, message);
        }
        return AccessResult.open();
    }

    public AccessResult getLockStatus(Context context, String path) {
        return checkAccess(context, path);
    }

    /** Sends a visitor who reached a locked route to the lock screen of that route. */
    public void logRouteAccess(Context context, String source, String url, String path, String screenName,
                               String routeId, String productId) {
        JSONArray routes = FeatureFlags.lockedRoutes;
        if (routes == null) return;
        for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            if (route != null && route.optString("id").equals(routeId)) {
                openLockScreen(context, source, url, path, screenName, route.optString("password"), productId);
                return;
            }
        }
    }

    /**
     * Opens the lock screen, which unlocks path when the entered password equals keyValues and
     * then goes on to the url, the product or (for the whole store) the splash again.
     */
    public void openLockScreen(Context context, String source, String uri, String path, String title,
                               String keyValues, String productId) {
        Intent intent = new Intent(context, PasswordLockActivityKt.class);
        intent.putExtra("source", source);
        intent.putExtra("uri", uri);
        intent.putExtra("path", path);
        intent.putExtra("title", title);
        intent.putExtra("key_values", keyValues);
        intent.putExtra("productID", productId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static boolean covers(String routePath, String path) {
        if (routePath.isEmpty()) return false;
        if (routePath.equals(FeatureFlags.lockedRouteEntireStore) || routePath.equals(path)) return true;
        String prefix = routePath.endsWith("/") ? routePath : routePath + "/";
        return path.startsWith(prefix);
    }

    private static boolean hasAnyTag(UserSession user, JSONArray tags) {
        if (user.tags == null) return false;
        for (int i = 0; i < tags.length(); i++) {
            if (user.tags.contains(tags.optString(i))) return true;
        }
        return false;
    }
}
