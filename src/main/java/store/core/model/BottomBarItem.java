package store.core.model;

/**
 * One tab of the bottom bar: the page it opens (page_handle, see AppConfig.BOTTOM_BAR_*), its title
 * and icon, and for a blog tab how the blog shows (blog_type "webview" opens blog_url).
 */
public class BottomBarItem {

    public String page_handle = "";
    public String title = "";
    public String translate_key = "";
    public String icon = "";
    public String blog_handle = "";
    public String blog_type = "";
    public String blog_url = "";

    public String getPage_handle() {
        return page_handle;
    }

    public String getTitle() {
        return title;
    }

    public String getTranslate_key() {
        return translate_key;
    }

    public String getIcon() {
        return icon;
    }

    public String getBlog_handle() {
        return blog_handle;
    }
}
