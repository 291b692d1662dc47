package shop.core.services;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.qualaro.robin.storage.Prefs;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.model.FeatureFlags;

/**
 * Lets the shopper pick the currency prices show in, from the store's "multi_currency" add-on
 * config ({"currencies": [{"code": "EUR", "name": "Euro", "format": "€{{amount}}"}]}). The choice
 * is kept as the country list keeps it, and the screen is rebuilt in the new currency.
 */
public class MultiCurrencyHelper {

    public static void showCurrencyPicker(Context context, Activity activity) {
        JSONObject config = FeatureFlags.addonConfigJson == null ? null : FeatureFlags.addonConfigJson.optJSONObject("multi_currency");
        final JSONArray currencies = config == null ? null : config.optJSONArray("currencies");
        if (currencies == null || currencies.length() == 0 || activity == null) return;
        String[] names = new String[currencies.length()];
        int checked = -1;
        for (int i = 0; i < currencies.length(); i++) {
            JSONObject currency = currencies.optJSONObject(i);
            String code = currency == null ? "" : currency.optString("code");
            names[i] = currency == null ? "" : currency.optString("name", code);
            if (code.equalsIgnoreCase(FeatureFlags.isoCurrencyCode)) checked = i;
        }
        new AlertDialog.Builder(activity)
                .setSingleChoiceItems(names, checked, (dialog, which) -> {
                    JSONObject currency = currencies.optJSONObject(which);
                    if (currency != null) {
                        FeatureFlags.isoCurrencyCode = currency.optString("code");
                        Prefs.putString("selected_currency_format", currency.optString("format"));
                        Prefs.putString("selected_currency_code", currency.optString("code"));
                    }
                    dialog.dismiss();
                    activity.recreate();
                })
                .show();
    }
}
