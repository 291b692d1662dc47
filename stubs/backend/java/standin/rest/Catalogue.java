// Stand-in for the maker's product catalogue service: Shopify products as its REST API lists them, searched, filtered, sorted and paged.
package standin.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.awt.Color;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The catalogue is store.json's "products" (in that shape) and "collections"; the drawer's
 * categories (storedata.categories) name collections by their links. rest.json adds when each
 * product was created, the blogs and the pages. Picture addresses are answered absolute.
 */
class Catalogue {

    static class Variant {
        String id;
        String title;
        BigDecimal price;
        int inventory;
    }

    static class Item {
        JsonObject json;
        String id;
        String title;
        String handle;
        String vendor;
        String type;
        String body;
        String created;
        String picture;
        List<String> tags = new ArrayList<>();
        List<Variant> variants = new ArrayList<>();

        Variant start() {
            for (Variant v : variants) if (v.inventory > 0) return v;
            return variants.get(0);
        }

        boolean available() {
            return start().inventory > 0;
        }

        BigDecimal price() {
            return start().price;
        }
    }

    final Map<String, Item> products = new LinkedHashMap<>();
    final List<JsonObject> collections = new ArrayList<>();
    /** Category id to the collection handle it links to. */
    final Map<String, String> categories = new LinkedHashMap<>();
    final List<JsonObject> blogs = new ArrayList<>();
    final List<JsonObject> pages = new ArrayList<>();
    private final int pageSize;
    /** Average rating and review count of a product id. */
    Function<String, double[]> ratings = id -> new double[]{0, 0};

    Catalogue(JsonObject store, JsonObject rest) {
        pageSize = rest.get("pageSize").getAsInt();
        JsonObject created = rest.getAsJsonObject("created");
        for (JsonElement e : store.getAsJsonArray("products")) {
            JsonObject p = e.getAsJsonObject();
            Item item = new Item();
            item.json = p;
            item.id = p.get("id").getAsString();
            item.title = p.get("title").getAsString();
            item.handle = p.get("handle").getAsString();
            item.vendor = p.get("vendor").getAsString();
            item.type = p.get("product_type").getAsString();
            item.body = p.get("body_html").getAsString();
            item.created = created.get(item.id).getAsString();
            item.picture = p.get("image").getAsString();
            JsonElement tags = p.get("tags");
            if (tags.isJsonArray()) {
                for (JsonElement t : tags.getAsJsonArray()) item.tags.add(t.getAsString());
            } else {
                for (String t : tags.getAsString().split(",")) if (!t.trim().isEmpty()) item.tags.add(t.trim());
            }
            for (JsonElement ve : p.getAsJsonArray("variants")) {
                JsonObject v = ve.getAsJsonObject();
                Variant variant = new Variant();
                variant.id = v.get("id").getAsString();
                variant.title = v.get("title").getAsString();
                variant.price = v.get("price").getAsBigDecimal();
                variant.inventory = v.get("inventory_quantity").getAsInt();
                item.variants.add(variant);
            }
            products.put(item.id, item);
        }
        for (JsonElement c : store.getAsJsonArray("collections")) collections.add(c.getAsJsonObject());
        addCategories(store.getAsJsonObject("storedata").getAsJsonArray("categories"));
        for (JsonElement b : rest.getAsJsonArray("blogs")) blogs.add(b.getAsJsonObject());
        for (JsonElement p : rest.getAsJsonArray("pages")) pages.add(p.getAsJsonObject());
    }

    private void addCategories(JsonArray array) {
        for (JsonElement e : array) {
            JsonObject category = e.getAsJsonObject();
            String link = category.get("value").getAsString();
            if (link.startsWith("/collections/")) categories.put(category.get("categoryId").getAsString(), link.substring(13));
            addCategories(category.getAsJsonArray("childArray"));
        }
    }

    // ----- single products -----

    Item byVariant(String variantId) {
        for (Item item : products.values()) {
            for (Variant v : item.variants) if (v.id.equals(variantId)) return item;
        }
        return null;
    }

    static Variant variant(Item item, String variantId) {
        for (Variant v : item.variants) if (v.id.equals(variantId)) return v;
        return null;
    }

    /** A picture address of the data ("/images/p1.png") as the app fetches it from this server. */
    static String absolute(String base, String address) {
        return address.startsWith("/") ? base + "/api" + address : address;
    }

    static String sku(Item item, Variant v) {
        for (JsonElement e : item.json.getAsJsonArray("variants")) {
            if (e.getAsJsonObject().get("id").getAsString().equals(v.id)) return e.getAsJsonObject().get("sku").getAsString();
        }
        return "";
    }

    /** The product as the maker's API answers it, with its rating from the reviews. */
    JsonObject json(Item item, String base) {
        JsonObject p = item.json.deepCopy();
        p.addProperty("image", absolute(base, item.picture));
        for (JsonElement image : p.getAsJsonArray("images")) {
            JsonObject picture = image.getAsJsonObject();
            picture.addProperty("src", absolute(base, picture.get("src").getAsString()));
        }
        p.addProperty("created_at", item.created);
        double[] rating = ratings.apply(item.id);
        p.addProperty("rating", rating[0]);
        p.addProperty("review_count", (int) rating[1]);
        return p;
    }

    JsonArray jsonList(List<Item> items, String base) {
        JsonArray array = new JsonArray();
        for (Item item : items) array.add(json(item, base));
        return array;
    }

    /** The collection with this handle; "all" holds every product. */
    JsonObject collection(String handle) {
        for (JsonObject c : collections) if (c.get("handle").getAsString().equals(handle)) return c;
        if (!handle.equals("all")) return null;
        JsonObject all = new JsonObject();
        all.addProperty("handle", "all");
        all.addProperty("title", "All products");
        all.addProperty("image", "/images/all.png");
        all.addProperty("description", "");
        JsonArray ids = new JsonArray();
        for (String id : products.keySet()) ids.add(id);
        all.add("product_ids", ids);
        return all;
    }

    /** The id of a collection: that of the category linking to it, else its handle. */
    String collectionId(String handle) {
        for (Map.Entry<String, String> e : categories.entrySet()) if (e.getValue().equals(handle)) return e.getKey();
        return handle;
    }

    List<Item> members(JsonObject collection) {
        List<Item> items = new ArrayList<>();
        for (JsonElement id : collection.getAsJsonArray("product_ids")) items.add(products.get(id.getAsString()));
        return items;
    }

    // ----- listings -----

    /** Lower-case words of a text, HTML tags left out. */
    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        for (String w : text.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty()) words.add(w);
        }
        return words;
    }

    /**
     * How well a product matches the query: every query word must begin a word of the product;
     * a match in the title weighs 3, in tags, type or vendor 2, elsewhere 1. 0 means no match.
     */
    static int score(Item item, String query) {
        List<String> title = words(item.title);
        List<String> labels = words(String.join(" ", item.tags) + " " + item.type + " " + item.vendor);
        StringBuilder rest = new StringBuilder(item.body);
        for (Variant v : item.variants) rest.append(' ').append(v.title);
        List<String> other = words(rest.toString());
        int score = 0;
        for (String q : words(query)) {
            int best = prefixOf(q, title) ? 3 : prefixOf(q, labels) ? 2 : prefixOf(q, other) ? 1 : 0;
            if (best == 0) return 0;
            score += best;
        }
        return score;
    }

    private static boolean prefixOf(String q, List<String> words) {
        for (String w : words) if (w.startsWith(q)) return true;
        return false;
    }

    /**
     * GET /v1/products: the products chosen by ids, productID, product_handle, category_id,
     * collection, vendor or q, then filtered ("filter": {alias: value or [values]}, price as
     * "min:max"), sorted (relevance, recent, pricea, priced, titlea, titled) and paged (page, or
     * the cursor of the previous answer). Null when the product, collection or category asked for
     * doesn't exist.
     */
    JsonObject list(Map<String, String> q, String base) {
        List<Item> chosen = new ArrayList<>();
        JsonObject answer = new JsonObject();
        JsonObject collection = null;
        Map<Item, Integer> scores = new LinkedHashMap<>();
        if (!q.getOrDefault("ids", "").isEmpty()) {
            for (String id : q.get("ids").split(",")) {
                Item item = products.get(id.trim());
                if (item != null) chosen.add(item);
            }
        } else if (!q.getOrDefault("product_handle", "").isEmpty() || !q.getOrDefault("productID", "").isEmpty()) {
            Item item = products.get(q.getOrDefault("productID", ""));
            for (Item p : products.values()) if (p.handle.equals(q.getOrDefault("product_handle", ""))) item = p;
            if (item == null) return null;
            chosen.add(item);
        } else if (q.containsKey("category_id") || q.containsKey("collection")) {
            String handle = q.containsKey("collection") ? q.get("collection") : categories.get(q.get("category_id"));
            collection = handle == null ? null : collection(handle);
            if (collection == null) return null;
            chosen.addAll(members(collection));
            answer.addProperty("title", collection.get("title").getAsString());
            answer.addProperty("collectionid", collectionId(handle));
            answer.addProperty("collection_image", absolute(base, collection.get("image").getAsString()));
            answer.addProperty("collection_description", collection.get("description").getAsString());
        } else if (q.containsKey("vendor")) {
            for (Item p : products.values()) if (p.vendor.equalsIgnoreCase(q.get("vendor"))) chosen.add(p);
        } else if (q.containsKey("q")) {
            for (Item p : products.values()) {
                int s = score(p, q.get("q"));
                if (s > 0) scores.put(p, s);
            }
            chosen.addAll(scores.keySet());
        } else {
            chosen.addAll(products.values());
        }

        JsonObject filter = parseFilter(q.getOrDefault("filter", ""));
        answer.add("filters", facets(chosen, filter));
        List<Item> kept = new ArrayList<>();
        for (Item item : chosen) if (passes(item, filter)) kept.add(item);
        sort(kept, q.getOrDefault("sort", ""), scores);

        String cursor = q.getOrDefault("cursor", "");
        int page = Math.max(1, Integer.parseInt(cursor.isEmpty() ? q.getOrDefault("page", "1") : cursor));
        int from = Math.min(kept.size(), (page - 1) * pageSize);
        int to = Math.min(kept.size(), from + pageSize);
        boolean more = to < kept.size();
        JsonArray list = jsonList(kept.subList(from, to), base);
        if (!q.getOrDefault("product_handle", "").isEmpty() || !q.getOrDefault("productID", "").isEmpty()) {
            // a product's own page takes its rating from the reviews (GET /v1/reviews), as review apps give it
            for (JsonElement p : list) {
                p.getAsJsonObject().remove("rating");
                p.getAsJsonObject().remove("review_count");
            }
        }
        String variantId = q.getOrDefault("variant_id", "");
        if (!variantId.isEmpty() && list.size() == 1 && variant(kept.get(from), variantId) != null) {
            list.get(0).getAsJsonObject().addProperty("variant_id", variantId);
        }
        answer.add("products", list);
        answer.addProperty("count", kept.size());
        answer.addProperty("cursor", more ? String.valueOf(page + 1) : "");
        answer.addProperty("hasNextPage", more);
        if ("true".equals(q.get("suggestions"))) suggest(q.getOrDefault("q", ""), answer, chosen);
        return answer;
    }

    private static JsonObject parseFilter(String text) {
        if (text.trim().isEmpty()) return new JsonObject();
        JsonElement json = JsonParser.parseString(text);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static List<String> values(JsonElement value) {
        List<String> list = new ArrayList<>();
        if (value.isJsonArray()) {
            for (JsonElement v : value.getAsJsonArray()) list.add(v.getAsString());
        } else {
            list.add(value.getAsString());
        }
        return list;
    }

    /**
     * The values a product offers under a filter alias: its type, its vendor, or (an option's
     * name in lower case) the values of that option its variants in stock have.
     */
    private static Set<String> facet(Item item, String alias) {
        Set<String> set = new LinkedHashSet<>();
        if (alias.equals("product_type")) set.add(item.type);
        if (alias.equals("vendor")) set.add(item.vendor);
        JsonArray options = item.json.getAsJsonArray("options");
        for (int i = 0; i < options.size(); i++) {
            if (!options.get(i).getAsJsonObject().get("name").getAsString().toLowerCase(Locale.ROOT).equals(alias)) continue;
            for (Variant v : item.variants) {
                String[] parts = v.title.split(" / ");
                if (v.inventory > 0 && parts.length > i) set.add(parts[i]);
            }
        }
        return set;
    }

    private static boolean passes(Item item, JsonObject filter) {
        for (String alias : filter.keySet()) {
            List<String> wanted = values(filter.get(alias));
            if (alias.equals("price")) {
                for (String range : wanted) {
                    String[] bounds = range.split(":");
                    BigDecimal price = item.price();
                    if (price.compareTo(new BigDecimal(bounds[0])) < 0 || price.compareTo(new BigDecimal(bounds[1])) > 0) return false;
                }
            } else {
                Set<String> has = facet(item, alias);
                boolean any = false;
                for (String w : wanted) any |= has.contains(w);
                if (!any) return false;
            }
        }
        return true;
    }

    /** The filters the listing offers, counted over its products, with the chosen ones marked. */
    private static JsonArray facets(List<Item> items, JsonObject filter) {
        JsonArray facets = new JsonArray();
        Map<String, String> kinds = new LinkedHashMap<>();
        kinds.put("product_type", "Product type");
        kinds.put("vendor", "Vendor");
        for (Item item : items) {
            for (JsonElement option : item.json.getAsJsonArray("options")) {
                String name = option.getAsJsonObject().get("name").getAsString();
                if (!name.equals("Title")) kinds.put(name.toLowerCase(Locale.ROOT), name);
            }
        }
        for (Map.Entry<String, String> entry : kinds.entrySet()) {
            String[] kind = {entry.getValue(), entry.getKey()};
            Map<String, Integer> counts = new TreeMap<>();
            for (Item item : items) for (String v : facet(item, kind[1])) counts.merge(v, 1, Integer::sum);
            if (counts.isEmpty()) continue;
            List<String> chosen = filter.has(kind[1]) ? values(filter.get(kind[1])) : new ArrayList<>();
            JsonArray values = new JsonArray();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                JsonObject value = new JsonObject();
                value.addProperty("name", e.getKey());
                value.addProperty("alias", e.getKey());
                value.addProperty("count", e.getValue());
                value.addProperty("selected", chosen.contains(e.getKey()));
                values.add(value);
            }
            JsonObject f = new JsonObject();
            f.addProperty("title", kind[0]);
            f.addProperty("alias", kind[1]);
            f.addProperty("type", "checkbox");
            f.addProperty("single_select", false);
            f.add("values", values);
            facets.add(f);
        }
        if (!items.isEmpty()) {
            BigDecimal min = null, max = null;
            for (Item item : items) {
                BigDecimal p = item.price();
                if (min == null || p.compareTo(min) < 0) min = p;
                if (max == null || p.compareTo(max) > 0) max = p;
            }
            JsonObject range = new JsonObject();
            range.addProperty("min", min);
            range.addProperty("max", max);
            JsonObject price = new JsonObject();
            price.addProperty("title", "price");
            price.addProperty("alias", "price");
            price.addProperty("type", "slider");
            price.add("values", new JsonArray());
            price.add("range", range);
            facets.add(price);
        }
        return facets;
    }

    private static void sort(List<Item> items, String sort, Map<Item, Integer> scores) {
        Comparator<Item> order;
        switch (sort) {
            case "recent": order = Comparator.comparing((Item i) -> i.created).reversed(); break;
            case "pricea": order = Comparator.comparing(Item::price); break;
            case "priced": order = Comparator.comparing(Item::price).reversed(); break;
            case "titlea": order = Comparator.comparing((Item i) -> i.title); break;
            case "titled": order = Comparator.comparing((Item i) -> i.title).reversed(); break;
            default: order = Comparator.comparing((Item i) -> -scores.getOrDefault(i, 0));
        }
        items.sort(order);
    }

    /** The type-ahead extras of a search: keywords, collections, articles and pages named like it. */
    private void suggest(String query, JsonObject answer, List<Item> matches) {
        String q = query.trim().toLowerCase(Locale.ROOT);
        Set<String> keywords = new LinkedHashSet<>();
        for (Item item : matches) {
            for (String label : words(String.join(" ", item.tags) + " " + item.type)) {
                if (q.isEmpty() || label.startsWith(q.split(" ")[0])) keywords.add(label);
            }
        }
        JsonArray kw = new JsonArray();
        keywords.stream().limit(5).forEach(kw::add);
        answer.add("keywords", kw);
        JsonArray cols = new JsonArray();
        for (JsonObject c : collections) {
            if (!q.isEmpty() && c.get("title").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                JsonObject col = new JsonObject();
                col.addProperty("title", c.get("title").getAsString());
                col.addProperty("handle", c.get("handle").getAsString());
                cols.add(col);
            }
        }
        answer.add("collections", cols);
        JsonArray articles = new JsonArray();
        for (JsonObject blog : blogs) {
            for (JsonElement a : blog.getAsJsonArray("articles")) {
                JsonObject article = a.getAsJsonObject();
                String text = (article.get("title").getAsString() + " " + article.get("body_html").getAsString()).toLowerCase(Locale.ROOT);
                if (!q.isEmpty() && text.contains(q)) {
                    JsonObject hit = new JsonObject();
                    hit.addProperty("title", article.get("title").getAsString());
                    hit.addProperty("handle", article.get("handle").getAsString());
                    hit.addProperty("blog_handle", blog.get("handle").getAsString());
                    hit.addProperty("type", "blog_article");
                    articles.add(hit);
                }
            }
        }
        answer.add("articles", articles);
        JsonArray found = new JsonArray();
        for (JsonObject page : pages) {
            if (!q.isEmpty() && page.get("title").getAsString().toLowerCase(Locale.ROOT).contains(q)) {
                JsonObject hit = page.deepCopy();
                hit.addProperty("type", "url");
                found.add(hit);
            }
        }
        answer.add("pages", found);
    }

    /** Products related to one: same type or shared tags, most shared first; the cart's left out. */
    List<Item> related(Item item, Set<String> exclude) {
        Map<Item, Integer> shared = new LinkedHashMap<>();
        for (Item other : products.values()) {
            if (other == item || exclude.contains(other.id) || !other.available()) continue;
            int n = other.type.equals(item.type) ? 1 : 0;
            for (String tag : other.tags) if (item.tags.contains(tag)) n++;
            if (n > 0) shared.put(other, n);
        }
        List<Item> list = new ArrayList<>(shared.keySet());
        list.sort(Comparator.comparing((Item i) -> -shared.get(i)));
        return list.subList(0, Math.min(list.size(), pageSize));
    }

    // ----- pictures -----

    /** The colour of the placeholder picture at an image path ("p1" for /images/p1.png). */
    static int colour(String name) {
        int hash = name.hashCode() * 0x9E3779B1;
        hash ^= hash >>> 16;
        return Color.HSBtoRGB((hash & 0xffff) / 65535f, 0.45f, 0.85f) & 0xffffff;
    }

    /** Products whose first picture is closest in colour to rgb, closest first. */
    List<Item> lookingLike(int rgb) {
        List<Item> list = new ArrayList<>(products.values());
        list.sort(Comparator.comparing((Item i) -> distance(rgb, colour(i.picture.replaceAll("^/images/|\\.png$", "")))));
        return list;
    }

    private static int distance(int a, int b) {
        int dr = (a >> 16 & 0xff) - (b >> 16 & 0xff), dg = (a >> 8 & 0xff) - (b >> 8 & 0xff), db = (a & 0xff) - (b & 0xff);
        return dr * dr + dg * dg + db * db;
    }

    int pageSize() {
        return pageSize;
    }
}
