package app.core.feature;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.qualaro.robin.storage.Prefs;

import org.json.JSONObject;

import app.core.model.FeatureFlags;

/**
 * The age check some stores put before the app: the visitor confirms being of age or leaves. A
 * confirmation is remembered, so the check shows once per install. Its texts come from the
 * add-on config's "age_popup" ({title, message, confirm, reject}).
 */
public class AgePopup {

    private static final String KEY_CONFIRMED = "age_popup_confirmed";

    public interface AgeVerificationListener {
        void onConfirmed();

        void onRejected();
    }

    private final Activity activity;
    private AgeVerificationListener listener;

    private AgePopup(Activity activity) {
        this.activity = activity;
    }

    /** A popup over the given activity (the context is the same screen's). */
    public static AgePopup getInstance(Context context, Activity activity) {
        return new AgePopup(activity);
    }

    /** True until the visitor has confirmed their age on this device. */
    public static boolean shouldShow() {
        return !Prefs.getBoolean(KEY_CONFIRMED);
    }

    public void setListener(AgeVerificationListener listener) {
        this.listener = listener;
    }

    public void show() {
        JSONObject texts = FeatureFlags.addonConfigJson == null ? null : FeatureFlags.addonConfigJson.optJSONObject("age_popup");
        if (texts == null) texts = new JSONObject();
        new AlertDialog.Builder(activity)
                .setTitle(texts.optString("title", "Age verification"))
                .setMessage(texts.optString("message", "Please confirm that you are of legal age to enter this store."))
                .setCancelable(false)
                .setPositiveButton(texts.optString("confirm", "I am of age"), (dialog, which) -> {
                    Prefs.putBoolean(KEY_CONFIRMED, true);
                    if (listener != null) listener.onConfirmed();
                })
                .setNegativeButton(texts.optString("reject", "Leave"), (dialog, which) -> {
                    if (listener != null) listener.onRejected();
                })
                .show();
    }
}
