package app.store.model;

/** A shipping rate Shopify offers for a checkout; handle identifies it when chosen. */
public class ShippingRate {

    public String handle = "";
    public String title = "";
    public float price = 0f;

    public ShippingRate(String handle, String title, float price) {
        this.handle = handle;
        this.title = title;
        this.price = price;
    }
}
