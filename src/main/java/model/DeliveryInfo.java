package model;

/** One delivery line for a pincode or a delivery promise: a message and whether it applies. */
public class DeliveryInfo {

    private boolean available;
    private String message = "";

    public boolean isAvailable() { return available; }
    public void setAvailable(boolean available) { this.available = available; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
