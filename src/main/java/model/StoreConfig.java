package model;

import org.json.JSONObject;

/**
 * A configured element of a page, styled by its add-on config (title, font, padding, image size,
 * overlay template...).
 */
public class StoreConfig {

    private JSONObject addOnConfig = new JSONObject();

    public JSONObject getAddOnConfig() {
        return addOnConfig;
    }

    public void setAddOnConfig(JSONObject addOnConfig) {
        this.addOnConfig = addOnConfig;
    }
}
