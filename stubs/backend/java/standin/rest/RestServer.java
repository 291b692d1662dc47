// Stand-in for the maker's REST API (BASE_API_URL, RETROFIT_BASE_API_URL, OTP_LOGIN_BASE_API_URL): an HTTP server on loopback over RestState, sharing its port with the Storefront stand-in.
package standin.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import standin.storefront.StorefrontServer;

/**
 * Answers the paths the app builds on its three base URLs (all under /api/) and serves plain
 * placeholder pictures under /api/images/ and the stacked discounts' cart page, /cart. The Storefront stand-in's paths (/api/{version}/graphql,
 * /checkouts/...) on the same port go to it. Data: stubs/backend/data (store.json, rest.json,
 * storefront.json).
 */
public class RestServer {

    /** The port the app's settings (robin-settings.properties) point at. */
    public static final int DEFAULT_PORT = 8089;

    private static final Pattern STOREFRONT_PATH = Pattern.compile("/api/[^/]+/graphql(\\.json)?|/checkouts/.*");
    private static final String STOREFRONT_VERSION = "2023-07";

    private final File dataFolder;
    private final JsonObject store;
    private final RestState state;
    private final StorefrontServer storefront;
    private final String storefrontToken;
    private HttpServer server;
    private ExecutorService executor;

    /** Reads stubs/backend/data/ under the working folder (the project's root in tests and runs). */
    public RestServer() throws IOException {
        this(new File("stubs/backend/data"));
    }

    public RestServer(File dataFolder) throws IOException {
        this.dataFolder = dataFolder;
        JsonObject shop = readJson("storefront.json");
        store = readJson("store.json");
        state = new RestState(readJson("rest.json"), shop, store);
        storefrontToken = shop.getAsJsonObject("shop").get("storefrontAccessToken").getAsString();
        storefront = new StorefrontServer(dataFolder);
        state.shopify = this::createShopCustomer;
        state.shopCustomers = storefront::customers;
    }

    private JsonObject readJson(String name) throws IOException {
        try (Reader in = Files.newBufferedReader(new File(dataFolder, name).toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** Starts on loopback; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            if (STOREFRONT_PATH.matcher(exchange.getRequestURI().getPath()).matches()) {
                storefront.handler().handle(exchange);
            } else {
                handle(exchange);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The store's settings served at /api/v2/storedata, live: a change shows in the next answer. */
    public JsonObject storeSettings() {
        return store.getAsJsonObject("storedata");
    }

    /** The orders served at /api/v3/get_orders, newest first, live: a change shows in the next answer. */
    public List<JsonObject> orders() {
        return state.orders;
    }

    /** The Growlytics track events received so far, oldest first. */
    public List<JsonObject> growlyticsEvents() {
        return state.tracked();
    }

    /** The last one-time code "sent" to a phone number or e-mail address. */
    public String lastCode(String phoneOrEmail) {
        return state.lastCode(phoneOrEmail);
    }

    /** Runs the stand-ins on the given port (default 8089) until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = new RestServer().start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("REST and Storefront stand-ins on http://localhost:" + port);
    }

    // ----- requests -----

    private static class Request {
        String method;
        String path;
        String base;
        String token;
        Map<String, String> query = new HashMap<>();
        JsonObject body = new JsonObject();

        String q(String key) {
            return query.getOrDefault(key, "").trim();
        }
    }

    private static class Answer {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] bytes;

        Answer(JsonElement json) {
            bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        }

        Answer(String type, byte[] bytes) {
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (!map.containsKey(key)) map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Request r = new Request();
            r.method = exchange.getRequestMethod();
            r.path = exchange.getRequestURI().getPath();
            r.base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            r.token = exchange.getRequestHeaders().getFirst("x-leaflet-session-token");
            r.query = form(exchange.getRequestURI().getRawQuery());
            String text;
            try (InputStream in = exchange.getRequestBody()) {
                text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                for (Map.Entry<String, String> e : form(text).entrySet()) r.body.addProperty(e.getKey(), e.getValue());
            } else if (!text.trim().isEmpty()) {
                JsonElement json = JsonParser.parseString(text);
                if (json.isJsonObject()) r.body = json.getAsJsonObject();
            }
            String appId = r.query.containsKey("appid") ? r.q("appid") : r.q("appId");
            // The app look-ups answer an unknown id with no apps; every other call refuses it.
            if (!appId.isEmpty() && !r.path.endsWith("/appinfo") && !state.knownApp(appId)) throw new RestState.Refused(404, "Unknown app " + appId);
            answer = route(r);
        } catch (RestState.Refused e) {
            JsonObject error = RestState.message("error", e.getMessage());
            error.addProperty("message_translate_key", e.key);
            answer = new Answer(error);
            answer.status = e.status;
        } catch (RuntimeException e) {
            e.printStackTrace();
            answer = new Answer(RestState.message("error", "Bad request: " + e));
            answer.status = 400;
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.bytes);
        }
        exchange.close();
    }

    private static int number(String text, int otherwise) {
        return text.matches("\\d+") ? Integer.parseInt(text) : otherwise;
    }

    private Answer route(Request r) throws IOException {
        String path = r.path;
        String b = r.base;
        if (path.startsWith("/api/images/")) return image(path.substring("/api/images/".length()));
        // the store's web pages, as the in-app browser loads them
        if (path.startsWith("/pages/")) return storePage(path);
        if (path.startsWith("/files/") && path.endsWith(".pdf")) return pdf(path.substring("/files/".length(), path.length() - 4));
        if (path.startsWith("/api/v4/priceTesting/") && r.method.equals("PUT")) {
            return new Answer(state.renewSession(path.substring("/api/v4/priceTesting/".length()), r.token == null ? "" : r.token));
        }
        if (path.startsWith("/api/v4/replay_live_video/id/")) {
            return new Answer(state.replay(URLDecoder.decode(path.substring("/api/v4/replay_live_video/id/".length()), StandardCharsets.UTF_8), b));
        }
        if (path.startsWith("/api/v4/wishlist/") && r.method.equals("POST")) {
            return new Answer(state.changeWishlist(path.substring("/api/v4/wishlist/".length()), r.body));
        }
        String get = r.method.equals("GET") ? "GET " : r.method.equals("POST") ? "POST " : r.method + " ";
        switch (get + path) {
            // the store's settings and labels
            case "GET /api/v2/storedata": return new Answer(storeData(r));
            case "GET /api/get_translations": {
                JsonElement translations = store.getAsJsonObject("storedata").get("translations");
                return new Answer(RestState.ok("data", translations == null ? new JsonObject() : translations));
            }
            case "GET /api/v1/getCountryCode": return new Answer(state.countries());
            case "GET /api/phoneCodes": return new Answer(state.phoneCodes());
            // customers
            case "POST /api/v1/login": return new Answer(state.login(r.body));
            case "POST /api/v4/login/fb": return new Answer(state.socialLogin(r.body));
            case "POST /api/v1/register": return new Answer(state.register(r.body));
            case "GET /api/update_tags": return new Answer(state.tagCustomer(r.q("customer_id"), r.q("email"), r.q("qualaro_version")));
            case "GET /api/v1/get_store_credits": return new Answer(state.storeCredits(r.q("customer_id")));
            case "POST /api/v1/retrieve_store_credits": return new Answer(state.retrieveCredits(r.q("customer_id"), r.body));
            case "POST /api/putAddress": return new Answer(state.putAddress(r.body));
            case "POST /api/v1/updateAddress": return new Answer(state.updateAddress(r.body));
            case "POST /api/v1/deleteAddress": return new Answer(state.deleteAddress(RestState.str(r.body, "address_id")));
            case "DELETE /api/v1/deleteAddress": return new Answer(state.deleteAddress(r.q("address_id")));
            // catalogue
            case "GET /api/v1/products": return new Answer(products(r));
            case "POST /api/v4/imagesearch": return new Answer(imageSearch(r));
            case "GET /api/v3/cross-sell": return new Answer(state.crossSell(r.q("productid"), r.q("cartproductids"), b));
            case "GET /api/v1/search_category_by_id": return new Answer(state.categoryUrl(r.q("id")));
            case "GET /api/fetch_shopify_article": return new Answer(state.articles(r.q("blogId"), r.q("blog_handle"), r.q("handle"), b));
            case "GET /api/v0.7/sizechart": return sizeChart(r.q("productid"));
            case "GET /api/v4/bold/subscription": return new Answer(state.boldSubscription(r.q("product_id")));
            case "GET /api/v4/shopify/emiPaymentGateway": return new Answer(state.emi(r.q("amount"), b));
            case "GET /api/v1/pincode": return new Answer(state.pincode(r.q("productid"), r.q("pincode")));
            case "POST /api/v1/check_zipcode": return new Answer(state.checkZipcode(RestState.str(r.body, "zipcode")));
            case "POST /api/subscribe_backtostock_alert": return new Answer(state.backInStockAlert(r.body));
            case "POST /api/v4/contact_for_price": return new Answer(state.enquiry(r.body));
            // reviews and questions
            case "GET /api/v1/reviews":
                if ("true".equals(r.q("find_review"))) return new Answer(state.review(r.q("productid"), r.q("reviewid"), b));
                return new Answer(state.reviews(r.q("productid"), Math.max(1, number(r.q("page"), 1)), b));
            case "POST /api/v1/reviews": return new Answer(state.postReview(r.body, b));
            case "POST /api/v1/review/vote": return new Answer(state.voteReview(r.q("reviewId"), r.body, b));
            case "GET /api/v1/review/post/webview": return reviewPage(r.q("productid"), "");
            case "POST /api/v1/review/post/webview": return postReviewPage(r);
            case "GET /api/v1/judgeme/review_status":
                // only stores using Judge.me's review validation have it
                JsonElement judgeme = storeSettings().getAsJsonObject("feature_flags").get("judgemeValidationEnabled");
                if (judgeme == null || !judgeme.getAsBoolean()) throw new RestState.Refused(404, "Judge.me is not set up for this store");
                return new Answer(state.reviewStatus(r.q("productid"), r.q("email")));
            case "GET /api/v4/questions": return new Answer(state.questions(r.q("product_id")));
            case "POST /api/v4/questions": return new Answer(state.postQuestion(r.body));
            case "POST /api/v4/questions/vote": return new Answer(state.voteAnswer(r.q("answerId"), r.body));
            // rewards
            case "GET /api/v4/rewardearnpoints": return new Answer(state.earn(r.q("email"), r.q("rule_type")));
            case "GET /api/v4/rewards/earnrules": return new Answer(state.earnRules(r.q("email"), b));
            case "GET /api/v4/rewards/getrewardlist": return new Answer(state.rewards(r.q("email")));
            case "GET /api/v4/rewards/rewardredeem": return new Answer(state.redeem(r.q("rule_id"), r.q("email")));
            case "GET /api/v4/updateuserbirthday": return new Answer(state.setBirthday(r.q("email"), r.q("birthdate")));
            // wishlists and keywords
            case "GET /api/v4/wishlist": return new Answer(state.wishlist(r.q("customer_id"), b));
            case "POST /api/v4/addkeywords": return new Answer(state.subscribeKeyword(r.q("type"), r.body));
            case "GET /api/v4/listofcurrentlysubscribedkeywords":
            case "POST /api/v4/listofcurrentlysubscribedkeywords": return new Answer(state.subscribedKeywords(r.q("email")));
            // orders and cart
            case "GET /api/v3/get_orders": return new Answer(state.orders(r.q("customer_id"), b));
            case "GET /api/v1/getOrdersById": return new Answer(state.order(r.q("order_id"), b));
            case "POST /api/v1/order_placed": return new Answer(state.orderPlaced(r.body));
            case "POST /api/checkout/availability": return new Answer(state.availability(r.body, b));
            case "POST /api/v4/multipleDiscounts": return new Answer(state.stackDiscounts(r.body, shopDiscountCodes(), b));
            case "GET /cart": return page(200, "Cart", "<p>Discount codes: " + escape(r.q("discount")) + "</p>");
            // notifications, analytics, merchant app
            case "GET /api/getNotifications": return new Answer(state.customerNotifications(r.q("appid"), b));
            case "POST /api/v4/sendPushNotification": return new Answer(state.sendPush(r.body));
            case "GET /api/v4/pushnotication/analytics": return new Answer(state.pushAnalytics(r.q("appid"), Math.max(1, number(r.q("page"), 1))));
            case "GET /api/v4/analytics/fetchAll": return new Answer(state.analytics(b));
            case "POST /api/v4/analytics/events": return new Answer(state.events(r.body));
            case "POST /api/v4/cross-sell/eventapi": return new Answer(state.crossSellEvent(r.body));
            case "GET /api/growlytics":
            case "POST /api/growlytics": return new Answer(state.growlytics(r.q("event_type"), r.body));
            case "GET /api/appinfo": return new Answer(state.appInfo(r.q("appid"), r.query.containsKey("q") ? r.q("q") : null, b));
            case "GET /api/v4/appinfo": return new Answer(state.appInfo(r.q("appid"), null, b));
            case "POST /api/v4/priceTesting": return new Answer(state.registerDevice(r.body));
            // live videos
            case "GET /api/v1/live_video/current_live": return new Answer(state.liveVideo(b));
            case "GET /api/v4/replay_live_video/view_all":
                return new Answer(state.replays(r.q("category"), r.q("count"), r.q("last_video_id"), b));
            default:
                throw new RestState.Refused(404, "No such endpoint: " + r.method + " " + path);
        }
    }

    // ----- answers needing more than the state -----

    /**
     * The store's settings (store.json's "storedata"), with the products of product rows (widget
     * types 2 and 11, written {"id": ...}) served in full as they are now.
     */
    private JsonObject storeData(Request r) {
        JsonObject data = store.getAsJsonObject("storedata").deepCopy();
        JsonObject languages = store.getAsJsonObject("translations");
        if (languages != null && languages.has(r.q("language_code"))) data.add("translations", languages.get(r.q("language_code")));
        absolutePages(data, r.base);
        JsonObject pages = data.getAsJsonObject("pages");
        for (String handle : pages == null ? new HashSet<String>() : pages.keySet()) {
            JsonArray widgets = pages.getAsJsonObject(handle).getAsJsonArray("widgetList");
            for (int i = 0; widgets != null && i < widgets.size(); i++) {
                JsonObject widget = widgets.get(i).getAsJsonObject();
                String type = RestState.str(widget, "addOnType");
                if (!type.equals("2") && !type.equals("11") || !widget.has("dataJSONArray")) continue;
                JsonArray products = new JsonArray();
                for (JsonElement item : widget.getAsJsonArray("dataJSONArray")) {
                    Catalogue.Item product = state.catalogue.products.get(RestState.str(item.getAsJsonObject(), "id"));
                    if (product != null) products.add(state.catalogue.json(product, r.base));
                }
                widget.add("dataJSONArray", products);
            }
        }
        return data;
    }

    /** Links to the store's pages ("/pages/..."), relative in store.json, made links to this server ("path" keys stay paths). */
    private static void absolutePages(JsonElement json, String base) {
        if (json.isJsonArray()) for (JsonElement item : json.getAsJsonArray()) absolutePages(item, base);
        if (!json.isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            JsonElement value = e.getValue();
            if (value.isJsonPrimitive() && !e.getKey().equals("path") && value.getAsString().startsWith("/pages/")) {
                e.setValue(new JsonPrimitive(base + value.getAsString()));
            } else {
                absolutePages(value, base);
            }
        }
    }

    private JsonArray shopDiscountCodes() throws IOException {
        return readJson("storefront.json").getAsJsonArray("discountCodes");
    }

    private JsonObject products(Request r) {
        JsonObject answer = state.catalogue.list(r.query, r.base);
        if (answer == null) throw new RestState.Refused(404, "No such product or collection");
        if (r.query.containsKey("q") && !"true".equals(r.q("suggestions")) && number(r.q("page"), 1) == 1) state.searched(r.q("q"));
        return answer;
    }

    /**
     * POST /v4/imagesearch: products whose picture looks like the one sent (a JPEG in base64, or
     * the address of one of this server's pictures), compared by average colour.
     */
    private JsonObject imageSearch(Request r) throws IOException {
        String url = RestState.str(r.body, "image_url");
        int rgb;
        if (url.contains("/api/images/")) {
            rgb = Catalogue.colour(url.substring(url.indexOf("/api/images/") + 12).replaceAll("\\.png$", ""));
        } else {
            BufferedImage picture = RestState.str(r.body, "image").isEmpty() ? null
                    : ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(RestState.str(r.body, "image"))));
            if (picture == null) throw new RestState.Refused(422, "Send a picture (image) or its address (image_url)");
            long red = 0, green = 0, blue = 0, n = (long) picture.getWidth() * picture.getHeight();
            for (int y = 0; y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    int p = picture.getRGB(x, y);
                    red += p >> 16 & 0xff;
                    green += p >> 8 & 0xff;
                    blue += p & 0xff;
                }
            }
            rgb = (int) (red / n) << 16 | (int) (green / n) << 8 | (int) (blue / n);
        }
        List<Catalogue.Item> all = state.catalogue.lookingLike(rgb);
        int size = state.catalogue.pageSize(), page = Math.max(1, number(r.q("page"), 1));
        List<Catalogue.Item> items = all.subList(Math.min(all.size(), (page - 1) * size), Math.min(all.size(), page * size));
        return RestState.ok("products", state.catalogue.jsonList(items, r.base));
    }

    /** A picture uploaded with a review, or a plain placeholder in the colour its name gives. */
    private Answer image(String path) throws IOException {
        byte[] upload;
        synchronized (state) {
            upload = state.uploads.get(path);
        }
        if (upload != null) return new Answer(path.endsWith(".png") ? "image/png" : "image/jpeg", upload);
        BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Catalogue.colour(path.replaceAll("\\.png$", ""));
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) picture.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        return new Answer("image/png", png.toByteArray());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Answer page(int status, String title, String body) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + escape(title) + "</title></head><body>" + body + "</body></html>";
        Answer answer = new Answer("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        answer.status = status;
        return answer;
    }

    /** A page of the store's web site (rest.json "pages"). */
    private Answer storePage(String path) {
        for (JsonObject p : state.catalogue.pages) {
            if (RestState.str(p, "url").equals(path)) {
                return page(200, RestState.str(p, "title"), "<h1>" + escape(RestState.str(p, "title")) + "</h1>" + RestState.str(p, "body"));
            }
        }
        return page(404, "Not found", "<p>There is no such page.</p>");
    }

    /** A one-page PDF document whose page shows the file's name, as the store's downloads are. */
    private static Answer pdf(String name) {
        String text = "BT /F1 24 Tf 72 720 Td (" + name.replaceAll("[^A-Za-z0-9 -]", " ") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return new Answer("application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private Answer sizeChart(String productId) {
        JsonArray rows = state.sizeChart(productId);
        if (rows == null) return page(404, "Size chart", "<p>There is no size chart for this product.</p>");
        StringBuilder table = new StringBuilder("<h1>Size chart</h1><table>");
        for (int i = 0; i < rows.size(); i++) {
            table.append("<tr>");
            for (JsonElement cell : rows.get(i).getAsJsonArray()) {
                String tag = i == 0 ? "th" : "td";
                table.append('<').append(tag).append('>').append(escape(cell.getAsString())).append("</").append(tag).append('>');
            }
            table.append("</tr>");
        }
        return page(200, "Size chart", table.append("</table>").toString());
    }

    /** The review form the product page opens in its browser. */
    private Answer reviewPage(String productId, String error) {
        Catalogue.Item item = state.catalogue.products.get(productId);
        if (item == null) return page(404, "Review", "<p>No such product.</p>");
        StringBuilder form = new StringBuilder("<h1>Review " + escape(item.title) + "</h1>");
        if (!error.isEmpty()) form.append("<p class=\"error\">").append(escape(error)).append("</p>");
        form.append("<form method=\"post\" action=\"/api/v1/review/post/webview?productid=").append(item.id).append("\">")
                .append("<input name=\"name\" placeholder=\"Name\"><input name=\"email\" type=\"email\" placeholder=\"Email\">")
                .append("<select name=\"rating\">");
        for (int stars = 5; stars >= 1; stars--) form.append("<option>").append(stars).append("</option>");
        form.append("</select><input name=\"title\" placeholder=\"Title\"><textarea name=\"description\"></textarea>")
                .append("<button>Submit review</button></form>");
        return page(200, "Review", form.toString());
    }

    private Answer postReviewPage(Request r) {
        r.body.addProperty("productId", r.q("productid"));
        try {
            state.postReview(r.body, r.base);
            return page(200, "Review", "<h1>Thank you!</h1><p>Your review was posted.</p>");
        } catch (RestState.Refused e) {
            Answer form = reviewPage(r.q("productid"), e.getMessage());
            form.status = e.status;
            return form;
        }
    }

    /** Creates the customer on the Storefront stand-in, as the maker's server does on Shopify. */
    private String createShopCustomer(String firstName, String lastName, String email, String password) {
        JsonObject input = new JsonObject();
        input.addProperty("email", email);
        input.addProperty("password", password);
        input.addProperty("firstName", firstName);
        input.addProperty("lastName", lastName);
        JsonObject variables = new JsonObject();
        variables.add("input", input);
        JsonObject request = new JsonObject();
        request.addProperty("query", "mutation($input: CustomerCreateInput!) { customerCreate(input: $input) "
                + "{ customer { id } customerUserErrors { message } } }");
        request.add("variables", variables);
        try {
            InetSocketAddress address = server.getAddress();
            URL url = new URL("http", address.getAddress().getHostAddress(), address.getPort(), "/api/" + STOREFRONT_VERSION + "/graphql.json");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("X-Shopify-Storefront-Access-Token", storefrontToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            JsonObject answer;
            try (InputStream in = connection.getInputStream()) {
                answer = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            }
            JsonObject payload = answer.getAsJsonObject("data").getAsJsonObject("customerCreate");
            JsonArray errors = payload.getAsJsonArray("customerUserErrors");
            return errors.size() == 0 ? null : errors.get(0).getAsJsonObject().get("message").getAsString();
        } catch (IOException | RuntimeException e) {
            return "The shop can't be reached: " + e.getMessage();
        }
    }
}
