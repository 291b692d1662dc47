// Stands in for the Shopify Mobile Buy SDK's com.shopify.graphql.support.AbstractResponse: a typed view over one JSON object of the answer.
package com.shopify.graphql.support;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractResponse {
    protected final JSONObject json;

    protected AbstractResponse(JSONObject json) {
        this.json = json;
    }

    protected String string(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    protected Boolean bool(String key) {
        return json.isNull(key) ? null : json.optBoolean(key);
    }

    /**
     * A missing key or JSON null gives null, but a value of another type is coerced by org.json
     * (optInt turns "abc" into 0), where the SDK's generated response classes throw a
     * SchemaViolationError.
     */
    protected Integer integer(String key) {
        return json.isNull(key) ? null : json.optInt(key);
    }

    protected ID id(String key) {
        return json.isNull(key) ? null : new ID(json.optString(key));
    }

    protected <T> T object(String key, Function<JSONObject, T> type) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? null : type.apply(value);
    }

    protected <T> List<T> list(String key, Function<JSONObject, T> type) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) return null;
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject value = array.optJSONObject(i);
            items.add(value == null ? null : type.apply(value));
        }
        return items;
    }

    protected List<String> strings(String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) return null;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.isNull(i) ? null : array.optString(i));
        }
        return items;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
