package core.store.helpers;

import java.util.List;

import app.data.model.Product;

/**
 * Finds the fetched catalogue product behind a cart line, for its current price and stock.
 */
public class ProductMatcher {

    /**
     * The catalogue product with the line's product id and selected variant (option string), else
     * the first one with its product id; the line itself when the catalogue lacks the product.
     */
    public static Product findMatch(Product cartItem, List<Product> catalogue) {
        Product sameProduct = null;
        if (catalogue != null) {
            for (Product product : catalogue) {
                if (!product.productID.equals(cartItem.productID)) continue;
                if (product.optionString != null && product.optionString.equals(cartItem.optionString)) return product;
                if (sameProduct == null) sameProduct = product;
            }
        }
        return sameProduct != null ? sameProduct : cartItem;
    }
}
