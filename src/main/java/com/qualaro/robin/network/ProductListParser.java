package com.qualaro.robin.network;

import com.qualaro.robin.storage.CartHelper;
import com.qualaro.robin.storage.DatabaseHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.model.FeatureFlags;
import app.data.model.Product;

/**
 * Reads a product listing (search, category, vendor) and marks each product with what this
 * device holds: wishlisted, and how many are in the cart.
 */
public class ProductListParser {

    /**
     * The listing's products. With applyStockFilter, out-of-stock products are left out when the
     * search results page hides them (FeatureFlags.hideOutOfStockProducts).
     */
    public static List<Product> parseProducts(JSONObject root, DatabaseHelper db, boolean applyStockFilter) {
        List<Product> products = new ArrayList<>();
        for (Product product : ProductParser.parseProducts(root)) {
            if (applyStockFilter && FeatureFlags.hideOutOfStockProducts && !product.isStockAvailable()) {
                continue;
            }
            if (db != null) {
                try {
                    product.isFavorite = CartHelper.isInWishlist(product.getProductID(), db);
                    if (CartHelper.isInCart(product, db)) {
                        product.quantity = CartHelper.getCartQuantity(product, db);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            products.add(product);
        }
        return products;
    }
}
