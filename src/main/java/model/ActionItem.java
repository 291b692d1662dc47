/*
 * Holds one tappable action as plain fields. The fields are filled either by the JSON constructor
 * or, after the empty constructor, one by one through the setters. Every field except widget
 * starts at a non-null default (empty strings, an empty JSONArray and JSONObject, aspect ratio
 * 1.0, video count 0), so getters return those defaults rather than null unless a setter stores
 * null. The JSON constructor reads only the link, image, blog, sort, rule, path, translation,
 * aspect ratio and overlay keys; the video, live, config, widget, app id and display name values
 * come in only through setters.
 */
package model;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.model.Widget;

/**
 * Something the user can tap that leads somewhere: a banner, a menu entry, a toolbar button, a
 * notification, a video tile. type says what value means ("product" id, "collection" handle,
 * "url", "blog"...), and NavigationUtils opens it.
 */
public class ActionItem {

    private String name = "";
    private String type = "";
    private String value = "";
    private String imageUrl = "";
    private String videoUrl = "";
    private String thumbnailImage = "";
    /**
     * Stays 1.0 unless the source gives a ratio; it is kept when the JSON has no aspectRatio key.
     */
    private double aspectRatio = 1.0;
    /**
     * Overlay strings from the "overlay_strings" key; stays an empty array when that key is
     * missing or is not an array.
     */
    private JSONArray overlayString = new JSONArray();
    private String blog_handle = "";
    private String sortparam = "";
    private String rule_type = "";
    private String path = "";
    private String appid = "";
    private String display_name = "";
    private String translateKey = "";
    private JSONObject config = new JSONObject();
    /**
     * The only field with no default: null until setWidget is called.
     */
    private Widget widget;
    private String startTime = "";
    private String endTime = "";
    private String liveVideoName = "";
    private String viewerCount = "";
    private String replayWidgetType = "";
    private int videoCount = 0;

    /**
     * Leaves every field at its default; callers fill the item through the setters.
     */
    public ActionItem() {
    }

    /** An action as the store's settings write it: {name, type, value, imageUrl, ...}. */
    public ActionItem(JSONObject json) {
        name = json.optString("name", "");
        type = json.optString("type", "");
        value = json.optString("value", "");
        // Reads "imageUrl" first, then falls back to "image_url", then to "": a JSON with only
        // {"image_url": "a.png"} gives "a.png", and when both keys are present the camelCase one
        // wins.
        imageUrl = json.optString("imageUrl", json.optString("image_url", ""));
        blog_handle = json.optString("blog_handle", "");
        sortparam = json.optString("sortparam", "");
        rule_type = json.optString("rule_type", "");
        path = json.optString("path", "");
        translateKey = json.optString("translate_key", "");
        // Without the key the field keeps its 1.0 default; a value that is not a number also gives
        // 1.0 through optDouble's fallback.
        if (json.has("aspectRatio")) aspectRatio = json.optDouble("aspectRatio", 1.0);
        // optJSONArray gives null for a missing or non-array value, and the field is only replaced
        // when an array is found.
        JSONArray overlays = json.optJSONArray("overlay_strings");
        if (overlays != null) overlayString = overlays;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getVideoUrl() { return videoUrl; }
    public void setVideoUrl(String videoUrl) { this.videoUrl = videoUrl; }
    public String getThumbnailImage() { return thumbnailImage; }
    public void setThumbnailImage(String thumbnailImage) { this.thumbnailImage = thumbnailImage; }
    public double getAspectRatio() { return aspectRatio; }
    public void setAspectRatio(double aspectRatio) { this.aspectRatio = aspectRatio; }
    /**
     * Returns the held array itself, so changes a caller makes to it change this item too.
     */
    public JSONArray getOverlayString() { return overlayString; }
    public void setOverlayString(JSONArray overlayString) { this.overlayString = overlayString; }
    public String getBlog_handle() { return blog_handle; }
    public void setBlog_handle(String blogHandle) { this.blog_handle = blogHandle; }
    public String getSortparam() { return sortparam; }
    public void setSortparam(String sortparam) { this.sortparam = sortparam; }
    public String getRule_type() { return rule_type; }
    public void setRule_type(String ruleType) { this.rule_type = ruleType; }
    /** Store URL path a deep-link mapping answers to. */
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    /** Multiple geos: the app id of another region's store and its display name. */
    public String getAppid() { return appid; }
    public void setAppid(String appid) { this.appid = appid; }
    public String getDisplay_name() { return display_name; }
    public void setDisplay_name(String displayName) { this.display_name = displayName; }
    public String getTranslateKey() { return translateKey; }
    public void setTranslateKey(String translateKey) { this.translateKey = translateKey; }
    public JSONObject getConfig() { return config; }
    public void setConfig(JSONObject config) { this.config = config; }
    public Widget getWidget() { return widget; }
    public void setWidget(Widget widget) { this.widget = widget; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getEndTime() { return endTime; }
    public void setEndTime(String endTime) { this.endTime = endTime; }
    public String getLiveVideoName() { return liveVideoName; }
    public void setLiveVideoName(String liveVideoName) { this.liveVideoName = liveVideoName; }
    public String getViewerCount() { return viewerCount; }
    public void setViewerCount(String viewerCount) { this.viewerCount = viewerCount; }
    public String getReplayWidgetType() { return replayWidgetType; }
    public void setReplayWidgetType(String replayWidgetType) { this.replayWidgetType = replayWidgetType; }
    public int getVideoCount() { return videoCount; }
    public void setVideoCount(int videoCount) { this.videoCount = videoCount; }
}
