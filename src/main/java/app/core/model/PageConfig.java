/*
 * Mutable holder for one page's settings. Each field starts with a default and has a plain getter
 * and setter, with no checks and no copying. The lists and JSON objects passed in or handed out
 * are therefore the caller's own instances, so a change made through either side shows in both.
 * Nothing here ties fields together: a page marked as a web page still keeps its widgets, toolbar
 * and bottom bar values.
 */
package app.core.model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import store.core.model.BottomBarItem;

/**
 * One page of the store's settings (home, drawer, or a page by handle): its widgets, toolbar,
 * bottom bar and floating button, or the web address it shows instead.
 */
public class PageConfig {

    /**
     * String fields start empty rather than null, so a page whose settings never set them can be
     * read without null checks, unless a setter later stores null.
     */
    private String pageTitle = "";
    private String bgColor = "";
    private List<Widget> widgetList = new ArrayList<>();
    /**
     * The toolbar is on by default; the drawer, bottom bar, web page, legacy webview and deep link
     * flags all start off.
     */
    private boolean toolbarEnabled = true;
    private JSONObject toolbarProperties = new JSONObject();
    private boolean drawerEnabled = false;
    private boolean showBottomBar = false;
    private List<BottomBarItem> bottomBarAttributeList = new ArrayList<>();
    /**
     * The only field with no initializer, so it stays null until setFabJSON is called.
     */
    private JSONObject fabJSON;
    private boolean webPage = false;
    private String webUrl = "";
    private boolean legacyWebview = false;
    private boolean deeplinkEnabled = false;

    public String getPageTitle() {
        return pageTitle;
    }

    public void setPageTitle(String pageTitle) {
        this.pageTitle = pageTitle;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public List<Widget> getWidgetList() {
        return widgetList;
    }

    /**
     * Keeps the given list itself; passing null makes getWidgetList return null afterwards.
     */
    public void setWidgetList(List<Widget> widgetList) {
        this.widgetList = widgetList;
    }

    public boolean isToolbarEnabled() {
        return toolbarEnabled;
    }

    public void setToolbarEnabled(boolean toolbarEnabled) {
        this.toolbarEnabled = toolbarEnabled;
    }

    public JSONObject getToolbarProperties() {
        return toolbarProperties;
    }

    public void setToolbarProperties(JSONObject toolbarProperties) {
        this.toolbarProperties = toolbarProperties;
    }

    public boolean isDrawerEnabled() {
        return drawerEnabled;
    }

    public void setDrawerEnabled(boolean drawerEnabled) {
        this.drawerEnabled = drawerEnabled;
    }

    public boolean isShowBottomBar() {
        return showBottomBar;
    }

    public void setShowBottomBar(boolean showBottomBar) {
        this.showBottomBar = showBottomBar;
    }

    public List<BottomBarItem> getBottomBarAttributeList() {
        return bottomBarAttributeList;
    }

    public void setBottomBarAttributeList(List<BottomBarItem> bottomBarAttributeList) {
        this.bottomBarAttributeList = bottomBarAttributeList;
    }

    /** The floating button's action ({name, type, value}), or null for none. */
    public JSONObject getFabJSON() {
        return fabJSON;
    }

    public void setFabJSON(JSONObject fabJSON) {
        this.fabJSON = fabJSON;
    }

    public boolean isWebPage() {
        return webPage;
    }

    public void setWebPage(boolean webPage) {
        this.webPage = webPage;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public boolean isLegacyWebview() {
        return legacyWebview;
    }

    public void setLegacyWebview(boolean legacyWebview) {
        this.legacyWebview = legacyWebview;
    }

    public boolean isDeeplinkEnabled() {
        return deeplinkEnabled;
    }

    public void setDeeplinkEnabled(boolean deeplinkEnabled) {
        this.deeplinkEnabled = deeplinkEnabled;
    }
}
