/*
 * Turns KartRocket catalogue JSON into Product objects. Both public entry points hand each product
 * object to the private parse, which fills identity fields, images, prices, stock, options with
 * their values, and quantity discount tiers. parseProducts returns null, not an empty list, when
 * no "products" array is present, so callers can tell "no listing" from "empty listing". No state
 * is kept between calls.
 */
package com.qualaro.robin.network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.model.ProductDiscount;
import app.data.model.Product;
import data.store.model.ProductOption;
import model.OptionValue;

/**
 * Reads KartRocket (OpenCart) catalogue answers: {"products": [{product_id, name, model,
 * manufacturer, description, price, special, quantity, image, images, href, options:
 * [{product_option_id, name, type, required, product_option_value: [{product_option_value_id,
 * name, price, price_prefix, quantity, image}]}], discounts: [{quantity, price}]}]}.
 */
public class KartRocketParser {

    /** The listed products; null when the answer lists none (it may be a link to a page instead). */
    public static List<Product> parseProducts(JSONObject root) {
        // A null root and a missing or non-array "products" key both end in the null return below.
        JSONArray array = root == null ? null : root.optJSONArray("products");
        if (array == null) return null;
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            if (json != null) products.add(parse(json));
        }
        return products;
    }

    /** The single product of a deep-link answer ({"product": {...}}). */
    public static Product parseProduct(JSONObject root) {
        JSONObject json = root.optJSONObject("product");
        // Without a "product" wrapper the root itself is read as the product, so a bare product
        // object parses too.
        return parse(json == null ? root : json);
    }

    private static Product parse(JSONObject json) {
        Product product = new Product();
        product.productID = json.optString("product_id");
        product.name = json.optString("name");
        product.model = json.optString("model");
        product.vendor = json.optString("manufacturer");
        product.sku = json.optString("sku");
        product.description = json.optString("description");
        product.productURL = json.optString("href");
        product.imageUrl = json.optString("image");
        // The cover image goes first, so the gallery is the cover followed by the "images" entries
        // in array order.
        product.extraImages.add(new Product.Media(product.imageUrl));
        JSONArray images = json.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            product.extraImages.add(new Product.Media(images.optString(i)));
        }
        float price = (float) json.optDouble("price", 0);
        float special = (float) json.optDouble("special", 0);
        product.retailPrice = price;
        // The special price is used only when it is positive and below the list price. For
        // example, price 20 with special 15 sells at 15, while special 0 or 25 sells at 20. The
        // retail price always stays the list price.
        product.sellingPrice = special > 0 && special < price ? special : price;
        product.originalSellingPrice = product.sellingPrice;
        product.availableQuantity = json.optInt("quantity", 0);
        // Stock comes from the quantity alone, so a missing or zero quantity means out of stock.
        product.isStockAvailable = product.availableQuantity > 0;

        JSONArray options = json.optJSONArray("options");
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject item = options.optJSONObject(i);
            ProductOption option = new ProductOption();
            option.setProductOptionId(item.optString("product_option_id"));
            option.setName(item.optString("name"));
            option.setType(item.optString("type"));
            // The flag counts as required for the string "1" or a JSON boolean true, since the
            // store may send either.
            option.setRequired(item.optString("required").equals("1") || item.optBoolean("required"));
            // Optional is always kept as the inverse of required.
            option.setOptional(!option.isRequired());
            JSONArray values = item.optJSONArray("product_option_value");
            for (int j = 0; values != null && j < values.length(); j++) {
                JSONObject entry = values.optJSONObject(j);
                OptionValue value = new OptionValue();
                value.setProductOptionValueId(entry.optString("product_option_value_id"));
                // The one id from the answer fills both id fields of the value.
                value.setOptionValueId(entry.optString("product_option_value_id"));
                value.setName(entry.optString("name"));
                value.setSellingPrice((float) entry.optDouble("price", 0));
                // A value without a prefix is treated as adding its price.
                value.setPricePrefix(entry.optString("price_prefix", "+"));
                value.setQuantity(entry.optString("quantity", "0"));
                // The quantity is stored as text above and read again as a number for stock. "5"
                // gives in stock, and a missing quantity gives "0" and out of stock.
                value.setIsStockAvailable(entry.optInt("quantity", 0) > 0);
                if (entry.has("image")) value.getImagesArray().add(entry.optString("image"));
                option.addOptionValue(value);
            }
            product.options.add(option);
        }
        // True whenever the options array held at least one entry, even one without values.
        product.hasOptions = !product.options.isEmpty();
        JSONArray discounts = json.optJSONArray("discounts");
        for (int i = 0; discounts != null && i < discounts.length(); i++) {
            JSONObject tier = discounts.optJSONObject(i);
            product.discountArrayList.add(new ProductDiscount(tier.optInt("quantity"), (float) tier.optDouble("price")));
        }
        return product;
    }
}
