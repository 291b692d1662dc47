/*
 * Holds one review's author, title, text, rating and creation time; they are set once by the
 * constructor and have no setters.
 */
package store.core.model;

/** A customer review of a product. */
public class ProductReview {

    private String author = "";
    private String title = "";
    private String message = "";
    private float rating = 0f;
    private String createdAt = "";

    /**
     * Arguments are stored as given, so a null argument replaces the empty-string default.
     */
    public ProductReview(String author, String title, String message, float rating, String createdAt) {
        this.author = author;
        this.title = title;
        this.message = message;
        this.rating = rating;
        this.createdAt = createdAt;
    }

    public String getAuthor() { return author; }
    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public float getRating() { return rating; }
    public String getCreatedAt() { return createdAt; }
}
