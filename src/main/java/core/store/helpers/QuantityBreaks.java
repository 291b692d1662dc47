package core.store.helpers;

import java.util.List;

import app.core.model.ProductVariant;
import app.data.model.Product;

/**
 * Shopify quantity breaks: each tier is a variant whose option values carry the tier's least
 * quantity, "M 3+" beside the plain "M" (see the product page's variant titles). A cart line is
 * priced by the variant of the highest tier its quantity reaches.
 */
public class QuantityBreaks {

    /**
     * When true, a product's tier counts the quantities of all its cart lines together (mixed
     * variants); otherwise each line counts alone.
     */
    public static boolean appliesToAll = false;

    /**
     * The tier variant for the line, or null when the catalogue lacks the product or has no
     * variant for the line's options.
     */
    public static ProductVariant findVariant(List<Product> catalogue, List<Product> cartItems, Product cartItem) {
        Product product = null;
        if (catalogue != null) {
            for (Product candidate : catalogue) {
                if (candidate.productID.equals(cartItem.productID)) {
                    product = candidate;
                    break;
                }
            }
        }
        if (product == null || product.variants == null) return null;

        int quantity = quantityOf(cartItem);
        if (appliesToAll && cartItems != null) {
            quantity = 0;
            for (Product line : cartItems) {
                if (line.productID.equals(cartItem.productID)) quantity += quantityOf(line);
            }
        }

        String[] values = baseOptionValues(cartItem.optionTitle);
        ProductVariant best = null;
        int bestTier = 0;
        for (ProductVariant variant : product.variants) {
            int tier = tierOf(variant.variantTitle, values);
            if (tier > bestTier && tier <= Math.max(quantity, 1)) {
                best = variant;
                bestTier = tier;
            }
        }
        return best;
    }

    private static int quantityOf(Product line) {
        return line.quantity == null ? 0 : line.quantity;
    }

    // "Red 3+ / M 3+" and "Red / M" both give {"Red", "M"}
    private static String[] baseOptionValues(String optionTitle) {
        String[] values = (optionTitle == null ? "" : optionTitle).split(" / ");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim().replaceAll("\\s+\\d+\\+$", "");
        }
        return values;
    }

    /**
     * The tier a variant title stands for with these option values: 1 for the plain title, n for
     * the title whose every value carries " n+", 0 when the title belongs to other values.
     */
    private static int tierOf(String variantTitle, String[] values) {
        String[] parts = (variantTitle == null ? "" : variantTitle).split(" / ");
        if (parts.length != values.length) return 0;
        int tier = 1;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.equalsIgnoreCase(values[i])) {
                if (tier != 1) return 0;
                continue;
            }
            String prefix = values[i] + " ";
            if (!part.regionMatches(true, 0, prefix, 0, prefix.length()) || !part.endsWith("+")) return 0;
            int partTier;
            try {
                partTier = Integer.parseInt(part.substring(prefix.length(), part.length() - 1));
            } catch (NumberFormatException e) {
                return 0;
            }
            if (i > 0 && partTier != tier) return 0;
            tier = partTier;
        }
        return tier;
    }
}
