package model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A block configured for a page (e.g. the product page banner): title, items and settings. */
public class AddOn {

    private int addOnId;
    private int sort;
    private boolean show = true;
    private JSONObject title = new JSONObject();
    private JSONArray dataJSONArray = new JSONArray();
    private JSONObject addOnConfig = new JSONObject();

    public int getAddOnId() { return addOnId; }
    public void setAddOnId(int addOnId) { this.addOnId = addOnId; }
    public int getSort() { return sort; }
    public void setSort(int sort) { this.sort = sort; }
    public boolean isShow() { return show; }
    public void setShow(boolean show) { this.show = show; }
    /** {"name": ..., "translate_key": ...} */
    public JSONObject getTitle() { return title; }
    public void setTitle(JSONObject title) { this.title = title; }
    /** A title is shown when it has a non-empty name. */
    public boolean isShowTitle() { return title != null && title.optString("name").length() > 0; }
    public JSONArray getDataJSONArray() { return dataJSONArray; }
    public void setDataJSONArray(JSONArray dataJSONArray) { this.dataJSONArray = dataJSONArray; }
    public JSONObject getAddOnConfig() { return addOnConfig; }
    public void setAddOnConfig(JSONObject addOnConfig) { this.addOnConfig = addOnConfig; }
}
