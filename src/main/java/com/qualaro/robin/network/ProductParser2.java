package com.qualaro.robin.network;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import app.core.model.AppConfig;
import app.core.model.Country;
import app.core.model.FeatureFlags;
import app.core.model.PageConfig;
import app.core.model.ProductVariant;
import app.data.model.ArticleItem;
import app.data.model.Category;
import app.data.model.CollectionItem;
import app.data.model.PageResult;
import app.data.model.Product;
import model.DeliveryInfo;
import store.data.model.FilterItem;
import store.core.features.ChatWidget;

/**
 * Reads the store's settings (GET /api/v2/storedata) into AppConfig and FeatureFlags, the page
 * configs they hold, and the smaller answers of search, countries, filters and delivery checks.
 *
 * The storedata answer (stubs/backend/data/store.json, described in README.md beside it):
 * {"status": "success", "app_config": {AppConfig field: value}, "feature_flags": {FeatureFlags
 * field: value}, "chat": {ChatWidget field: value}, "fonts": {...}, "pages": {handle: page},
 * "categories": [...]}. Settings are named as the fields they set; a page and its widgets are
 * named as PageConfig's and Widget's setters.
 */
public class ProductParser2 {

    /** AppConfig values that come with the build (robin-settings.properties), never from a store. */
    private static final Set<String> BUILD_SETTINGS = new HashSet<>(Arrays.asList(
            "APP_ID", "APP_NAME", "BASE_API_URL", "RETROFIT_BASE_API_URL", "OTP_LOGIN_BASE_API_URL",
            "STORE_PLATFORM", "STORE_URL", "SHOPIFY_DOMAIN", "SHOPIFY_STOREFRONT_ACCESSTOKEN",
            "QUALARO_VERSION", "HAS_PREVIEW_MODE_ENABLED", "PACKAGE_NAME"));

    /** Keys holding image, video or form addresses, which may be relative to the maker's server. */
    private static final Set<String> URL_KEYS = new HashSet<>(Arrays.asList(
            "imageUrl", "imageurl", "image_url", "thumbnail_image", "icon", "videoUrl", "APP_LOGO_URL",
            "OUT_OF_STOCK_IMAGE_URL", "globalPlaceholderURL", "formSubmitUrl"));

    /**
     * Takes a storedata answer. False when it isn't one (no answer, status other than "success",
     * no app_config): the store id is wrong. Whether the store may open (active, maintenance,
     * launching soon, locked routes, geo choice) is then read from AppConfig and FeatureFlags.
     */
    public static boolean parseStoreConfig(JSONObject response, Context context) {
        if (response == null || !"success".equals(response.optString("status"))
                || response.optJSONObject("app_config") == null) {
            return false;
        }
        resolveUrls(response);
        FeatureFlags.rootJson = response;
        fillStatics(AppConfig.class, response.optJSONObject("app_config"), BUILD_SETTINGS);
        fillStatics(FeatureFlags.class, response.optJSONObject("feature_flags"), new HashSet<String>());
        fillStatics(ChatWidget.class, response.optJSONObject("chat"), new HashSet<String>());
        if (FeatureFlags.addonConfigJson == null) FeatureFlags.addonConfigJson = new JSONObject();
        AppConfig.ADD_ON_CONFIG = FeatureFlags.addonConfigJson;

        JSONObject pages = response.optJSONObject("pages");
        AppConfig.DEFAULT_PAGES_JSON = pages == null ? new JSONObject() : pages;
        FeatureFlags.pagesJson = AppConfig.DEFAULT_PAGES_JSON;
        loadCategories();
        if (context instanceof Activity) {
            AppConfig.initFonts(response, (Activity) context);
        }
        return true;
    }

    /** Pull to refresh: the settings fetched again. */
    public static void parseAppConfig(JSONObject response, Context context) {
        parseStoreConfig(response, context);
    }

    /** The settings of the store (country) just chosen. */
    public static void handleResponse(JSONObject response, Context context) {
        parseStoreConfig(response, context);
    }

    /** The drawer's category tree from the loaded settings ("categories", Category's members). */
    public static void loadCategories() {
        List<Category> categories = new ArrayList<>();
        JSONArray array = FeatureFlags.rootJson == null ? null : FeatureFlags.rootJson.optJSONArray("categories");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json != null) categories.add((Category) toBean(Category.class, json));
        }
        FeatureFlags.categories = categories;
    }

    /**
     * The page with this handle ("home", "home-drawer", a page's handle). A store without it gets
     * an empty page (no widgets).
     */
    public static PageConfig parsePageConfig(String handle) {
        JSONObject page = AppConfig.DEFAULT_PAGES_JSON.optJSONObject(handle);
        return page == null ? new PageConfig() : (PageConfig) toBean(PageConfig.class, page);
    }

    public static PageConfig loadPageConfig(String pageName) {
        return parsePageConfig(pageName);
    }

    public static PageConfig getPageByHandle(String handle) {
        return parsePageConfig(handle);
    }

    /** Products served inside the settings (a product row widget's data). */
    public static List<Product> parseProducts(JSONArray array) {
        return ProductParser.parseProducts(array);
    }

    public static List<Product> parseProducts(JSONArray array, Context context) {
        return parseProducts(array);
    }

    /** The variants of a product answer ({"products": [product]} or a product). */
    public static List<ProductVariant> parseVariants(JSONObject json) {
        List<Product> products = ProductParser.parseProducts(json);
        if (products.isEmpty() && json != null) products.add(ProductParser.parseProduct(json));
        return products.isEmpty() ? new ArrayList<ProductVariant>() : products.get(0).getVariants();
    }

    /** Countries of the address form: {"countries": [{name, code, provinces: [{name, code}]}]}. */
    public static List<Country> parseCountries(JSONObject json) {
        List<Country> countries = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray("countries");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            Country country = new Country(item.optString("name"), item.optString("code"));
            JSONArray provinces = item.optJSONArray("provinces");
            for (int j = 0; provinces != null && j < provinces.length(); j++) {
                JSONObject province = provinces.optJSONObject(j);
                country.getProvincesList().add(new Country.Province(province.optString("name"), province.optString("code")));
            }
            countries.add(country);
        }
        return countries;
    }

    // Search suggestions: {"products": [...], "keywords": [...], "collections": [{title, handle}],
    // "articles": [{title, handle, blog_handle, type}], "pages": [{title, url, type}]}

    public static List<String> parseKeywords(JSONObject json) throws JSONException {
        ArrayList<String> keywords = new ArrayList<>();
        JSONArray array = json.optJSONArray("keywords");
        for (int i = 0; array != null && i < array.length(); i++) keywords.add(array.getString(i));
        return keywords;
    }

    public static List<CollectionItem> parseCollections(JSONObject json) {
        ArrayList<CollectionItem> collections = new ArrayList<>();
        JSONArray array = json.optJSONArray("collections");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            collections.add(new CollectionItem(item.optString("title"), item.optString("handle")));
        }
        return collections;
    }

    public static List<ArticleItem> parseArticles(JSONObject json) {
        ArrayList<ArticleItem> articles = new ArrayList<>();
        JSONArray array = json.optJSONArray("articles");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            articles.add(new ArticleItem(item.optString("title"), item.optString("type", "blog_article"),
                    item.optString("handle"), item.optString("blog_handle")));
        }
        return articles;
    }

    public static List<PageResult> parsePages(JSONObject json) {
        ArrayList<PageResult> pages = new ArrayList<>();
        JSONArray array = json.optJSONArray("pages");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            pages.add(new PageResult(item.optString("title"), item.optString("type", "url"), item.optString("url")));
        }
        return pages;
    }

    /**
     * The filters of a listing answer ({"filters": [{title, alias, type, single_select,
     * values: [{name, alias, count, selected}], range: {min, max}}]}) become the filter screen's
     * list. An answer without "filters" leaves the list as it was.
     */
    public static void parseFilters(JSONObject root) {
        JSONArray array = root == null ? null : root.optJSONArray("filters");
        if (array == null) return;
        List<FilterItem> filters = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) continue;
            FilterItem filter = new FilterItem();
            filter.setFilterTitle(json.optString("title"));
            filter.setFilterAlias(json.optString("alias"));
            filter.setType(json.optString("type", "checkbox"));
            filter.setSingleSelectEnabled(json.optBoolean("single_select"));
            JSONArray values = json.optJSONArray("values");
            for (int j = 0; values != null && j < values.length(); j++) {
                JSONObject value = values.optJSONObject(j);
                filter.getFilterValues().add(new FilterItem.FilterValue(value.optString("name"),
                        value.optString("alias"), value.optInt("count"), value.optBoolean("selected")));
            }
            JSONObject range = json.optJSONObject("range");
            if (range != null) {
                filter.setRange(new FilterItem.FilterRange(range.optDouble("min", 0), range.optDouble("max", 0)));
            }
            filters.add(filter);
        }
        // The filter screen keeps the list in its static "filters"; it is set by name so that
        // parsing doesn't depend on the screens being built.
        try {
            Class.forName("com.qualaro.robin.activity.FilterActivity").getField("filters").set(null, filters);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A delivery check answer: {"status": "success", "data": [{available, message}]}. */
    public static List<DeliveryInfo> parse(JSONObject json) {
        List<DeliveryInfo> rows = new ArrayList<>();
        JSONArray array = json == null ? null : json.optJSONArray("data");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) continue;
            DeliveryInfo row = new DeliveryInfo();
            row.setAvailable(item.optBoolean("available"));
            row.setMessage(item.optString("message"));
            rows.add(row);
        }
        return rows;
    }

    public static List<DeliveryInfo> parseMediaItems(JSONObject json) {
        return parse(json);
    }

    // ------------------------------------------------------------------ settings to objects

    /** Relative image and video addresses in the settings point at the maker's server. */
    private static void resolveUrls(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Iterator<String> keys = object.keys();
            List<String> names = new ArrayList<>();
            while (keys.hasNext()) names.add(keys.next());
            for (String key : names) {
                Object value = object.opt(key);
                if (value instanceof String && URL_KEYS.contains(key)) {
                    try {
                        object.put(key, ProductParser.resolveUrl((String) value));
                    } catch (JSONException ignored) {
                    }
                } else {
                    resolveUrls(value);
                }
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) resolveUrls(((JSONArray) json).opt(i));
        }
    }

    /** Sets the public static fields of holder named by the keys of values. */
    private static void fillStatics(Class<?> holder, JSONObject values, Set<String> skip) {
        if (values == null) return;
        Iterator<String> keys = values.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (skip.contains(key)) continue;
            try {
                Field field = holder.getField(key);
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.set(null, convert(values.get(key), field.getType(), field.getGenericType()));
                }
            } catch (NoSuchFieldException e) {
                // a setting this version of the app doesn't know
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A new model object whose public fields or setters are named by the keys of json. */
    private static Object toBean(Class<?> type, JSONObject json) {
        try {
            Object bean = type.getConstructor().newInstance();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    setMember(bean, key, json.get(key));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return bean;
        } catch (Exception e) {
            throw new IllegalArgumentException("cannot read " + type.getSimpleName(), e);
        }
    }

    private static void setMember(Object bean, String key, Object raw) throws Exception {
        try {
            Field field = bean.getClass().getField(key);
            if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.set(bean, convert(raw, field.getType(), field.getGenericType()));
                return;
            }
        } catch (NoSuchFieldException ignored) {
        }
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method method : bean.getClass().getMethods()) {
            if (method.getName().equals(setter) && method.getParameterTypes().length == 1) {
                method.invoke(bean, convert(raw, method.getParameterTypes()[0], method.getGenericParameterTypes()[0]));
                return;
            }
        }
    }

    /** A JSON value as the type of the member it goes to. */
    private static Object convert(Object raw, Class<?> type, Type generic) throws Exception {
        if (raw == JSONObject.NULL) return type.isPrimitive() ? convert(0, type, type) : null;
        if (type == boolean.class || type == Boolean.class) {
            return raw instanceof Boolean ? raw : Boolean.parseBoolean(raw.toString());
        }
        if (type == int.class || type == Integer.class) return (int) Double.parseDouble(raw.toString());
        if (type == long.class || type == Long.class) return (long) Double.parseDouble(raw.toString());
        if (type == float.class || type == Float.class) return Float.parseFloat(raw.toString());
        if (type == double.class || type == Double.class) return Double.parseDouble(raw.toString());
        if (type == String.class) return raw.toString();
        if (type == JSONObject.class || type == JSONArray.class) {
            if (!type.isInstance(raw)) throw new JSONException("expected " + type.getSimpleName());
            return raw;
        }
        if (List.class.isAssignableFrom(type) && raw instanceof JSONArray && generic instanceof ParameterizedType) {
            Type itemType = ((ParameterizedType) generic).getActualTypeArguments()[0];
            Class<?> itemClass = itemType instanceof Class ? (Class<?>) itemType
                    : (Class<?>) ((ParameterizedType) itemType).getRawType();
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) raw).length(); i++) {
                list.add(convert(((JSONArray) raw).get(i), itemClass, itemType));
            }
            return list;
        }
        // The app's own models by their members; other (Kotlin data) classes as Gson reads them
        if (raw instanceof JSONObject && !type.getName().startsWith("com.") && !type.getName().startsWith("java")) {
            return toBean(type, (JSONObject) raw);
        }
        return new Gson().fromJson(raw.toString(), generic);
    }
}
