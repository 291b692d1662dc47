package app.core.model;

import org.json.JSONArray;
import org.json.JSONObject;

import model.StoreConfig;

/**
 * One widget of a page: its type (1 slider, 2 product grid, 6 category grid, 7 banners, 19 videos,
 * 21 single banner...), title, data and optional time window.
 */
public class Widget extends StoreConfig {

    private Integer addOnType = 0;
    private String addonName = "";
    private JSONObject title = new JSONObject();
    private boolean showTitle = false;
    private JSONArray dataJSONArray = new JSONArray();
    private String sort = "";
    private String widgetStarttime = "";
    private String widgetEndtime = "";
    private boolean show = true;
    private boolean showAnim = false;

    public Integer getAddOnType() {
        return addOnType;
    }

    public void setAddOnType(Integer addOnType) {
        this.addOnType = addOnType;
    }

    public String getAddonName() {
        return addonName;
    }

    public void setAddonName(String addonName) {
        this.addonName = addonName;
    }

    /** {"name": ..., "translate_key": ...} */
    public JSONObject getTitle() {
        return title;
    }

    public void setTitle(JSONObject title) {
        this.title = title;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public JSONArray getDataJSONArray() {
        return dataJSONArray;
    }

    public void setDataJSONArray(JSONArray dataJSONArray) {
        this.dataJSONArray = dataJSONArray;
    }

    /** Sort key of a product row, passed on to its "view all" listing. */
    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getWidgetStarttime() {
        return widgetStarttime;
    }

    public void setWidgetStarttime(String widgetStarttime) {
        this.widgetStarttime = widgetStarttime;
    }

    public String getWidgetEndtime() {
        return widgetEndtime;
    }

    public void setWidgetEndtime(String widgetEndtime) {
        this.widgetEndtime = widgetEndtime;
    }

    /** False while a schedule hides the widget. */
    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    /** True when a schedule just changed the widget's visibility, so it enters animated. */
    public boolean isShowAnim() {
        return showAnim;
    }

    public void setShowAnim(boolean showAnim) {
        this.showAnim = showAnim;
    }
}
