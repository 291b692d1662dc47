package app.data.model;

/** A blog article suggested while typing a search; opened as an action of its type. */
public class ArticleItem {

    private final String name;
    private final String type;
    private final String article_handle;
    private final String blog_handle;

    public ArticleItem(String name, String type, String articleHandle, String blogHandle) {
        this.name = name;
        this.type = type;
        this.article_handle = articleHandle;
        this.blog_handle = blogHandle;
    }

    public String getName() { return name; }
    public String getType() { return type; }
    public String getArticle_handle() { return article_handle; }
    public String getBlog_handle() { return blog_handle; }
}
