package services;

import android.app.Activity;
import android.content.Context;

import com.qualaro.robin.network.ApiCallback;
import com.qualaro.robin.network.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import app.core.model.AppConfig;
import app.data.model.Product;

/**
 * Bold Subscriptions on the product page: whether the product is a pre-order or sold on
 * subscription (GET /v4/bold/subscription), and the subscription plan a cart line then carries
 * in its custom attributes.
 *
 * The answer is {"pre_order", "subscription_enabled", "subscription_only", "group_id",
 * "intervals": [{"id", "name"}]}; a subscription-only product is bought on its first interval.
 */
public class BoldSubscriptionController {

    public static class Status {
        public boolean preOrder;
        public boolean subscriptionEnabled;
        public boolean subscriptionSelected;
    }

    /** Called on the main thread whenever the status was loaded again. */
    public Runnable onSubscriptionChanged;
    public Status status;

    private final Activity activity;
    private final Product product;
    private String groupId = "";
    private JSONObject interval;
    private boolean ready = false;

    public BoldSubscriptionController(Activity activity, Context context, Product product) {
        this.activity = activity;
        this.product = product;
        refresh();
    }

    /** Loads the product's subscription status again. */
    public void refresh() {
        String url = AppConfig.BASE_API_URL + "/v4/bold/subscription?appid=" + AppConfig.APP_ID
                + "&product_id=" + product.getProductID();
        ApiClient.get(url, new ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                Status loaded = new Status();
                loaded.preOrder = response.optBoolean("pre_order");
                loaded.subscriptionEnabled = response.optBoolean("subscription_enabled");
                JSONArray intervals = response.optJSONArray("intervals");
                interval = intervals == null ? null : intervals.optJSONObject(0);
                loaded.subscriptionSelected = loaded.subscriptionEnabled && interval != null
                        && response.optBoolean("subscription_only");
                groupId = response.optString("group_id");
                status = loaded;
                ready = true;
                if (onSubscriptionChanged != null && !activity.isFinishing()) onSubscriptionChanged.run();
            }

            @Override
            public void onError(String error) {
                ready = false;
            }
        });
    }

    /** True once the status is loaded. */
    public boolean isReady() {
        return ready;
    }

    public boolean isSubscribed(Product product) {
        return status != null && status.subscriptionSelected && this.product.getProductID().equals(product.getProductID());
    }

    /** The chosen plan as cart-line attributes; empty for a one-time purchase. */
    public JSONObject getSubscriptionData() {
        JSONObject data = new JSONObject();
        if (status == null || !status.subscriptionSelected || interval == null) return data;
        try {
            data.put("_bold_group_id", groupId);
            data.put("_bold_interval_id", interval.optString("id"));
            data.put("_bold_interval_name", interval.optString("name"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /** The product's custom attributes with the chosen plan's added. */
    public JSONObject buildSubscriptionAttributes(Product product) {
        JSONObject attributes = new JSONObject();
        try {
            JSONObject own = product.customAttributes == null ? new JSONObject() : product.customAttributes;
            for (Iterator<String> keys = own.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.startsWith("_bold_")) attributes.put(key, own.get(key));
            }
            JSONObject plan = getSubscriptionData();
            for (Iterator<String> keys = plan.keys(); keys.hasNext(); ) {
                String key = keys.next();
                attributes.put(key, plan.get(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return attributes;
    }
}
