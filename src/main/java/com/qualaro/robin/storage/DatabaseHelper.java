package com.qualaro.robin.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's local SQLite database: the cart, the wishlist, recently viewed products, the search
 * history and the addresses saved on this device. CartHelper reads and writes its tables.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    static final String DB_NAME = "robin.db";
    static final int DB_VERSION = 1;

    static final String TABLE_CART = "cart";
    static final String TABLE_WISHLIST = "wishlist";
    static final String TABLE_RECENTLY_VIEWED = "recently_viewed";
    static final String TABLE_SEARCH_HISTORY = "search_history";
    static final String TABLE_ADDRESSES = "addresses";

    // Columns of a product row, shared by the cart, the wishlist and recently viewed
    private static final String PRODUCT_COLUMNS = "product_id TEXT NOT NULL, option_string TEXT NOT NULL DEFAULT '', "
            + "option_title TEXT, name TEXT, vendor TEXT, handle TEXT, product_type TEXT, sku TEXT, image_url TEXT, "
            + "selling_price REAL, original_price REAL, retail_price REAL, quantity INTEGER, available_quantity INTEGER, "
            + "stock_available INTEGER, weight REAL, min_quantity INTEGER, max_quantity INTEGER, multiple INTEGER, "
            + "extra_values TEXT, hidden_product INTEGER, timestamp INTEGER";

    private static Context appContext;
    private static DatabaseHelper shared;

    public DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        if (appContext != context.getApplicationContext()) {
            appContext = context.getApplicationContext();
            shared = null;
        }
    }

    /** The helper of callers that pass no database, on the application's context. */
    static synchronized DatabaseHelper shared() {
        if (shared == null) shared = new DatabaseHelper(appContext);
        return shared;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_CART + " (" + PRODUCT_COLUMNS
                + ", custom_attributes VARCHAR DEFAULT '{}', PRIMARY KEY (product_id, option_string))");
        db.execSQL("CREATE TABLE " + TABLE_WISHLIST + " (" + PRODUCT_COLUMNS + ", PRIMARY KEY (product_id))");
        db.execSQL("CREATE TABLE " + TABLE_RECENTLY_VIEWED + " (" + PRODUCT_COLUMNS + ", PRIMARY KEY (product_id))");
        db.execSQL("CREATE TABLE " + TABLE_SEARCH_HISTORY
                + " (keyword TEXT PRIMARY KEY, count INTEGER NOT NULL DEFAULT 0, timestamp INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_ADDRESSES
                + " (address_id TEXT PRIMARY KEY, data TEXT NOT NULL, timestamp INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Opens (and on first use creates) the database; a failure comes as an IOException. */
    public void createDatabase() throws IOException {
        try {
            getWritableDatabase();
        } catch (RuntimeException e) {
            throw new IOException("cannot open " + DB_NAME, e);
        }
    }

    public void prepareDatabase() throws IOException {
        createDatabase();
    }

    public void open() throws IOException {
        createDatabase();
    }

    /** True when the database can be read and written. */
    public boolean isDatabaseReady() {
        try {
            return getWritableDatabase().isOpen();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isOpen() {
        return isDatabaseReady();
    }

    public boolean isAvailable() {
        return isDatabaseReady();
    }

    public boolean isReady() {
        return isDatabaseReady();
    }

    public boolean isDatabaseAvailable() {
        return isDatabaseReady();
    }

    /** True when the wishlist holds a product. */
    public boolean hasItems() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT 1 FROM " + TABLE_WISHLIST + " LIMIT 1", null)) {
            return cursor.moveToFirst();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** True when the cart table predates the custom_attributes column. */
    public boolean needsUpgrade() {
        return !CartHelper.hasCustomAttributeColumn(this);
    }
}
