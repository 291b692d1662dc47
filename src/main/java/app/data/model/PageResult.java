package app.data.model;

/** A store page suggested while typing a search; opened as an action of its type. */
public class PageResult {

    private final String name;
    private final String type;
    private final String page_url;

    public PageResult(String name, String type, String pageUrl) {
        this.name = name;
        this.type = type;
        this.page_url = pageUrl;
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public String getPage_url() { return page_url; }
}
