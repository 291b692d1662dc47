/*
 * Every query and write goes through a DatabaseHelper chosen by orShared. The three product tables
 * share one row layout: productValues turns a Product into a row and readProducts turns rows back,
 * so a column added to one must be added to the other. A cart line is identified by the pair that
 * LINE and lineOf supply, with a null option string stored and matched as "". Restricted-quantity
 * checks read the static FeatureFlags values, so they follow the settings last loaded, and many
 * public methods only forward to another method here.
 */
package com.qualaro.robin.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.core.model.Address;
import app.core.model.FeatureFlags;
import app.data.model.Product;

/**
 * The local tables of DatabaseHelper: the cart (one line per product and selected variant, keyed
 * by product id and option string, with its custom attributes), the wishlist, recently viewed
 * products, the search history and saved addresses.
 *
 * Methods without a DatabaseHelper use the app's shared one. The order clauses the callers pass
 * (" ORDER BY timestamp DESC" or "") are fixed strings of theirs; every value goes in as a
 * parameter.
 */
public class CartHelper {

    /**
     * Selection for one cart line; its two placeholders take lineOf's values in that order.
     */
    private static final String LINE = "product_id = ? AND option_string = ?";

    /**
     * A null db means the shared helper; hasCustomAttributeColumn does not go through here and
     * needs a real one.
     */
    private static DatabaseHelper orShared(DatabaseHelper db) {
        return db != null ? db : DatabaseHelper.shared();
    }

    /**
     * Maps a null option string to "", the value productValues stores, so a product without
     * variants still finds its own line.
     */
    private static String[] lineOf(Product product) {
        return new String[]{product.productID, product.optionString == null ? "" : product.optionString};
    }

    // region Cart

    public static boolean isInCart(Product product, DatabaseHelper db) {
        try (Cursor cursor = orShared(db).getReadableDatabase().query(DatabaseHelper.TABLE_CART,
                new String[]{"quantity"}, LINE, lineOf(product), null, null, null)) {
            // True when at least one row matches; the quantity itself is not examined, so a line
            // stored with quantity 0 still counts as in the cart.
            return cursor.moveToFirst();
        }
    }

    public static boolean isInCart(Product product) {
        return isInCart(product, null);
    }

    public static boolean containsProduct(Product product) {
        return isInCart(product, null);
    }

    public static boolean isProductInCart(Product product, DatabaseHelper db) {
        return isInCart(product, db);
    }

    public static boolean contains(Product product, DatabaseHelper db) {
        return isInCart(product, db);
    }

    /** The quantity of this product and variant in the cart, 0 when it is not there. */
    public static int getCartQuantity(Product product, DatabaseHelper db) {
        try (Cursor cursor = orShared(db).getReadableDatabase().query(DatabaseHelper.TABLE_CART,
                new String[]{"quantity"}, LINE, lineOf(product), null, null, null)) {
            // The first matching row decides; an absent line gives 0, the same as a line stored
            // with quantity 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public static int getQuantityInCart(Product product, DatabaseHelper db) {
        return getCartQuantity(product, db);
    }

    /**
     * Adds the product with its quantity (at least 1), or sets the quantity of the line already
     * there. Refused (false) when the quantity is over the store's restricted cart limit.
     */
    public static boolean addToCart(Product product, DatabaseHelper db, Context context) {
        // The limit is checked on the requested quantity before the default below, so a null
        // quantity is never refused. With a limit of 5, a quantity of 6 returns false and writes
        // nothing, while a quantity of 0 passes and becomes 1.
        if (exceedsCartLimit(product.quantity)) return false;
        // This changes the caller's product as well as the stored row.
        if (product.quantity == null || product.quantity < 1) product.quantity = 1;
        ContentValues values = productValues(product);
        values.put("custom_attributes", buildCustomAttributes(product.customAttributes));
        // When the new row conflicts with a constraint of the cart table, SQLite deletes the old
        // row first, so a repeated add sets the quantity instead of summing it, and the fresh
        // timestamp moves the line to the top of a timestamp DESC order.
        orShared(db).getWritableDatabase().insertWithOnConflict(DatabaseHelper.TABLE_CART, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    public static boolean addProduct(Product product, DatabaseHelper db, Context context) {
        return addToCart(product, db, context);
    }

    public static boolean add(Product product, DatabaseHelper db, Context context) {
        return addToCart(product, db, context);
    }

    /**
     * Writes the product's current state (quantity, option title, prices, custom attributes) into
     * its cart line; a quantity of 0 or less removes the line. A line moved to another variant
     * (a quantity-break tier) is found by its former option title, prevOptionTitle.
     */
    public static void updateCartItem(Product product) {
        // Null, zero and negative quantities all mean the line is deleted; nothing else is
        // written.
        if (product.quantity == null || product.quantity <= 0) {
            removeFromCart(product);
            return;
        }
        ContentValues values = productValues(product);
        values.put("custom_attributes", buildCustomAttributes(product.customAttributes));
        // The lookup uses the former title while the values written carry the new option string
        // and title, so the line changes variant in place, and every row of that product with that
        // former title is updated. Example: a line titled "Pack of 2" moving to "Pack of 3" is
        // found by "Pack of 2" and rewritten.
        if (product.prevOptionTitle != null && !product.prevOptionTitle.isEmpty()) {
            DatabaseHelper.shared().getWritableDatabase().update(DatabaseHelper.TABLE_CART, values,
                    "product_id = ? AND option_title = ?", new String[]{product.productID, product.prevOptionTitle});
        } else {
            // Without a former title the line is found by its current product id and option
            // string; no row is created if none matches.
            DatabaseHelper.shared().getWritableDatabase().update(DatabaseHelper.TABLE_CART, values, LINE, lineOf(product));
        }
    }

    public static void updateItem(Product product) {
        updateCartItem(product);
    }

    /**
     * Sets the cart line's quantity to the product's. False when nothing changed: the line is
     * missing or the quantity is over the restricted cart limit.
     */
    public static boolean updateQuantity(Product product) {
        // Unlike addToCart, the quantity is not raised to 1 here, and a missing line is not
        // inserted.
        if (exceedsCartLimit(product.quantity)) return false;
        ContentValues values = new ContentValues();
        values.put("quantity", product.quantity);
        // Refreshing the timestamp moves the line to the top of a timestamp DESC listing.
        values.put("timestamp", System.currentTimeMillis());
        return DatabaseHelper.shared().getWritableDatabase()
                .update(DatabaseHelper.TABLE_CART, values, LINE, lineOf(product)) > 0;
    }

    public static boolean updateCartQuantity(Product product) {
        return updateQuantity(product);
    }

    /** True when the store restricts the cart quantity and this line already holds the limit. */
    public static boolean isCartLimitReached(Product product) {
        // Compares the stored quantity with >=, while exceedsCartLimit compares a requested one
        // with >. With a limit of 3, a stored 3 reports reached, a request of 3 is allowed and a
        // request of 4 is refused. A limit of 0 or less switches both checks off.
        return FeatureFlags.restrictCartLimitEnabled && FeatureFlags.restricted_cart_limit > 0
                && getCartQuantity(product, null) >= FeatureFlags.restricted_cart_limit;
    }

    public static boolean isQuantityRestricted(Product product) {
        return isCartLimitReached(product);
    }

    private static boolean exceedsCartLimit(Integer quantity) {
        // A null quantity is never over the limit.
        return FeatureFlags.restrictCartLimitEnabled && FeatureFlags.restricted_cart_limit > 0
                && quantity != null && quantity > FeatureFlags.restricted_cart_limit;
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void removeFromCart(Product product) {
        // Deletes only the line of this variant; other variants of the product stay.
        DatabaseHelper.shared().getWritableDatabase().delete(DatabaseHelper.TABLE_CART, LINE, lineOf(product));
    }

    public static void removeItem(Product product) {
        removeFromCart(product);
    }

    public static void removeProduct(Product product) {
        removeFromCart(product);
    }

    public static void remove(Product product) {
        removeFromCart(product);
    }

    public static void clearCart(DatabaseHelper db) {
        // A null where clause deletes every row of the cart table.
        orShared(db).getWritableDatabase().delete(DatabaseHelper.TABLE_CART, null, null);
    }

    public static List<Product> getCartProducts(DatabaseHelper db, String orderClause) {
        return readProducts(orShared(db), DatabaseHelper.TABLE_CART, orderClause);
    }

    public static List<Product> getFromCart(DatabaseHelper db, String orderClause) {
        return getCartProducts(db, orderClause);
    }

    /** The number of items in the cart (the sum of the lines' quantities). */
    public static Integer getCartCount(DatabaseHelper db) {
        // SQLite's TOTAL gives 0.0 rather than NULL on an empty table, so an empty cart counts 0,
        // and the double is cut to int; lines of 2 and 3 give 5.
        try (Cursor cursor = orShared(db).getReadableDatabase()
                .rawQuery("SELECT TOTAL(quantity) FROM " + DatabaseHelper.TABLE_CART, null)) {
            return cursor.moveToFirst() ? (int) cursor.getDouble(0) : 0;
        }
    }

    /** The cart's product ids joined by commas, e.g. "11,12". */
    public static String getCartProductIds(DatabaseHelper db) {
        StringBuilder ids = new StringBuilder();
        // Lines come in the order SQLite returns them, one id per line, so a product with two
        // variant lines appears twice, e.g. "11,11,12".
        for (Product product : getCartProducts(db, "")) {
            if (ids.length() > 0) ids.append(',');
            ids.append(product.productID);
        }
        return ids.toString();
    }

    /** The option title of this product's variant in the cart, "" when the product is not there. */
    public static String getCartOptionTitle(String productId, DatabaseHelper db) {
        // With several variant lines for one product, the title of the most recently written line
        // is returned.
        try (Cursor cursor = orShared(db).getReadableDatabase().query(DatabaseHelper.TABLE_CART,
                new String[]{"option_title"}, "product_id = ?", new String[]{productId}, null, null, "timestamp DESC")) {
            // A NULL title, as stored for a product whose optionTitle was null, also reads as "".
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        }
    }

    public static String getOptionTitle(String productId, DatabaseHelper db) {
        return getCartOptionTitle(productId, db);
    }

    public static boolean hasCustomAttributeColumn(DatabaseHelper db) {
        try (Cursor cursor = db.getReadableDatabase()
                .rawQuery("PRAGMA table_info(" + DatabaseHelper.TABLE_CART + ")", null)) {
            while (cursor.moveToNext()) {
                if ("custom_attributes".equals(cursor.getString(cursor.getColumnIndexOrThrow("name")))) return true;
            }
            return false;
        }
    }

    /** The stored form of a line's custom attributes. */
    public static String buildCustomAttributes(JSONObject customAttributes) {
        // A null object is stored as "{}", which readProducts reads back as null, so null survives
        // the round trip.
        return customAttributes == null ? "{}" : customAttributes.toString();
    }

    // endregion

    // region Wishlist

    public static void addToWishlist(Product product, DatabaseHelper db) {
        // Wishlist rows carry no custom attributes; a conflicting re-add replaces the row and
        // refreshes its timestamp.
        orShared(db).getWritableDatabase().insertWithOnConflict(DatabaseHelper.TABLE_WISHLIST, null,
                productValues(product), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void removeFromWishlist(String productId, DatabaseHelper db) {
        orShared(db).getWritableDatabase().delete(DatabaseHelper.TABLE_WISHLIST, "product_id = ?", new String[]{productId});
    }

    public static boolean isInWishlist(String productId, DatabaseHelper db) {
        try (Cursor cursor = orShared(db).getReadableDatabase().query(DatabaseHelper.TABLE_WISHLIST,
                new String[]{"product_id"}, "product_id = ?", new String[]{productId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    /** The wishlist, most recently added first. */
    public static ArrayList<Product> getWishlist(DatabaseHelper db) {
        ArrayList<Product> products = readProducts(orShared(db), DatabaseHelper.TABLE_WISHLIST, " ORDER BY timestamp DESC");
        // Every row of this table is a wishlisted product, so the flag is set here rather than
        // stored.
        for (Product product : products) product.isFavorite = true;
        return products;
    }

    // endregion

    // region Recently viewed

    public static void insertProduct(Product product, DatabaseHelper db) {
        // Viewing a product again replaces its row where the table's constraints make it conflict,
        // bringing it to the top of a timestamp DESC listing.
        orShared(db).getWritableDatabase().insertWithOnConflict(DatabaseHelper.TABLE_RECENTLY_VIEWED, null,
                productValues(product), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void deleteProduct(String productId, DatabaseHelper db) {
        orShared(db).getWritableDatabase().delete(DatabaseHelper.TABLE_RECENTLY_VIEWED, "product_id = ?", new String[]{productId});
    }

    public static boolean containsProduct(String productId, DatabaseHelper db) {
        try (Cursor cursor = orShared(db).getReadableDatabase().query(DatabaseHelper.TABLE_RECENTLY_VIEWED,
                new String[]{"product_id"}, "product_id = ?", new String[]{productId}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    public static List<Product> getRecentlyViewed(String orderClause, DatabaseHelper db) {
        return readProducts(orShared(db), DatabaseHelper.TABLE_RECENTLY_VIEWED, orderClause);
    }

    public static List<Product> getProducts(String orderClause, DatabaseHelper db) {
        return getRecentlyViewed(orderClause, db);
    }

    // endregion

    // region Search history

    /** Records a search; searching the same words again moves them up and counts them. */
    public static void saveSearch(String keyword, int count, DatabaseHelper db) {
        String key = keyword.trim();
        // Trimmed so " shoes " and "shoes" are one entry; blank input is dropped.
        if (key.isEmpty()) return;
        SQLiteDatabase database = orShared(db).getWritableDatabase();
        // First makes sure a row exists with count 0, then adds to it. This keeps a single row
        // only where keyword is unique in the table, since otherwise INSERT OR IGNORE has nothing
        // to conflict with. Saving "shoes" with count 1 twice then leaves count 2 and the latest
        // timestamp.
        database.execSQL("INSERT OR IGNORE INTO " + DatabaseHelper.TABLE_SEARCH_HISTORY + " (keyword, count, timestamp) VALUES (?, 0, 0)",
                new Object[]{key});
        database.execSQL("UPDATE " + DatabaseHelper.TABLE_SEARCH_HISTORY + " SET count = count + ?, timestamp = ? WHERE keyword = ?",
                new Object[]{count, System.currentTimeMillis(), key});
    }

    public static void saveSearchHistory(String keyword, int count, DatabaseHelper db) {
        saveSearch(keyword, count, db);
    }

    public static List<String> getRecentSearches(String orderClause, DatabaseHelper db) {
        List<String> keywords = new ArrayList<>();
        // The order clause is appended as it stands right after the table name, so it must begin
        // with a space or be empty.
        try (Cursor cursor = orShared(db).getReadableDatabase()
                .rawQuery("SELECT keyword FROM " + DatabaseHelper.TABLE_SEARCH_HISTORY + orderClause, null)) {
            while (cursor.moveToNext()) keywords.add(cursor.getString(0));
        }
        return keywords;
    }

    public static List<String> getSearchHistory(String orderClause, DatabaseHelper db) {
        return getRecentSearches(orderClause, db);
    }

    // endregion

    // region Addresses

    /** Saves a new address (giving it an id) or replaces the saved one with the same id. */
    public static boolean saveShippingAddress(Address address, DatabaseHelper db) {
        // The id is set on the caller's object before serialising, so the stored JSON and the
        // address_id column hold the same value.
        if (address.getAddressID() == null || address.getAddressID().isEmpty()) {
            address.setAddressID(UUID.randomUUID().toString());
        }
        ContentValues values = new ContentValues();
        values.put("address_id", address.getAddressID());
        values.put("data", new Gson().toJson(address));
        values.put("timestamp", System.currentTimeMillis());
        // insertWithOnConflict returns -1 on failure, which becomes false. Re-saving an address
        // gives it a new timestamp, so it moves to the end of the default order.
        return orShared(db).getWritableDatabase().insertWithOnConflict(DatabaseHelper.TABLE_ADDRESSES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    /** The saved addresses, oldest first. */
    public static List<Address> getAddresses(String orderClause, DatabaseHelper db) {
        List<Address> addresses = new ArrayList<>();
        // Only a null or empty clause gets the timestamp-ascending default; any other clause is
        // used as it stands.
        String order = orderClause == null || orderClause.isEmpty() ? " ORDER BY timestamp" : orderClause;
        try (Cursor cursor = orShared(db).getReadableDatabase()
                .rawQuery("SELECT data FROM " + DatabaseHelper.TABLE_ADDRESSES + order, null)) {
            // Each row's data column holds the Gson JSON written by saveShippingAddress, which is
            // read back into an Address.
            Gson gson = new Gson();
            while (cursor.moveToNext()) addresses.add(gson.fromJson(cursor.getString(0), Address.class));
        }
        return addresses;
    }

    public static List<Address> loadAddresses(String orderClause, DatabaseHelper db) {
        return getAddresses(orderClause, db);
    }

    public static void deleteAddress(String addressId, DatabaseHelper db) {
        orShared(db).getWritableDatabase().delete(DatabaseHelper.TABLE_ADDRESSES, "address_id = ?", new String[]{addressId});
    }

    // endregion

    // region Product rows

    private static ContentValues productValues(Product product) {
        // Shared by the cart, wishlist and recently viewed tables; every write stamps the current
        // time, which the timestamp orders rely on.
        ContentValues values = new ContentValues();
        values.put("product_id", product.productID);
        // Stored as "" rather than NULL so the equality in LINE can match it, since NULL never
        // equals anything in SQL.
        values.put("option_string", product.optionString == null ? "" : product.optionString);
        values.put("option_title", product.optionTitle);
        values.put("name", product.name);
        values.put("vendor", product.vendor);
        values.put("handle", product.handle);
        values.put("product_type", product.productType);
        values.put("sku", product.sku);
        values.put("image_url", product.imageUrl);
        values.put("selling_price", product.sellingPrice);
        values.put("original_price", product.originalSellingPrice);
        values.put("retail_price", product.retailPrice);
        values.put("quantity", product.quantity);
        values.put("available_quantity", product.availableQuantity);
        // Booleans become 1 and 0; readProducts reads back true only for 1.
        values.put("stock_available", product.isStockAvailable ? 1 : 0);
        values.put("weight", product.weight);
        values.put("min_quantity", product.min_inventory_quantity);
        values.put("max_quantity", product.max_inventory_quantity);
        values.put("multiple", product.multiple);
        values.put("extra_values", product.extra_values);
        values.put("hidden_product", product.hiddenProduct ? 1 : 0);
        values.put("timestamp", System.currentTimeMillis());
        return values;
    }

    /**
     * Columns are read by name with getColumnIndexOrThrow, so each table passed in must have every
     * product column that productValues writes; only custom_attributes is optional.
     */
    private static ArrayList<Product> readProducts(DatabaseHelper db, String table, String orderClause) {
        ArrayList<Product> products = new ArrayList<>();
        // A null clause becomes "", leaving no ORDER BY and so SQLite's own row order.
        String order = orderClause == null ? "" : orderClause;
        try (Cursor c = db.getReadableDatabase().rawQuery("SELECT * FROM " + table + order, null)) {
            while (c.moveToNext()) {
                Product product = new Product();
                product.productID = text(c, "product_id");
                product.optionString = text(c, "option_string");
                product.optionTitle = text(c, "option_title");
                product.name = text(c, "name");
                product.vendor = text(c, "vendor");
                product.handle = text(c, "handle");
                product.productType = text(c, "product_type");
                product.sku = text(c, "sku");
                product.imageUrl = text(c, "image_url");
                // Numeric columns are read without a NULL check, unlike min_quantity, max_quantity
                // and multiple, which keep null apart from 0 through integer().
                product.sellingPrice = c.getFloat(c.getColumnIndexOrThrow("selling_price"));
                product.originalSellingPrice = c.getFloat(c.getColumnIndexOrThrow("original_price"));
                product.retailPrice = c.getFloat(c.getColumnIndexOrThrow("retail_price"));
                product.quantity = c.getInt(c.getColumnIndexOrThrow("quantity"));
                product.availableQuantity = c.getInt(c.getColumnIndexOrThrow("available_quantity"));
                product.isStockAvailable = c.getInt(c.getColumnIndexOrThrow("stock_available")) == 1;
                product.weight = c.getFloat(c.getColumnIndexOrThrow("weight"));
                product.min_inventory_quantity = integer(c, "min_quantity");
                product.max_inventory_quantity = integer(c, "max_quantity");
                product.multiple = integer(c, "multiple");
                product.extra_values = text(c, "extra_values");
                product.hiddenProduct = c.getInt(c.getColumnIndexOrThrow("hidden_product")) == 1;
                // getColumnIndex gives -1 when the table has no such column, so a table without it
                // leaves customAttributes at Product's default.
                int attributes = c.getColumnIndex("custom_attributes");
                if (attributes >= 0 && !c.isNull(attributes)) {
                    try {
                        JSONObject stored = new JSONObject(c.getString(attributes));
                        // no attributes read back as none (null), as the cart rows expect
                        product.customAttributes = stored.length() == 0 ? null : stored;
                    } catch (Exception e) {
                        // Unparseable stored text is treated as no attributes rather than failing
                        // the whole read.
                        product.customAttributes = null;
                    }
                }
                products.add(product);
            }
        }
        return products;
    }

    /**
     * NULL text reads as "", so a null field written by productValues comes back as "", not null.
     */
    private static String text(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? "" : c.getString(index);
    }

    /**
     * Keeps NULL as null, so an unset limit stays distinct from 0.
     */
    private static Integer integer(Cursor c, String column) {
        int index = c.getColumnIndexOrThrow(column);
        return c.isNull(index) ? null : c.getInt(index);
    }

    // endregion
}
