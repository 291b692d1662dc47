/*
 * Read-only inbox entry: the constructor stores all six values once and there are no setters, so
 * an instance never changes after it is built.
 */
package model;

/** A push notification kept in the inbox; tapping it opens type/value like any action. */
public class Notification {

    private String title = "";
    private String message = "";
    private String imageUrl = "";
    private String type = "";
    private String value = "";
    private String receivedAt = "";

    /**
     * Arguments replace the "" field defaults as given, so a null argument leaves that getter
     * returning null.
     */
    public Notification(String title, String message, String imageUrl, String type, String value, String receivedAt) {
        this.title = title;
        this.message = message;
        this.imageUrl = imageUrl;
        this.type = type;
        this.value = value;
        this.receivedAt = receivedAt;
    }

    public String getTitle() { return title; }
    public String getMessage() { return message; }
    public String getImageUrl() { return imageUrl; }
    public String getType() { return type; }
    public String getValue() { return value; }
    public String getReceivedAt() { return receivedAt; }
}
