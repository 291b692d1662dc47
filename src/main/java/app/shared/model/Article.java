/*
 * Holds one blog article as read-only values, plus optional image data. The seven-argument
 * constructor leaves the image URL empty and its size at zero, which ArticleAdapter treats as no
 * image. The ten-argument constructor chains to it and then fills in the image.
 */
package app.shared.model;

/** A Shopify blog article, with its image when it has one. */
public class Article {

    private final String id;
    private final String title;
    private final String createdAt;
    private final String body_html;
    private final String blogId;
    private final String author;
    private final String handle;
    /**
     * An empty URL with zero width and height stands for an article without an image. These fields
     * stay so unless the ten-argument constructor sets them.
     */
    private String imageUrl = "";
    private int imageWidth = 0;
    private int imageHeight = 0;

    public Article(String id, String title, String createdAt, String bodyHtml, String blogId,
                   String author, String handle) {
        this.id = id;
        this.title = title;
        this.createdAt = createdAt;
        this.body_html = bodyHtml;
        this.blogId = blogId;
        this.author = author;
        this.handle = handle;
    }

    public Article(String id, String title, String createdAt, String bodyHtml, String blogId,
                   String author, String imageUrl, int imageWidth, int imageHeight, String handle) {
        // Delegates first so the seven shared fields are set in one place, then overwrites the
        // image defaults.
        this(id, title, createdAt, bodyHtml, blogId, author, handle);
        this.imageUrl = imageUrl;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public String getCreatedAt() { return createdAt; }
    public String getBody_html() { return body_html; }
    public String getBlogId() { return blogId; }
    public String getAuthor() { return author; }
    public String getHandle() { return handle; }
    public String getImageUrl() { return imageUrl; }
    public int getImageWidth() { return imageWidth; }
    public int getImageHeight() { return imageHeight; }
}
