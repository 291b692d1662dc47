/*
 * Catalogue product and cart line in one mutable object, mostly public fields with getters and
 * setters, plus the logic that works on them. Quantity changes go through incrementQuantity and
 * decrementQuantity, which respect a tracked stock limit and a floor of zero. Several checks
 * decide whether the option choices are complete or in stock, and each platform uses its own rule
 * for which options must be chosen. Hidden products tied to option values are kept as a JSON array
 * under HIDDEN_PRODUCTS_KEY in customAttributes. setCustomAttributesForHiddenProducts writes that
 * array, fetchPriceForLinkedHiddenProducts sums its prices, and updateHiddenProductInDB uses its
 * variant ids to find the matching hidden cart lines, steps them in line with this one and stores
 * them through CartHelper.
 */
package app.data.model;

import com.qualaro.robin.kotlin.data.model.response.productdescription.ProductDescriptionListResponse;
import com.qualaro.robin.storage.CartHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.model.ProductDiscount;
import app.core.model.ProductVariant;
import data.store.model.ProductOption;
import model.OptionValue;
import store.core.model.ProductReview;

/**
 * A catalogue product. The same object is a cart line: quantity, optionString (the chosen
 * variant id) and optionTitle (the chosen variant title, e.g. "Red / M") describe what is in the
 * cart, and customAttributes carries the line's custom attributes.
 */
public class Product {

    /** Key under which the hidden products linked to a line are kept in its custom attributes. */
    public static final String HIDDEN_PRODUCTS_KEY = "vjr_hidden_products";

    /**
     * Passed to updateHiddenProductInDB to choose between incrementQuantity and decrementQuantity
     * on the linked hidden lines.
     */
    public enum UpdateType {PLUS, MINUS}

    /** One gallery entry: an image, or a video when video_src is set. */
    public static class Media {
        public String imageId = "";
        public String url = "";
        /**
         * Has no initializer, so it is null for a plain image entry.
         */
        public String video_src;

        public Media(String url) {
            this.url = url;
        }
    }

    /** A widget block served with a product (e.g. cross-sell), shown by the widget adapter. */
    public static class ProductMedia {
        public String type = "";
        public String title = "";
        public JSONObject config = new JSONObject();
        public List<Product> products = new ArrayList<>();
    }

    /** Badge image drawn over the product image in grids. position: 1 top-left, 2 top-right, 3 centre. */
    public static class OverlayImage {
        public String url = "";
        /**
         * Defaults: 30 for scalePrecentage, not square, position 1.
         */
        public int scalePrecentage = 30;
        public boolean square = false;
        public int position = 1;
    }

    public String productID = "";
    public String name = "";
    public String vendor = "";
    public String productType = "";
    public String model = "";
    public String sku = "";
    public String barcode = "";
    public String handle = "";
    public String description = "";
    public String subTitle = "";
    public String imageUrl = "";
    public String productURL;
    public List<String> tags = new ArrayList<>();

    /**
     * Boxed, so either price can be null; the hidden-product entry code stores 0 in place of a
     * null sellingPrice.
     */
    public Float sellingPrice = 0f;
    public Float retailPrice = 0f;
    /** Price before any quantity tier or option surcharge was applied. */
    public float originalSellingPrice = 0f;
    public float weight = 0f;

    /**
     * Boxed, so it can be null; incrementQuantity and decrementQuantity read null as 0.
     */
    public Integer quantity = 0;
    /**
     * 0 means stock is not tracked: incrementQuantity then imposes no upper limit.
     */
    public int availableQuantity = 0;
    public boolean isStockAvailable = true;
    public boolean hasOptions = false;

    /**
     * updateHiddenProductInDB compares this with each link's variant_id to find hidden cart lines,
     * and the hidden-product entries take their variant_id from it.
     */
    public String optionString = "";
    public String optionTitle = "";
    public String prevOptionTitle = "";
    public String optionName = "";
    public String optionValueWooCommerce = "";
    public String variantBasedMessage = "";
    public String extra_values = "";
    /**
     * Public, so it can be set to null; setCustomAttributesForHiddenProducts then creates a new
     * object, and the read paths treat null as having no links.
     */
    public JSONObject customAttributes = new JSONObject();

    public List<Media> extraImages = new ArrayList<>();
    public List<ProductOption> options = new ArrayList<>();
    public List<ProductVariant> variants = new ArrayList<>();
    public List<ProductDiscount> discountArrayList = new ArrayList<>();
    public List<HashMap<String, String>> attributes = new ArrayList<>();
    public OverlayImage overlayImage = new OverlayImage();
    public ProductDescriptionListResponse productDescriptionListResponse;

    public Float averageRating = 0f;
    public Integer reviewCount = 0;
    public Integer ratingCount = 0;
    public List<ProductReview> reviews = new ArrayList<>();

    public String rewardPoints;
    public String priceInRewardPoint;
    public String dispatchTime = "";
    public String shippingTime = "";
    public String sizechartImage = "";

    /** Zapiet: 0 shipping, 1 delivery, 2 pickup; the conditional flags say which the product allows. */
    public int currentDeliveryOption = 0;
    public boolean zapietConditionalDelivery = true;
    public boolean zapietConditionalPickup = true;
    public boolean zapietConditionalShipping = true;

    /** Minmaxify limits; null when the store sets none. */
    public Boolean combine;
    public Integer multiple;
    public Integer min_inventory_quantity;
    public Integer max_inventory_quantity;

    /** True for a product that only rides along with another line (customizer options). */
    public boolean hiddenProduct = false;
    public boolean isFavorite = false;
    public boolean isSelected = false;
    public boolean imageLoaded = false;

    public String getProductID() { return productID; }
    public String getName() { return name; }
    public String getVendor() { return vendor; }
    public String getModel() { return model; }
    public String getSku() { return sku; }
    public String getSubTitle() { return subTitle; }
    public String getProductURL() { return productURL; }
    public String getProductType() { return productType; }
    public void setProductType(String productType) { this.productType = productType; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public boolean getImageLoaded() { return imageLoaded; }

    public Float getSellingPrice() { return sellingPrice; }
    public void setSellingPrice(Float sellingPrice) { this.sellingPrice = sellingPrice; }
    public Float getRetailPrice() { return retailPrice; }
    public void setRetailPrice(Float retailPrice) { this.retailPrice = retailPrice; }
    public float getOriginalSellingPrice() { return originalSellingPrice; }

    public Integer getQuantity() { return quantity; }
    public void setQuantity(Integer quantity) { this.quantity = quantity; }
    public Integer getAvailableQuantity() { return availableQuantity; }
    public void setAvailableQuantity(int availableQuantity) { this.availableQuantity = availableQuantity; }

    /** Option values (KartRocket) carry their stock as text. */
    public void setAvailableQuantity(String availableQuantity) {
        try {
            // Surrounding spaces are trimmed first, so " 5 " gives 5; null or non-numeric text
            // throws, and the catch turns that into 0.
            this.availableQuantity = Integer.parseInt(availableQuantity.trim());
        } catch (Exception e) {
            this.availableQuantity = 0;
        }
    }

    public boolean isStockAvailable() { return isStockAvailable; }
    public void setIsStockAvailable(boolean stockAvailable) { this.isStockAvailable = stockAvailable; }
    public boolean isHasOptions() { return hasOptions; }
    public void setHasOptions(boolean hasOptions) { this.hasOptions = hasOptions; }

    public String getOptionTitle() { return optionTitle; }
    public void setOptionTitle(String optionTitle) { this.optionTitle = optionTitle; }
    public void setOptionString(String optionString) { this.optionString = optionString; }
    public void setOptionName(String optionName) { this.optionName = optionName; }
    public void setOptionValueWooCommerce(String value) { this.optionValueWooCommerce = value; }

    public List<Media> getExtraImages() { return extraImages; }
    public void setExtraImages(List<Media> extraImages) { this.extraImages = extraImages; }
    public List<ProductOption> getOptions() { return options; }
    public List<ProductVariant> getVariants() { return variants; }
    public List<ProductDiscount> getDiscountArrayList() { return discountArrayList; }
    public void setDiscountArrayList(List<ProductDiscount> list) { this.discountArrayList = list; }
    public List<HashMap<String, String>> getAttributes() { return attributes; }
    public ProductDescriptionListResponse getProductDescriptionListResponse() { return productDescriptionListResponse; }

    public Float getAverageRating() { return averageRating; }
    public void setAverageRating(Float averageRating) { this.averageRating = averageRating; }
    public Integer getReviewCount() { return reviewCount; }
    public void setReviewCount(Integer reviewCount) { this.reviewCount = reviewCount; }
    public Integer getRatingCount() { return ratingCount; }
    public void setRatingCount(Integer ratingCount) { this.ratingCount = ratingCount; }
    public List<ProductReview> getReviews() { return reviews; }
    public void setReviews(List<ProductReview> reviews) { this.reviews = reviews; }

    public String getRewardPoints() { return rewardPoints; }
    public String getPriceInRewardPoint() { return priceInRewardPoint; }
    public String getDispatchTime() { return dispatchTime; }
    public String getShippingTime() { return shippingTime; }
    public void setShippingTime(String shippingTime) { this.shippingTime = shippingTime; }
    public String getSizechartImage() { return sizechartImage; }

    public int getCurrentDeliveryOption() { return currentDeliveryOption; }
    public boolean isZapietConditionalDelivery() { return zapietConditionalDelivery; }
    public boolean isZapietConditionalPickup() { return zapietConditionalPickup; }
    public boolean isZapietConditionalShipping() { return zapietConditionalShipping; }

    public Boolean getCombine() { return combine; }
    public Integer getMultiple() { return multiple; }
    public Integer getMin_inventory_quantity() { return min_inventory_quantity; }
    public Integer getMax_inventory_quantity() { return max_inventory_quantity; }

    /**
     * Adds one unit. Refused (false) when the stock is tracked (availableQuantity above 0) and
     * the quantity already reached it.
     */
    public boolean incrementQuantity() {
        // Example: with availableQuantity 3, quantity 3 is refused and 2 becomes 3; with
        // availableQuantity 0, quantity 10 becomes 11.
        int current = quantity == null ? 0 : quantity;
        if (availableQuantity > 0 && current >= availableQuantity) {
            return false;
        }
        quantity = current + 1;
        return true;
    }

    /** Removes one unit; refused (false) at 0. */
    public boolean decrementQuantity() {
        int current = quantity == null ? 0 : quantity;
        // The floor is 0, so a null or zero quantity is refused and never goes negative.
        if (current <= 0) {
            return false;
        }
        quantity = current - 1;
        return true;
    }

    private static boolean hasSelection(ProductOption option) {
        // Either a single selected value or a non-empty list of selected values counts as a
        // choice; an empty list does not.
        return option.getSelectedOptionValue() != null
                || (option.getSelectedOptionValues() != null && option.getSelectedOptionValues().size() > 0);
    }

    /** Every option that is not optional has a selected value. */
    public boolean isAllOptionsSelected() {
        for (ProductOption option : options) {
            // Options flagged optional are skipped; with no options at all the result is true.
            if (!option.getOptional() && !hasSelection(option)) {
                return false;
            }
        }
        return true;
    }

    /** Every selected option value is in stock. */
    public boolean isAllOptionsAvailable() {
        for (ProductOption option : options) {
            // Options with nothing selected pass; only the values actually chosen, whether single
            // or in the multi-select list, are checked for stock.
            if (option.getSelectedOptionValue() != null && !option.getSelectedOptionValue().isStockAvailable()) {
                return false;
            }
            if (option.getSelectedOptionValues() != null) {
                for (OptionValue value : option.getSelectedOptionValues()) {
                    if (!value.isStockAvailable()) return false;
                }
            }
        }
        return true;
    }

    /** KartRocket/Opencart: every required option has a selection. */
    public boolean isKRAllOptionsSelected() {
        for (ProductOption option : options) {
            // Uses the isRequired flag rather than getOptional, so an option can count as needed
            // here and not in isAllOptionsSelected, or the other way round.
            if (option.isRequired() && !hasSelection(option)) {
                return false;
            }
        }
        return true;
    }

    /** WooCommerce: every attribute has a selection. */
    public boolean isAllWooCcommerceOptionsSelected() {
        for (ProductOption option : options) {
            // No exemptions: every option must have a selection, and an empty options list gives
            // true.
            if (!hasSelection(option)) {
                return false;
            }
        }
        return true;
    }

    /** Plus/minus in lists only for products with nothing to choose. */
    public boolean isEnablePlusMinusView() {
        // Examples: no options and one variant give true; two variants give false; a null or empty
        // variant list gives true when hasOptions is false.
        return !hasOptions && (variants == null || variants.size() <= 1);
    }

    /** Position of the gallery image with this url, -1 if none. */
    public int findImagePosition(String url) {
        for (int i = 0; i < extraImages.size(); i++) {
            // Entries with a null url are skipped and the first match wins; a null argument never
            // matches, because equals(null) is false.
            if (extraImages.get(i).url != null && extraImages.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records in customAttributes the hidden product behind a custom option value. A multiple
     * selection (checkbox) keeps one entry per value in the HIDDEN_PRODUCTS_KEY array, starting
     * from hiddenArray when given; a single selection replaces the entries of that option.
     */
    public void setCustomAttributesForHiddenProducts(OptionValue optionValue, ProductOption option,
                                                     boolean multiple, JSONArray hiddenArray) {
        try {
            if (customAttributes == null) customAttributes = new JSONObject();
            // A given hiddenArray replaces whatever is stored under the key, and the stored array
            // is only read when hiddenArray is null.
            JSONArray entries = hiddenArray;
            if (entries == null) {
                entries = customAttributes.optJSONArray(HIDDEN_PRODUCTS_KEY);
                if (entries == null) entries = new JSONArray();
            }
            if (!multiple) {
                // A single selection first drops every entry whose option_name equals this
                // option's name. Example: entries for "Size" and "Engraving", with option
                // "Engraving", keep only "Size" before the new entry is added.
                JSONArray kept = new JSONArray();
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    if (!option.getName().equals(entry.optString("option_name"))) kept.put(entry);
                }
                entries = kept;
            }
            // A null optionValue, or a value with no hidden product, adds nothing; for a single
            // selection this acts as clearing that option's link.
            Product hidden = optionValue == null ? null : optionValue.getHiddenProduct();
            if (hidden != null) {
                JSONObject entry = new JSONObject();
                entry.put("option_name", option.getName());
                entry.put("option_value", hidden.optionTitle);
                entry.put("product_id", hidden.productID);
                entry.put("variant_id", hidden.optionString);
                // A null sellingPrice is stored as 0, so fetchPriceForLinkedHiddenProducts always
                // finds a number here.
                entry.put("price", hidden.sellingPrice == null ? 0 : hidden.sellingPrice);
                entries.put(entry);
            }
            // An empty result removes the key, so containsHiddenProduct turns false once the last
            // link is gone.
            if (entries.length() > 0) {
                customAttributes.put(HIDDEN_PRODUCTS_KEY, entries);
            } else {
                customAttributes.remove(HIDDEN_PRODUCTS_KEY);
            }
        } catch (JSONException e) {
            // A non-object entry makes getJSONObject throw. The key is written only after the
            // loop, so it keeps its earlier value.
            e.printStackTrace();
        }
    }

    private JSONArray linkedHiddenProducts() {
        return customAttributes == null ? null : customAttributes.optJSONArray(HIDDEN_PRODUCTS_KEY);
    }

    public boolean containsHiddenProduct() {
        JSONArray linked = linkedHiddenProducts();
        return linked != null && linked.length() > 0;
    }

    /** Unit price of the hidden products linked to this line. */
    public float fetchPriceForLinkedHiddenProducts() {
        // Sums each linked entry's price once, not multiplied by any quantity. Example: entries
        // priced 2.5 and 1.5 give 4.0; entries that are not objects, or that have no price, add 0.
        float total = 0f;
        JSONArray linked = linkedHiddenProducts();
        if (linked == null) return total;
        for (int i = 0; i < linked.length(); i++) {
            JSONObject entry = linked.optJSONObject(i);
            if (entry != null) total += (float) entry.optDouble("price", 0);
        }
        return total;
    }

    /**
     * After this line's quantity changed by one, moves the hidden cart lines linked to it the
     * same way and stores them.
     */
    public void updateHiddenProductInDB(List<Product> cartItems, UpdateType type) {
        JSONArray linked = linkedHiddenProducts();
        // With no linked array, or no cart list, nothing changes and nothing is stored.
        if (linked == null || cartItems == null) return;
        for (int i = 0; i < linked.length(); i++) {
            JSONObject entry = linked.optJSONObject(i);
            if (entry == null) continue;
            for (Product item : cartItems) {
                // Only lines flagged hiddenProduct whose optionString equals the link's variant_id
                // are moved, and every such line is, so duplicates all change together.
                if (item.hiddenProduct && item.optionString != null
                        && item.optionString.equals(entry.optString("variant_id"))) {
                    // A line is stored only when its step succeeded; a line at its stock limit or
                    // already at 0 is left unchanged and not written.
                    boolean changed = type == UpdateType.PLUS ? item.incrementQuantity() : item.decrementQuantity();
                    if (changed) CartHelper.updateCartItem(item);
                }
            }
        }
    }
}
