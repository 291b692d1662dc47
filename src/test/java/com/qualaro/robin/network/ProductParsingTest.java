/*
 * Runs products from the store data file through ProductParser, ProductListParser and
 * ProductParser2, and checks the Product models they build: options, variants, prices, stock,
 * quantity limits and tags. parse() wraps one product the way the parsers take it. choose() picks
 * an option value as a shopper would, and chosenVariant() finds the variant those picks name. Each
 * parse reads a fresh copy of the file, so a test may edit its JSON. The one global switch
 * touched, FeatureFlags.hideOutOfStockProducts, is reset in a finally block.
 */
package com.qualaro.robin.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import app.core.model.AppConfig;
import app.core.model.FeatureFlags;
import app.core.model.ProductVariant;
import app.data.model.Product;
import data.store.model.ProductOption;
import model.OptionValue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProductParsingTest {

    /**
     * Wraps the product as {"products": [product]} and keeps the single parsed result.
     */
    private static Product parse(String id) throws Exception {
        return ProductParser.parseProducts(new JSONObject().put("products", new JSONArray().put(StandInStore.product(id)))).get(0);
    }

    /**
     * An option whose name does not match, or a value not among its values, leaves the selection
     * unchanged.
     */
    private static void choose(Product product, String option, String value) {
        for (ProductOption productOption : product.getOptions()) {
            if (!productOption.getName().equals(option)) continue;
            for (OptionValue optionValue : productOption.getOptionValues()) {
                if (optionValue.getName().equals(value)) productOption.setSelectedOptionValue(optionValue);
            }
        }
    }

    /** The variant whose title joins the chosen values in option order, as the product page matches it. */
    private static ProductVariant chosenVariant(Product product) {
        // For example, the picks Color White and Size M give "White / M".
        StringBuilder title = new StringBuilder();
        for (ProductOption option : product.getOptions()) {
            if (title.length() > 0) title.append(" / ");
            // Every option needs a selected value before this is called.
            title.append(option.getSelectedOptionValue().getName());
        }
        for (ProductVariant variant : product.getVariants()) {
            // Titles are compared ignoring case, and null is returned when no variant matches.
            if (variant.getVariantTitle().equalsIgnoreCase(title.toString())) return variant;
        }
        return null;
    }

    @Test
    public void aProductWithOptionsStartsOnItsFirstAvailableVariant() throws Exception {
        Product tee = parse("1001");

        assertEquals("Classic Tee", tee.getName());
        assertEquals(2, tee.getOptions().size());
        assertEquals("Size", tee.getOptions().get(1).getName());
        assertEquals(6, tee.getVariants().size());
        assertTrue(tee.isHasOptions());
        assertEquals(19f, tee.getSellingPrice(), 0);
        assertEquals(25f, tee.getRetailPrice(), 0);
        assertEquals(19f, tee.getOriginalSellingPrice(), 0);
        // No variant id is set yet for a product that has options.
        assertEquals("", tee.optionString);
        // A relative image path is joined to BASE_API_URL.
        assertEquals(AppConfig.BASE_API_URL + "/images/p1.png", tee.getImageUrl());
        assertEquals(Integer.valueOf(3), tee.getDiscountArrayList().get(0).getDiscountQuantity());
    }

    @Test
    public void choosingEveryOptionSelectsTheMatchingVariant() throws Exception {
        Product tee = parse("1001");
        choose(tee, "Color", "White");
        // One of the two options chosen is not enough.
        assertFalse(tee.isAllOptionsSelected());

        choose(tee, "Size", "M");
        assertTrue(tee.isAllOptionsSelected());
        ProductVariant variant = chosenVariant(tee);
        assertEquals("White / M", variant.getVariantTitle());
        // The fifth variant in the data file is White / M, so its id must be the one matched.
        assertEquals(StandInStore.product("1001").getJSONArray("variants").getJSONObject(4).getString("id"), variant.variantId);
    }

    @Test
    public void aValueIsOutOfStockWhenNoAvailableVariantHasIt() throws Exception {
        Product beanie = parse("1009");
        List<OptionValue> colors = beanie.getOptions().get(0).getOptionValues();

        assertTrue(colors.get(0).isStockAvailable());
        // The first color is in stock and the third is not. Choosing Black then leaves the picks
        // not all available and the matched variant without stock.
        assertTrue(colors.get(2).isOutOfStock());
        choose(beanie, "Color", "Black");
        assertFalse(beanie.isAllOptionsAvailable());
        assertFalse(chosenVariant(beanie).isStockAvailable());
    }

    @Test
    public void aProductWithOneVariantIsReadyForTheCart() throws Exception {
        Product tote = parse("1008");

        assertFalse(tote.isHasOptions());
        assertTrue(tote.isEnablePlusMinusView());
        // With a single variant, optionString already holds that variant's id, so the product
        // needs no picks and is titled Default Title.
        assertEquals(tote.getVariants().get(0).variantId, tote.optionString);
        assertEquals("Default Title", tote.getOptionTitle());
    }

    @Test
    public void theQuantityStopsAtTheStock() throws Exception {
        Product tote = parse("1008");
        // Starting one below the stock, for example 4 of 5, the first increment reaches 5 and
        // succeeds. The second is refused and the quantity stays at the stock.
        tote.setQuantity(tote.getAvailableQuantity() - 1);

        assertTrue(tote.incrementQuantity());
        assertFalse(tote.incrementQuantity());
        assertEquals(Integer.valueOf(tote.getAvailableQuantity()), tote.getQuantity());
    }

    @Test
    public void shopifyTagsComeAsTextOrList() throws Exception {
        // Tags given as text are split on commas and trimmed, and the empty piece after the last
        // comma is dropped, giving [summer, cotton].
        JSONObject text = StandInStore.product("1002").put("tags", "summer, cotton ,");
        Product product = ProductParser.parseProducts(new JSONObject().put("products", new JSONArray().put(text))).get(0);

        assertEquals(2, product.tags.size());
        assertEquals("cotton", product.tags.get(1));
    }

    @Test
    public void aSearchCanLeaveOutOfStockProductsOut() throws Exception {
        JSONObject sold = StandInStore.product("1012");
        // The first variant of product 1012 is made unavailable with no inventory.
        sold.getJSONArray("variants").getJSONObject(0).put("available", false).put("inventory_quantity", 0);
        JSONObject root = new JSONObject().put("products", new JSONArray().put(sold).put(StandInStore.product("1008")));
        FeatureFlags.hideOutOfStockProducts = true;
        try {
            // The third argument decides whether the flag applies: true drops the sold-out
            // product, and false keeps both.
            assertEquals(1, ProductListParser.parseProducts(root, null, true).size());
            assertEquals(2, ProductListParser.parseProducts(root, null, false).size());
        } finally {
            // Reset in finally because the flag is static and would otherwise leak into later
            // tests.
            FeatureFlags.hideOutOfStockProducts = false;
        }
    }

    @Test
    public void anAvailabilityAnswerNamesItsVariant() throws Exception {
        List<Product> stock = ProductParser2.parseProducts(new JSONArray(
                "[{\"id\": \"1001\", \"variant_id\": \"2003\", \"available\": false}]"));

        // The answer's variant_id becomes optionString, and available false becomes
        // isStockAvailable false.
        assertEquals("2003", stock.get(0).optionString);
        assertFalse(stock.get(0).isStockAvailable);
    }
}
