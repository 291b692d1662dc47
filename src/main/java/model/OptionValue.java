package model;

import java.util.ArrayList;
import java.util.List;

import app.data.model.Product;

/**
 * One value of a product option ("Red", "M", a custom add-on). Custom values may carry a price
 * (added or taken off by pricePrefix), a stock count, images, and the hidden product that is put
 * in the cart with them.
 */
public class OptionValue {

    private String name = "";
    private String optionValueId = "";
    private String productOptionValueId = "";
    private String variant_id = "";
    private String pricePrefix = "+";
    private String quantity = "0";
    private Float sellingPrice = 0f;
    private boolean stockAvailable = true;
    private List<String> imagesArray = new ArrayList<>();
    private Product hiddenProduct;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getOptionValueId() { return optionValueId; }
    public void setOptionValueId(String optionValueId) { this.optionValueId = optionValueId; }

    public String getProductOptionValueId() { return productOptionValueId; }
    public void setProductOptionValueId(String id) { this.productOptionValueId = id; }

    public String getVariant_id() { return variant_id; }
    public void setVariant_id(String variantId) { this.variant_id = variantId; }

    /** "+" or "-": whether sellingPrice is added to or taken off the product price. */
    public String getPricePrefix() { return pricePrefix; }
    public void setPricePrefix(String pricePrefix) { this.pricePrefix = pricePrefix; }

    /** Units in stock (or units per product for customizer values), as the store sends it. */
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }

    public Float getSellingPrice() { return sellingPrice; }
    public void setSellingPrice(Float sellingPrice) { this.sellingPrice = sellingPrice; }

    public boolean isStockAvailable() { return stockAvailable; }
    public void setIsStockAvailable(boolean stockAvailable) { this.stockAvailable = stockAvailable; }
    public boolean isOutOfStock() { return !stockAvailable; }

    public List<String> getImagesArray() { return imagesArray; }
    public void setImagesArray(List<String> imagesArray) { this.imagesArray = imagesArray; }

    public Product getHiddenProduct() { return hiddenProduct; }
    public void setHiddenProduct(Product hiddenProduct) { this.hiddenProduct = hiddenProduct; }
}
