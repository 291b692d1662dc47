package app.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Shopify variant. Its title joins the chosen option values ("Red / M"); picking options on a
 * product selects the variant whose title matches.
 */
public class ProductVariant {

    public String variantId = "";
    public String variantTitle = "";
    public float sellingPrice = 0f;
    public float retailPrice = 0f;
    public int availableQuantity = 0;
    public boolean stockAvailable = true;
    public String sku = "";
    public String barcode = "";
    public String variantBasedMessage = "";
    public String imageId = "";
    public List<String> imagesArray = new ArrayList<>();

    public String getVariantTitle() { return variantTitle; }
    public int getAvailableQuantity() { return availableQuantity; }
    public boolean isStockAvailable() { return stockAvailable; }
    public Float getSellingPrice() { return sellingPrice; }
    public Float getRetailPrice() { return retailPrice; }
    public String getImageId() { return imageId; }
}
