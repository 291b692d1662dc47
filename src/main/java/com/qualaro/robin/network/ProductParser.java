/*
 * Maps Shopify-shaped product JSON to Product objects. parseProduct reads in a fixed order. First
 * the images, recording each image id's URL. Then the variants, which look their picture up in
 * that map. Then the options, whose value stock is worked out from the variants' titles, and then
 * the store's custom options. After that the first in-stock variant supplies the product's price
 * and stock. parseWidgets reuses the array reader for cross-sell blocks, parseMedia reuses the
 * image reader, and resolveUrl normalises every image and page address.
 */
package com.qualaro.robin.network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.model.AppConfig;
import app.core.model.ProductDiscount;
import app.core.model.ProductVariant;
import app.data.model.Product;
import data.store.model.ProductOption;
import model.OptionValue;

/**
 * Reads the store's products as the maker's API serves them, in Shopify's shape:
 * {"products": [{id, title, handle, vendor, product_type, tags, body_html, images: [{id, src}],
 * options: [{name, values}], variants: [{id, title, price, compare_at_price, available,
 * inventory_quantity, sku, barcode, image_id}], ...}]}. The optional keys are listed in
 * stubs/backend/data/README.md.
 */
public class ProductParser {

    /** The products of a list answer; an answer without "products" gives an empty list. */
    public static List<Product> parseProducts(JSONObject root) {
        // A null root or a missing "products" key gives an empty list, never null.
        return parseProducts(root == null ? null : root.optJSONArray("products"));
    }

    static List<Product> parseProducts(JSONArray array) {
        List<Product> products = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (json == null) continue;
            // A product that throws while parsing is printed and dropped, so one bad entry does
            // not lose the rest of the list.
            try {
                products.add(parseProduct(json));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return products;
    }

    /**
     * One product. The product starts on its first available variant (or the first one): its
     * price, stock and, when it is the only variant, its id and title as the cart line's choice.
     */
    public static Product parseProduct(JSONObject json) {
        Product product = new Product();
        product.productID = json.optString("id");
        product.name = json.optString("title");
        product.handle = json.optString("handle");
        product.vendor = json.optString("vendor");
        product.productType = json.optString("product_type");
        product.description = json.optString("body_html");
        product.subTitle = json.optString("subtitle");
        product.tags = parseTags(json.opt("tags"));
        // A present "url" wins even when empty. Otherwise the address is built from the handle, so
        // "red-shirt" becomes STORE_URL + "/products/red-shirt".
        product.productURL = json.has("url") ? json.optString("url")
                : AppConfig.STORE_URL + "/products/" + product.handle;

        // Filled by parseImages with image id to URL and read by parseVariant, so it must exist
        // before images are parsed and be full before variants are.
        HashMap<String, String> imageSources = new HashMap<>();
        product.extraImages = parseImages(json, imageSources);
        JSONObject mainImage = json.optJSONObject("image");
        // The cover is the "image" object's src if present, else an "image" string, else the first
        // gallery URL, else "". Gallery URLs are already absolute, and resolveUrl leaves absolute
        // URLs unchanged.
        product.imageUrl = resolveUrl(mainImage != null ? mainImage.optString("src") : json.optString("image",
                product.extraImages.isEmpty() ? "" : product.extraImages.get(0).url));

        JSONArray variants = json.optJSONArray("variants");
        for (int i = 0; variants != null && i < variants.length(); i++) {
            // Variants are parsed before options because parseOption reads their titles and stock.
            product.variants.add(parseVariant(variants.optJSONObject(i), imageSources));
        }
        JSONArray options = json.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            product.options.add(parseOption(options.optJSONObject(i), i, product.variants));
        }
        JSONArray customOptions = json.optJSONArray("custom_options");
        for (int i = 0; customOptions != null && i < customOptions.length(); i++) {
            product.options.add(parseCustomOption(customOptions.optJSONObject(i)));
        }
        // && binds tighter than ||. A single-variant product without custom options therefore has
        // no options to choose, even though Shopify still sends an options array for it.
        product.hasOptions = product.variants.size() > 1 || customOptions != null && customOptions.length() > 0;

        ProductVariant start = null;
        for (ProductVariant variant : product.variants) {
            // Keeps the first variant and replaces it only with the first in-stock one. With A
            // sold out and B and C in stock, B is chosen. If all are sold out, A stays.
            if (start == null || !start.stockAvailable && variant.stockAvailable) start = variant;
        }
        if (start != null) {
            product.sellingPrice = start.sellingPrice;
            product.retailPrice = start.retailPrice;
            product.availableQuantity = start.availableQuantity;
            product.isStockAvailable = start.stockAvailable;
            product.sku = start.sku;
            product.barcode = start.barcode;
            if (product.variants.size() == 1) {
                // With just one variant there is nothing to choose, so its id and title become the
                // cart line's choice.
                product.optionString = start.variantId;
                product.optionTitle = start.variantTitle;
                // the one variant is chosen already ("Title: Default Title")
                for (ProductOption option : product.options) {
                    // Only Shopify options with exactly one value are preselected; custom options
                    // are left for the shopper.
                    if (!option.isCustomOption() && option.getOptionValues().size() == 1) option.setSelectedOptionValue(option.getOptionValues().get(0));
                }
            }
        } else {
            // With no variants, price, stock and availability come from the product's top level,
            // and a missing "available" counts as in stock.
            product.sellingPrice = (float) json.optDouble("price", 0);
            product.retailPrice = (float) json.optDouble("compare_at_price", product.sellingPrice);
            product.availableQuantity = json.optInt("inventory_quantity", 0);
            product.isStockAvailable = json.optBoolean("available", true);
        }
        // A product answered for one variant (availability checks) names it.
        if (json.has("variant_id")) product.optionString = json.optString("variant_id");
        // A top-level "available" overrides the stock taken from the chosen variant.
        if (json.has("available")) product.isStockAvailable = json.optBoolean("available");
        // Retail is never left below selling. A compare-at price of 25 with a selling price of 30
        // shows retail 30.
        if (product.retailPrice < product.sellingPrice) product.retailPrice = product.sellingPrice;
        // Keeps the starting selling price apart from later changes to sellingPrice.
        product.originalSellingPrice = product.sellingPrice;

        product.averageRating = (float) json.optDouble("rating", 0);
        product.reviewCount = json.optInt("review_count", 0);
        // Without its own count, the rating count falls back to the review count.
        product.ratingCount = json.optInt("rating_count", product.reviewCount);
        product.dispatchTime = json.optString("dispatch_time");
        product.shippingTime = json.optString("shipping_time");
        // A missing size chart becomes "", because resolveUrl maps empty input to "".
        product.sizechartImage = resolveUrl(json.optString("size_chart"));
        if (json.has("reward_points")) product.rewardPoints = json.optString("reward_points");
        if (json.has("price_in_reward_points")) product.priceInRewardPoint = json.optString("price_in_reward_points");
        product.weight = (float) json.optDouble("weight", 0);

        JSONArray breaks = json.optJSONArray("quantity_breaks");
        for (int i = 0; breaks != null && i < breaks.length(); i++) {
            JSONObject tier = breaks.optJSONObject(i);
            product.discountArrayList.add(new ProductDiscount(tier.optInt("quantity"), (float) tier.optDouble("price")));
        }
        JSONObject limits = json.optJSONObject("minmaxify");
        // Each limit is overwritten only when its key is present, so the Product defaults hold
        // otherwise.
        if (limits != null) {
            if (limits.has("min")) product.min_inventory_quantity = limits.optInt("min");
            if (limits.has("max")) product.max_inventory_quantity = limits.optInt("max");
            if (limits.has("multiple")) product.multiple = limits.optInt("multiple");
            if (limits.has("combine")) product.combine = limits.optBoolean("combine");
        }
        JSONObject overlay = json.optJSONObject("overlay_image");
        if (overlay != null) {
            product.overlayImage.url = resolveUrl(overlay.optString("url"));
            // Scale and position keep the Product defaults when the answer omits them.
            product.overlayImage.scalePrecentage = overlay.optInt("scale", product.overlayImage.scalePrecentage);
            product.overlayImage.square = overlay.optBoolean("square");
            product.overlayImage.position = overlay.optInt("position", product.overlayImage.position);
        }
        JSONArray attributes = json.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            JSONObject attribute = attributes.optJSONObject(i);
            HashMap<String, String> row = new HashMap<>();
            // Each attribute becomes a two-entry map under the keys "Title" and "Value".
            row.put("Title", attribute.optString("name"));
            row.put("Value", attribute.optString("value"));
            product.attributes.add(row);
        }
        return product;
    }

    /** Shopify sends tags as "a, b" (REST) or ["a", "b"]. */
    private static List<String> parseTags(Object tags) {
        List<String> list = new ArrayList<>();
        if (tags instanceof JSONArray) {
            // Array tags are trimmed, but empty entries are kept.
            for (int i = 0; i < ((JSONArray) tags).length(); i++) list.add(((JSONArray) tags).optString(i).trim());
        } else if (tags instanceof String) {
            // String tags are split on commas and blanks are dropped, so "a, b,,c" gives [a, b,
            // c]. Any other type, such as null or a number, gives an empty list.
            for (String tag : ((String) tags).split(",")) {
                if (!tag.trim().isEmpty()) list.add(tag.trim());
            }
        }
        return list;
    }

    private static List<Product.Media> parseImages(JSONObject json, HashMap<String, String> sources) {
        List<Product.Media> images = new ArrayList<>();
        JSONArray array = json.optJSONArray("images");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject image = array.optJSONObject(i);
            if (image == null) continue;
            Product.Media media = new Product.Media(resolveUrl(image.optString("src")));
            media.imageId = image.optString("id");
            if (image.has("video_src")) media.video_src = resolveUrl(image.optString("video_src"));
            // Sources map the image id to the already resolved URL, so variants get absolute
            // addresses.
            sources.put(media.imageId, media.url);
            images.add(media);
        }
        return images;
    }

    private static ProductVariant parseVariant(JSONObject json, HashMap<String, String> imageSources) {
        ProductVariant variant = new ProductVariant();
        variant.variantId = json.optString("id");
        variant.variantTitle = json.optString("title");
        variant.sellingPrice = (float) json.optDouble("price", 0);
        variant.retailPrice = (float) json.optDouble("compare_at_price", variant.sellingPrice);
        variant.availableQuantity = json.optInt("inventory_quantity", 0);
        // An explicit "available" wins; otherwise a positive inventory quantity means in stock.
        variant.stockAvailable = json.optBoolean("available", variant.availableQuantity > 0);
        variant.sku = json.optString("sku");
        variant.barcode = json.optString("barcode");
        variant.variantBasedMessage = json.optString("message");
        variant.imageId = json.optString("image_id");
        // A variant gets a picture only when its image_id matches a gallery image of the same
        // product.
        if (imageSources.containsKey(variant.imageId)) variant.imagesArray.add(imageSources.get(variant.imageId));
        return variant;
    }

    /**
     * A Shopify option. Variant titles join the option values in option order ("Red / M"), so a
     * value is in stock when an available variant has it at this option's position.
     */
    private static ProductOption parseOption(JSONObject json, int position, List<ProductVariant> variants) {
        ProductOption option = new ProductOption();
        option.setName(json.optString("name"));
        // a variant is only chosen once every option has a value
        option.setRequired(true);
        JSONArray values = json.optJSONArray("values");
        for (int i = 0; values != null && i < values.length(); i++) {
            OptionValue value = new OptionValue();
            value.setName(values.optString(i));
            // Shopify option values have no id of their own, so the value's name doubles as its
            // id.
            value.setOptionValueId(values.optString(i));
            boolean available = false;
            for (ProductVariant variant : variants) {
                // Titles with fewer parts than this option's position never match. With "Red / M"
                // in stock and "Blue / M" sold out, Red is available at position 0, Blue is not,
                // and M at position 1 is available.
                String[] parts = variant.variantTitle.split(" / ");
                if (variant.stockAvailable && parts.length > position && parts[position].equals(value.getName())) {
                    available = true;
                }
            }
            value.setIsStockAvailable(available);
            option.addOptionValue(value);
        }
        return option;
    }

    /** A store-defined option: values may add a price and put a hidden product in the cart. */
    private static ProductOption parseCustomOption(JSONObject json) {
        ProductOption option = new ProductOption();
        // Marking the option as custom keeps it out of the single-variant preselection in
        // parseProduct.
        option.setCustomOption(true);
        option.setProductOptionId(json.optString("id"));
        option.setName(json.optString("name"));
        // The type defaults to "dropdown" when the answer omits it.
        option.setType(json.optString("type", "dropdown"));
        option.setRequired(json.optBoolean("required"));
        option.setOptional(!option.isRequired());
        option.setDynamicPricing(json.optBoolean("dynamic_pricing"));
        option.setPlaceholder(json.optString("placeholder"));
        option.setAdditional_info(json.optString("additional_info"));
        if (json.has("min_selection")) option.setMinSelection(json.optString("min_selection"));
        if (json.has("max_selection")) option.setMaxSelection(json.optString("max_selection"));
        JSONArray values = json.optJSONArray("values");
        for (int i = 0; values != null && i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            OptionValue value = new OptionValue();
            value.setName(item.optString("name"));
            value.setOptionValueId(item.optString("id"));
            value.setProductOptionValueId(item.optString("id"));
            value.setSellingPrice((float) item.optDouble("price", 0));
            value.setPricePrefix(item.optString("price_prefix", "+"));
            value.setQuantity(item.optString("quantity", "0"));
            value.setVariant_id(item.optString("variant_id"));
            // A value without an "available" key counts as in stock.
            value.setIsStockAvailable(item.optBoolean("available", true));
            JSONObject hidden = item.optJSONObject("hidden_product");
            if (hidden != null) {
                // The hidden product is read with the full product parser, then flagged so it can
                // be told apart from listed products.
                Product hiddenProduct = parseProduct(hidden);
                hiddenProduct.hiddenProduct = true;
                value.setHiddenProduct(hiddenProduct);
            }
            option.addOptionValue(value);
        }
        return option;
    }

    /**
     * Widget blocks served with a product page (cross-sell):
     * {"widgets": [{type, title, config, products: [...]}]}.
     */
    public static ArrayList<Product.ProductMedia> parseWidgets(JSONObject root) {
        ArrayList<Product.ProductMedia> widgets = new ArrayList<>();
        JSONArray array = root == null ? null : root.optJSONArray("widgets");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            Product.ProductMedia widget = new Product.ProductMedia();
            widget.type = json.optString("type");
            widget.title = json.optString("title");
            // config is set only when it is a JSON object; otherwise it keeps the Product default.
            if (json.optJSONObject("config") != null) widget.config = json.optJSONObject("config");
            // Uses the array reader, so a widget without products gets an empty list.
            widget.products = parseProducts(json.optJSONArray("products"));
            widgets.add(widget);
        }
        return widgets;
    }

    /** The gallery (images and videos) of a product answer: {"products": [product]} or a product. */
    public static List<Product.Media> parseMedia(JSONObject root) {
        JSONObject json = root;
        JSONArray products = root == null ? null : root.optJSONArray("products");
        // Only the first product of the array is read. An empty array gives null here and so an
        // empty gallery.
        if (products != null) json = products.optJSONObject(0);
        // The id map is thrown away, since only the media list is wanted here.
        return json == null ? new ArrayList<>() : parseImages(json, new HashMap<>());
    }

    /**
     * Image and page addresses: "//cdn..." (Shopify) gets https, and "/images/..." is on the maker's
     * server, so relative to BASE_API_URL.
     */
    static String resolveUrl(String url) {
        if (url == null || url.isEmpty()) return "";
        if (url.startsWith("//")) return "https:" + url;
        // "/images/a.jpg" becomes BASE_API_URL + "/images/a.jpg". Any other address is returned
        // unchanged.
        if (url.startsWith("/")) return AppConfig.BASE_API_URL + url;
        return url;
    }
}
