package store.core.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of the customer's reward history: points earned or spent, and for redeemed rewards
 * the discount code and its id.
 */
public class CreditHistoryEntry {

    private String description = "";
    private String points = "";
    private String createdAt = "";
    private String code = "";
    private String discountCodeID = "";

    /** The "history" array of a rewards answer, newest first as served; missing array: empty. */
    public static List<CreditHistoryEntry> parseHistoryList(JSONObject response) {
        List<CreditHistoryEntry> list = new ArrayList<>();
        JSONArray history = response.optJSONArray("history");
        if (history == null) return list;
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item == null) continue;
            CreditHistoryEntry entry = new CreditHistoryEntry();
            entry.description = item.optString("description", "");
            entry.points = item.optString("points", "");
            entry.createdAt = item.optString("created_at", "");
            entry.code = item.optString("code", "");
            entry.discountCodeID = item.optString("discount_id", "");
            list.add(entry);
        }
        return list;
    }

    public String getDescription() { return description; }
    public String getPoints() { return points; }
    public String getCreatedAt() { return createdAt; }
    /** Discount code of a redeemed reward, "" otherwise. */
    public String getCode() { return code; }
    public String getDiscountCodeID() { return discountCodeID; }
}
