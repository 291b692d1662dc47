// Stand-in for the maker's REST API data: customers and logins, OTPs, reviews, questions, rewards, wishlists, keywords, orders, notifications and analytics, kept in memory.
package standin.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Year;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Supplier;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Seeded from rest.json, store.json (the catalogue) and, for the shop's customers and multipass
 * secret, storefront.json.
 * Entities are Gson objects named as the app reads them. A refusal is a {@link Refused}, which the
 * server answers with its HTTP status and {"status": "error", "message": ...}.
 */
class RestState {

    static class Refused extends RuntimeException {
        final int status;
        /** The key of the message's translation, "" when none. */
        final String key;

        Refused(int status, String message) {
            this(status, message, "");
        }

        Refused(int status, String message, String key) {
            super(message);
            this.status = status;
            this.key = key;
        }
    }

    /** Creates a customer on the shop (Shopify); null when done, else why not. */
    interface ShopifyAccounts {
        String create(String firstName, String lastName, String email, String password);
    }

    private static class Otp {
        String code;
        long issuedAt;
        int failures;
    }

    private static final int REVIEW_PAGE = 5;
    private static final int NOTIFICATION_PAGE = 10;
    private static final long LOGIN_WINDOW_MS = 15 * 60_000L;

    final Catalogue catalogue;
    final List<JsonObject> apps = new ArrayList<>();
    /**
     * The default refuses every account creation with a fixed message, where Shopify would create
     * the customer. Until this field is replaced, socialLogin therefore answers an error for any
     * email that is not already a known customer.
     */
    ShopifyAccounts shopify = (first, last, email, password) -> "The shop can't be reached";
    /** The shop's customers (id, email, password, firstName, lastName, phone), as read from the shop. */
    Supplier<List<Map<String, Object>>> shopCustomers = ArrayList::new;

    private final JsonObject rest;
    private final String shopName;
    private final String multipassSecret;
    private final int resendSeconds;
    private final long otpValidMs;
    private final int maxLoginFailures;
    private final SecureRandom random = new SecureRandom();
    private final List<JsonObject> customers = new ArrayList<>();
    private final Map<String, List<Long>> loginFailures = new HashMap<>();
    private final Map<String, Otp> otps = new HashMap<>();
    private final Map<String, String> outbox = new HashMap<>();
    private final List<JsonObject> reviews = new ArrayList<>();
    private final List<JsonObject> questions = new ArrayList<>();
    final List<JsonObject> orders = new ArrayList<>();
    private final List<JsonObject> placedOrders = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final Map<String, JsonObject> members = new HashMap<>();
    private final Map<String, JsonArray> storeCredits = new HashMap<>();
    private final Map<String, List<String>> wishlists = new HashMap<>();
    private final Map<String, List<JsonObject>> keywords = new HashMap<>();
    private final Map<String, List<JsonObject>> addresses = new HashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final List<JsonObject> alerts = new ArrayList<>();
    private final List<JsonObject> enquiries = new ArrayList<>();
    private final Map<String, Map<String, Integer>> counts = new HashMap<>();
    private final Set<String> deviceIds = new HashSet<>();
    private final List<JsonObject> tracked = new ArrayList<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    private int sessions;
    private long nextId = 1;

    RestState(JsonObject rest, JsonObject storefront, JsonObject store) {
        this.rest = rest;
        catalogue = new Catalogue(store, rest);
        catalogue.ratings = this::rating;
        JsonObject shop = storefront.getAsJsonObject("shop");
        shopName = shop.get("name").getAsString();
        multipassSecret = shop.get("multipassSecret").getAsString();
        JsonObject otp = rest.getAsJsonObject("otp");
        resendSeconds = otp.get("resendSeconds").getAsInt();
        otpValidMs = otp.get("validMinutes").getAsLong() * 60_000L;
        maxLoginFailures = otp.get("maxLoginFailures").getAsInt();
        for (JsonElement a : rest.getAsJsonArray("apps")) apps.add(a.getAsJsonObject());
        for (JsonElement c : storefront.getAsJsonArray("customers")) {
            JsonObject seed = c.getAsJsonObject();
            JsonObject customer = new JsonObject();
            customer.addProperty("id", seed.get("id").getAsString());
            customer.addProperty("email", seed.get("email").getAsString());
            customer.addProperty("password", seed.get("password").getAsString());
            customer.addProperty("first_name", seed.get("firstName").getAsString());
            customer.addProperty("last_name", seed.get("lastName").getAsString());
            customer.addProperty("phone", seed.get("phone").getAsString());
            customer.add("tags", seed.getAsJsonArray("tags").deepCopy());
            customers.add(customer);
            nextId = Math.max(nextId, seed.get("id").getAsLong() + 1);
        }
        for (JsonElement r : rest.getAsJsonArray("reviews")) reviews.add(0, r.getAsJsonObject().deepCopy());
        for (JsonElement q : rest.getAsJsonArray("questions")) questions.add(0, q.getAsJsonObject().deepCopy());
        for (JsonElement o : rest.getAsJsonArray("orders")) orders.add(0, o.getAsJsonObject());
        for (JsonElement n : rest.getAsJsonArray("notifications")) notifications.add(n.getAsJsonObject().deepCopy());
        JsonObject seeded = rest.getAsJsonObject("loyalty").getAsJsonObject("members");
        for (String email : seeded.keySet()) members.put(email, seeded.getAsJsonObject(email).deepCopy());
        JsonObject credits = rest.getAsJsonObject("storeCredits");
        for (String id : credits.keySet()) storeCredits.put(id, credits.getAsJsonArray(id).deepCopy());
        JsonObject lists = rest.getAsJsonObject("wishlists");
        for (String id : lists.keySet()) wishlists.put(id, strings(lists.getAsJsonArray(id)));
        JsonObject subscribed = rest.getAsJsonObject("keywords");
        for (String email : subscribed.keySet()) {
            List<JsonObject> list = new ArrayList<>();
            for (JsonElement k : subscribed.getAsJsonArray(email)) list.add(k.getAsJsonObject().deepCopy());
            keywords.put(email, list);
        }
        JsonObject views = rest.getAsJsonObject("analytics").getAsJsonObject("product_views");
        for (String id : views.keySet()) count("views", id, views.get(id).getAsInt());
    }

    // ----- helpers -----

    static String str(JsonObject json, String key) {
        JsonElement value = json == null ? null : json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : array) list.add(e.getAsString());
        return list;
    }

    static JsonObject ok() {
        JsonObject json = new JsonObject();
        json.addProperty("status", "success");
        return json;
    }

    static JsonObject ok(String key, JsonElement value) {
        JsonObject json = ok();
        json.add(key, value);
        return json;
    }

    static JsonObject message(String status, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("status", status);
        json.addProperty("message", message);
        return json;
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String digits(String text) {
        return text.replaceAll("\\D", "");
    }

    /** A customer id as the app sends it: numeric, a Shopify gid, or its base64 form. */
    static String customerId(String raw) {
        String id = raw.trim();
        if (!id.startsWith("gid:") && !id.matches("\\d+")) {
            try {
                id = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return id;
            }
        }
        return id.replaceAll("^.*?(\\d+)$", "$1");
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private Catalogue.Item product(String id) {
        Catalogue.Item item = catalogue.products.get(id.trim());
        if (item == null) throw new Refused(404, "No product with id " + id);
        return item;
    }

    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private void count(String kind, String key, int by) {
        counts.computeIfAbsent(kind, k -> new HashMap<>()).merge(key, by, Integer::sum);
    }

    synchronized boolean knownApp(String appId) {
        for (JsonObject app : apps) if (str(app, "appid").equals(appId)) return true;
        return false;
    }

    // ----- customers and logins -----

    /** Customers registered on the shop since the start become known here, as the maker's server reads them there. */
    private void adoptShopCustomers() {
        for (Map<String, Object> shop : shopCustomers.get()) {
            String id = customerId(String.valueOf(shop.get("id")));
            boolean known = false;
            for (JsonObject c : customers) known |= str(c, "id").equals(id) || str(c, "email").equalsIgnoreCase((String) shop.get("email"));
            if (known) continue;
            JsonObject c = newCustomer(text(shop.get("firstName")), text(shop.get("lastName")), (String) shop.get("email"),
                    (String) shop.get("password"), text(shop.get("phone")));
            c.addProperty("id", id);
        }
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private JsonObject customerByEmail(String email) {
        adoptShopCustomers();
        for (JsonObject c : customers) if (str(c, "email").equalsIgnoreCase(email)) return c;
        return null;
    }

    private JsonObject customerById(String id) {
        adoptShopCustomers();
        for (JsonObject c : customers) if (str(c, "id").equals(customerId(id))) return c;
        return null;
    }

    /** The phone as typed may lack the country code: its digits must end the customer's. */
    private JsonObject customerByPhone(String phoneDigits) {
        if (phoneDigits.length() < 6) return null;
        adoptShopCustomers();
        for (JsonObject c : customers) {
            String own = digits(str(c, "phone"));
            if (!own.isEmpty() && (own.endsWith(phoneDigits) || phoneDigits.endsWith(own))) return c;
        }
        return null;
    }

    private JsonObject newCustomer(String first, String last, String email, String password, String phone) {
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(nextId++));
        c.addProperty("email", email);
        c.addProperty("password", password);
        c.addProperty("first_name", first);
        c.addProperty("last_name", last);
        c.addProperty("phone", phone);
        c.add("tags", new JsonArray());
        customers.add(c);
        return c;
    }

    private static JsonObject customerJson(JsonObject c) {
        JsonObject json = c.deepCopy();
        json.remove("password");
        return json;
    }

    /** POST /v1/login: the OTP steps (by "action") or an e-mail and password login. */
    synchronized JsonObject login(JsonObject body) {
        if (!str(body, "action").isEmpty()) return otp(body);
        String email = str(body, "email").toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        List<Long> failures = loginFailures.computeIfAbsent(email, k -> new ArrayList<>());
        failures.removeIf(t -> t < now - LOGIN_WINDOW_MS);
        if (failures.size() >= maxLoginFailures) {
            throw new Refused(429, "Too many failed attempts: login attempt limit reached, try again in 15 minutes");
        }
        JsonObject c = customerByEmail(email);
        if (c == null || !str(c, "password").equals(str(body, "password"))) {
            failures.add(now);
            throw new Refused(401, "Incorrect email or password");
        }
        failures.clear();
        c.addProperty("access_token", randomHex(16));
        return ok("data", customerJson(c));
    }

    /** POST /v1/register: a customer of a store not on Shopify. */
    synchronized JsonObject register(JsonObject body) {
        String email = str(body, "email").toLowerCase(Locale.ROOT);
        if (!validEmail(email)) throw new Refused(422, "Email is invalid");
        if (str(body, "password").length() < 5) throw new Refused(422, "Password is too short (minimum is 5 characters)");
        if (customerByEmail(email) != null) throw new Refused(409, "Email has already been taken");
        JsonObject c = newCustomer(str(body, "firstName"), str(body, "lastName"), email, str(body, "password"), str(body, "phone"));
        c.addProperty("access_token", randomHex(16));
        return ok("data", customerJson(c));
    }

    /**
     * POST /v4/login/fb: a customer met through Facebook or Google. "data" is the shop password
     * of the account, made (and the customer created on the shop) the first time.
     */
    JsonObject socialLogin(JsonObject body) {
        String email = str(body, "email").toLowerCase(Locale.ROOT);
        if (!validEmail(email)) return message("error", "The social account has no valid email");
        synchronized (this) {
            JsonObject c = customerByEmail(email);
            if (c != null) {
                JsonObject answer = ok();
                answer.addProperty("data", str(c, "password"));
                return answer;
            }
        }
        String password = randomHex(12);
        String refusal = shopify.create(str(body, "firstName"), str(body, "lastName"), email, password);
        if (refusal != null) return message("error", refusal);
        synchronized (this) {
            newCustomer(str(body, "firstName"), str(body, "lastName"), email, password, "");
        }
        JsonObject answer = ok();
        answer.addProperty("data", password);
        return answer;
    }

    /** GET /update_tags: marks the customer as a user of the app (and of this app version). */
    synchronized JsonObject tagCustomer(String id, String email, String version) {
        JsonObject c = customerById(id);
        if (c == null || !str(c, "email").equalsIgnoreCase(email)) throw new Refused(404, "No customer " + id + " with this email");
        JsonArray tags = c.getAsJsonArray("tags");
        for (String tag : new String[]{"mobile-app", "app-version-" + version}) {
            if (!strings(tags).contains(tag)) tags.add(tag);
        }
        return ok("tags", tags.deepCopy());
    }

    // ----- OTP login -----

    private static JsonObject otpAnswer(String status, String action, String resendTime, String message) {
        JsonObject json = message(status, message);
        json.addProperty("action", action);
        json.addProperty("resendTime", resendTime);
        json.addProperty("email", "");
        json.addProperty("password", "");
        json.addProperty("multiPassToken", "");
        json.addProperty("message_translate_key", "");
        return json;
    }

    private void issue(String recipient) {
        Otp otp = new Otp();
        otp.code = String.format("%06d", random.nextInt(1_000_000));
        otp.issuedAt = System.currentTimeMillis();
        otps.put(recipient, otp);
        outbox.put(recipient, otp.code);
    }

    /** Why the code is refused, or null when it is right (and then used up). */
    private String check(String recipient, String code) {
        Otp otp = otps.get(recipient);
        if (otp == null) return "Ask for a new code";
        if (System.currentTimeMillis() - otp.issuedAt > otpValidMs) {
            otps.remove(recipient);
            return "The code has expired, ask for a new one";
        }
        if (!otp.code.equals(code)) {
            if (++otp.failures >= 5) otps.remove(recipient);
            return "The code is incorrect";
        }
        otps.remove(recipient);
        return null;
    }

    private JsonObject otp(JsonObject body) {
        String phone = digits(str(body, "phoneNumber"));
        String email = str(body, "email").toLowerCase(Locale.ROOT);
        String resend = String.valueOf(resendSeconds);
        switch (str(body, "action")) {
            case "phone_number_login": {
                if (phone.length() < 6) return otpAnswer("error", "", "0", "Enter a valid phone number");
                if (customerByPhone(phone) == null) {
                    return otpAnswer("success", "verify_email", "0", "No account uses this number yet: enter your email to continue");
                }
                issue("phone:" + phone);
                return otpAnswer("success", "verify_phone_otp", resend, "We sent a code to your phone");
            }
            case "resend_otp": {
                String recipient = email.isEmpty() ? "phone:" + phone : "email:" + email;
                Otp otp = otps.get(recipient);
                if (otp == null) return otpAnswer("error", "", "0", "Start the login again");
                long wait = resendSeconds - (System.currentTimeMillis() - otp.issuedAt) / 1000;
                if (wait > 0) return otpAnswer("error", "", String.valueOf(wait), "Please wait " + wait + " seconds before asking for a new code");
                issue(recipient);
                return otpAnswer("success", email.isEmpty() ? "verify_phone_otp" : "verify_email_otp", resend, "We sent a new code");
            }
            case "verify_phone_otp": {
                String refusal = check("phone:" + phone, str(body, "otp"));
                if (refusal != null) return otpAnswer("error", "", "0", refusal);
                JsonObject c = customerByPhone(phone);
                return c == null ? otpAnswer("success", "verify_email", "0", "Enter your email to continue") : multipass(c);
            }
            case "verify_email": {
                if (!validEmail(email)) return otpAnswer("error", "", "0", "Enter a valid email");
                if (customerByEmail(email) == null) {
                    return otpAnswer("success", "register", "0", "No account uses this email yet. Please register.");
                }
                issue("email:" + email);
                return otpAnswer("success", "verify_email_otp", resend, "We sent a code to " + email);
            }
            case "verify_email_otp": {
                String refusal = check("email:" + email, str(body, "otp"));
                if (refusal != null) return otpAnswer("error", "", "0", refusal);
                JsonObject c = customerByEmail(email);
                if (phone.length() >= 6 && customerByPhone(phone) == null) c.addProperty("phone", phone);
                return multipass(c);
            }
            case "register": {
                if (!validEmail(email)) return otpAnswer("error", "", "0", "Enter a valid email");
                JsonObject c = customerByEmail(email);
                if (c == null) c = newCustomer(str(body, "firstName"), str(body, "lastName"), email, str(body, "password"), str(body, "phone"));
                if (!str(body, "phone").isEmpty()) c.addProperty("phone", str(body, "phone"));
                JsonObject answer = otpAnswer("success", "home", "0", "Your account is ready");
                answer.addProperty("email", email);
                answer.addProperty("password", str(c, "password"));
                return answer;
            }
            default:
                return otpAnswer("error", "", "0", "Unknown login step");
        }
    }

    /** The last code sent to a phone number or e-mail address (what the customer would read). */
    synchronized String lastCode(String phoneOrEmail) {
        return outbox.get(phoneOrEmail.contains("@") ? "email:" + phoneOrEmail.toLowerCase(Locale.ROOT) : "phone:" + digits(phoneOrEmail));
    }

    /**
     * Signs the customer in on the shop: a Shopify multipass token, the customer's JSON encrypted
     * with AES-128-CBC and signed with HMAC-SHA256, both keys from the SHA-256 of the secret.
     */
    private JsonObject multipass(JsonObject c) {
        JsonObject fields = new JsonObject();
        fields.addProperty("email", str(c, "email"));
        fields.addProperty("first_name", str(c, "first_name"));
        fields.addProperty("last_name", str(c, "last_name"));
        fields.addProperty("created_at", Instant.now().toString());
        try {
            byte[] keys = MessageDigest.getInstance("SHA-256").digest(multipassSecret.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, 16, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(fields.toString().getBytes(StandardCharsets.UTF_8));
            byte[] signed = new byte[16 + encrypted.length];
            System.arraycopy(iv, 0, signed, 0, 16);
            System.arraycopy(encrypted, 0, signed, 16, encrypted.length);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keys, 16, 16, "HmacSHA256"));
            byte[] signature = mac.doFinal(signed);
            byte[] token = new byte[signed.length + signature.length];
            System.arraycopy(signed, 0, token, 0, signed.length);
            System.arraycopy(signature, 0, token, signed.length, signature.length);
            JsonObject answer = otpAnswer("success", "multipass", "0", "");
            answer.addProperty("email", str(c, "email"));
            answer.addProperty("multiPassToken", Base64.getUrlEncoder().encodeToString(token));
            return answer;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ----- addresses (stores not on Shopify) -----

    synchronized JsonObject putAddress(JsonObject body) {
        JsonObject address = body.getAsJsonObject("address");
        if (address == null || str(address, "user_id").isEmpty()) throw new Refused(422, "The address has no customer");
        if (str(address, "address1").isEmpty() || str(address, "city").isEmpty()) throw new Refused(422, "Address and city are required");
        JsonObject stored = address.deepCopy();
        stored.addProperty("address_id", String.valueOf(nextId++));
        addresses.computeIfAbsent(customerId(str(address, "user_id")), k -> new ArrayList<>()).add(stored);
        return ok("address", stored);
    }

    synchronized JsonObject updateAddress(JsonObject body) {
        JsonObject address = body.getAsJsonObject("address");
        List<JsonObject> list = addresses.getOrDefault(customerId(str(address, "user_id")), new ArrayList<>());
        for (int i = 0; i < list.size(); i++) {
            if (str(list.get(i), "address_id").equals(str(address, "address_id"))) {
                list.set(i, address.deepCopy());
                return ok("address", address);
            }
        }
        throw new Refused(404, "No address " + str(address, "address_id"));
    }

    synchronized JsonObject deleteAddress(String addressId) {
        for (List<JsonObject> list : addresses.values()) {
            if (list.removeIf(a -> str(a, "address_id").equals(addressId))) return message("success", "Address deleted");
        }
        throw new Refused(404, "No address " + addressId);
    }

    // ----- reviews and questions -----

    private synchronized double[] rating(String productId) {
        double sum = 0;
        int n = 0;
        for (JsonObject r : reviews) {
            if (str(r, "product_id").equals(productId)) {
                sum += r.get("rating").getAsDouble();
                n++;
            }
        }
        return new double[]{n == 0 ? 0 : Math.round(sum / n * 10) / 10.0, n};
    }

    private static JsonObject reviewJson(JsonObject r, String base) {
        JsonObject json = new JsonObject();
        json.addProperty("id", str(r, "id"));
        for (String key : new String[]{"name", "title", "description", "createdAt"}) json.addProperty(key, str(r, key));
        json.addProperty("rating", r.get("rating").getAsDouble());
        JsonArray images = new JsonArray();
        if (r.has("images")) for (JsonElement path : r.getAsJsonArray("images")) images.add(base + "/api/images/" + path.getAsString());
        json.add("images", images);
        json.add("videos", new JsonArray());
        json.add("votesUp", r.get("votesUp"));
        json.add("votesDown", r.get("votesDown"));
        return json;
    }

    /** GET /v1/reviews: a page (from 1) of the product's reviews, newest first, with their number and average rating. */
    synchronized JsonObject reviews(String productId, int page, String base) {
        product(productId);
        JsonArray list = new JsonArray();
        int index = 0;
        double stars = 0;
        for (JsonObject r : reviews) {
            if (!str(r, "product_id").equals(productId)) continue;
            if (index >= (page - 1) * REVIEW_PAGE && index < page * REVIEW_PAGE) list.add(reviewJson(r, base));
            index++;
            stars += r.get("rating").getAsDouble();
        }
        JsonObject answer = ok("reviews", list);
        answer.addProperty("message", "");
        answer.addProperty("message_translate_key", "");
        answer.addProperty("total", index);
        answer.addProperty("rating", index == 0 ? 0 : stars / index);
        return answer;
    }

    synchronized JsonObject review(String productId, String reviewId, String base) {
        for (JsonObject r : reviews) {
            if (str(r, "id").equals(reviewId) && str(r, "product_id").equals(productId)) return ok("review", reviewJson(r, base));
        }
        throw new Refused(404, "No review " + reviewId);
    }

    /**
     * POST /v1/reviews, as the review screen sends it (name, rating, title, description, images:
     * data URLs joined by '#') or the product page (author, reviewRating, reviewTitle, reviewMessage).
     */
    synchronized JsonObject postReview(JsonObject body, String base) {
        String productId = str(body, "productId");
        String name = str(body, "name").isEmpty() ? str(body, "author") : str(body, "name");
        String email = str(body, "email").toLowerCase(Locale.ROOT);
        String rating = str(body, "rating").isEmpty() ? str(body, "reviewRating") : str(body, "rating");
        String title = str(body, "title").isEmpty() ? str(body, "reviewTitle") : str(body, "title");
        String text = str(body, "description").isEmpty() ? str(body, "reviewMessage") : str(body, "description");
        product(productId);
        double stars;
        try {
            stars = Double.parseDouble(rating);
        } catch (NumberFormatException e) {
            stars = 0;
        }
        if (stars < 1 || stars > 5) throw new Refused(422, "Choose a rating from 1 to 5");
        if (name.isEmpty() || text.isEmpty()) throw new Refused(422, "Name and review are required");
        if (!validEmail(email)) throw new Refused(422, "Email is invalid");
        for (JsonObject r : reviews) {
            if (str(r, "product_id").equals(productId) && str(r, "email").equalsIgnoreCase(email)) {
                throw new Refused(409, "You have already reviewed this product", "review_already_submitted");
            }
        }
        JsonObject review = new JsonObject();
        long id = 1;
        for (JsonObject r : reviews) id = Math.max(id, r.get("id").getAsLong() + 1);
        review.addProperty("id", id);
        review.addProperty("product_id", productId);
        review.addProperty("name", name);
        review.addProperty("email", email);
        review.addProperty("title", title);
        review.addProperty("description", text);
        review.addProperty("rating", stars);
        review.addProperty("createdAt", Instant.now().toString());
        review.addProperty("votesUp", 0);
        review.addProperty("votesDown", 0);
        JsonArray images = new JsonArray();
        for (String image : str(body, "images").split("#")) {
            int comma = image.indexOf(',');
            if (!image.startsWith("data:") || comma < 0) continue;
            String path = "reviews/" + id + "-" + (images.size() + 1) + (image.startsWith("data:image/png") ? ".png" : ".jpg");
            uploads.put(path, Base64.getMimeDecoder().decode(image.substring(comma + 1)));
            images.add(path);
        }
        review.add("images", images);
        reviews.add(0, review);
        JsonObject answer = reviews(productId, 1, base);
        answer.addProperty("message", "Thanks for your review");
        return answer;
    }

    /** Applies a vote ("upvote", "downvote", their "-cancel" and "swap-to-" forms) to an answer or review. */
    private static void vote(JsonObject item, String action) {
        int up = item.get("votesUp").getAsInt(), down = item.get("votesDown").getAsInt();
        switch (action) {
            case "upvote": up++; break;
            case "downvote": down++; break;
            case "upvote-cancel": up--; break;
            case "downvote-cancel": down--; break;
            case "swap-to-upvote": up++; down--; break;
            case "swap-to-downvote": down++; up--; break;
            default: throw new Refused(422, "Unknown vote " + action);
        }
        if (up < 0 || down < 0) throw new Refused(409, "There is no such vote to take back");
        item.addProperty("votesUp", up);
        item.addProperty("votesDown", down);
    }

    synchronized JsonObject voteReview(String reviewId, JsonObject body, String base) {
        for (JsonObject r : reviews) {
            if (str(r, "id").equals(reviewId)) {
                vote(r, str(body, "action"));
                JsonArray list = new JsonArray();
                list.add(reviewJson(r, base));
                return ok("reviews", list);
            }
        }
        throw new Refused(404, "No review " + reviewId);
    }

    private static JsonObject questionJson(JsonObject q) {
        JsonObject json = q.deepCopy();
        json.remove("email");
        json.remove("product_id");
        return json;
    }

    synchronized JsonObject questions(String productId) {
        product(productId);
        JsonArray list = new JsonArray();
        for (JsonObject q : questions) if (str(q, "product_id").equals(productId)) list.add(questionJson(q));
        return ok("data", list);
    }

    /** POST /v4/questions: waits for the store's answer, so it can't be voted on yet. */
    synchronized JsonObject postQuestion(JsonObject body) {
        product(str(body, "productId"));
        if (str(body, "question").length() < 5) throw new Refused(422, "Please write your question");
        if (!validEmail(str(body, "email"))) throw new Refused(422, "Email is invalid");
        JsonObject q = new JsonObject();
        q.addProperty("id", questions.size() + 1);
        q.addProperty("product_id", str(body, "productId"));
        q.addProperty("question", str(body, "question"));
        q.addProperty("name", str(body, "name"));
        q.addProperty("email", str(body, "email"));
        q.add("answer", JsonNull.INSTANCE);
        q.addProperty("answerId", 0);
        q.addProperty("createdAt", Instant.now().toString());
        q.addProperty("votesUp", 0);
        q.addProperty("votesDown", 0);
        questions.add(0, q);
        return message("success", "Thanks! The store will answer your question soon.");
    }

    synchronized JsonObject voteAnswer(String answerId, JsonObject body) {
        for (JsonObject q : questions) {
            if (q.get("answerId").getAsInt() > 0 && str(q, "answerId").equals(answerId)) {
                vote(q, str(body, "action"));
                JsonArray list = new JsonArray();
                list.add(questionJson(q));
                return ok("data", list);
            }
        }
        throw new Refused(404, "No answer " + answerId);
    }

    /** Judge.me lets a customer review what they bought, once. */
    synchronized JsonObject reviewStatus(String productId, String email) {
        JsonObject c = customerByEmail(email);
        boolean bought = false;
        for (JsonObject order : orders) {
            if (c == null || !str(order, "customer_id").equals(str(c, "id"))) continue;
            for (JsonElement line : order.getAsJsonArray("lines")) {
                Catalogue.Item item = catalogue.byVariant(line.getAsJsonArray().get(0).getAsString());
                bought |= item != null && item.id.equals(productId);
            }
        }
        for (JsonObject r : reviews) bought &= !(str(r, "product_id").equals(productId) && str(r, "email").equalsIgnoreCase(email));
        JsonObject answer = ok();
        answer.addProperty("review_active", bought);
        return answer;
    }

    // ----- orders -----

    private JsonObject orderJson(JsonObject order, String base) {
        JsonObject json = new JsonObject();
        json.addProperty("id", order.get("id").getAsLong());
        json.addProperty("name", str(order, "name"));
        json.addProperty("order_number", str(order, "name").replace("#", ""));
        json.addProperty("created_at", str(order, "created_at"));
        json.addProperty("order_status", str(order, "order_status"));
        json.addProperty("order_status_translate_key", "order_status_" + str(order, "order_status").toLowerCase(Locale.ROOT));
        // Every order is reported in USD here, whatever the catalogue prices are in. A Shopify
        // order carries the currency it was placed in.
        json.addProperty("currency", "USD");
        BigDecimal total = BigDecimal.ZERO;
        JsonArray lines = new JsonArray();
        for (JsonElement l : order.getAsJsonArray("lines")) {
            String variantId = l.getAsJsonArray().get(0).getAsString();
            int quantity = l.getAsJsonArray().get(1).getAsInt();
            Catalogue.Item item = catalogue.byVariant(variantId);
            Catalogue.Variant v = Catalogue.variant(item, variantId);
            JsonObject line = new JsonObject();
            line.addProperty("id", order.get("id").getAsLong() * 10 + lines.size() + 1);
            line.addProperty("product_id", Long.parseLong(item.id));
            line.addProperty("variant_id", Long.parseLong(v.id));
            line.addProperty("title", item.title);
            line.addProperty("variant_title", v.title);
            line.addProperty("name", item.title + " - " + v.title);
            line.addProperty("sku", Catalogue.sku(item, v));
            line.addProperty("vendor", item.vendor);
            line.addProperty("quantity", quantity);
            line.addProperty("fulfillable_quantity", str(order, "order_status").equals("Delivered") ? 0 : quantity);
            line.addProperty("price", money(v.price));
            line.addProperty("total_discount", "0.00");
            JsonObject image = new JsonObject();
            image.addProperty("src", Catalogue.absolute(base, item.picture));
            line.add("image", image);
            line.add("properties", new JsonArray());
            lines.add(line);
            total = total.add(v.price.multiply(BigDecimal.valueOf(quantity)));
        }
        // Subtotal and total are both the plain sum of each line's price times quantity, and each
        // line's total_discount is fixed at "0.00". A Shopify order's total_price also takes in
        // taxes, shipping and discounts, so the two figures can differ there.
        json.addProperty("subtotal_price", money(total));
        json.addProperty("total_price", money(total));
        json.add("line_items", lines);
        return json;
    }

    synchronized JsonObject orders(String customerId, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject order : orders) if (str(order, "customer_id").equals(customerId(customerId))) list.add(orderJson(order, base));
        return ok("orders", list);
    }

    synchronized JsonObject order(String orderId, String base) {
        for (JsonObject order : orders) if (str(order, "id").equals(orderId.trim())) return ok("order", orderJson(order, base));
        throw new Refused(404, "No order " + orderId);
    }

    /** POST /v1/order_placed: the checkout that became an order, for the store's analytics. */
    synchronized JsonObject orderPlaced(JsonObject body) {
        if (str(body, "checkout_id").isEmpty()) throw new Refused(422, "checkout_id is required");
        placedOrders.add(body.deepCopy());
        return message("success", "Order recorded");
    }

    /** POST /checkout/availability: each asked variant with whether it can be ordered now. */
    synchronized JsonObject availability(JsonObject body, String base) {
        JsonArray data = new JsonArray();
        JsonArray asked = body.has("products") ? body.getAsJsonArray("products") : new JsonArray();
        for (JsonElement e : asked) {
            JsonObject wanted = e.getAsJsonObject();
            Catalogue.Item item = catalogue.products.get(str(wanted, "product_id"));
            Catalogue.Variant v = item == null ? null : Catalogue.variant(item, str(wanted, "variant_id"));
            if (v == null) continue;
            JsonObject product = catalogue.json(item, base);
            product.addProperty("variant_id", v.id);
            product.addProperty("available", v.inventory > 0);
            data.add(product);
        }
        return ok("data", data);
    }

    // ----- rewards and store credits -----

    private JsonObject member(String email) {
        return members.computeIfAbsent(email.toLowerCase(Locale.ROOT), k -> {
            JsonObject m = new JsonObject();
            m.addProperty("points", 0);
            m.addProperty("birthdate", "");
            return m;
        });
    }

    private JsonObject loyalty() {
        return rest.getAsJsonObject("loyalty");
    }

    synchronized JsonObject earnRules(String email, String base) {
        if (!validEmail(email)) throw new Refused(422, "Email is invalid");
        JsonArray rules = new JsonArray();
        for (JsonElement r : loyalty().getAsJsonArray("earnRules")) {
            JsonObject rule = r.getAsJsonObject().deepCopy();
            if (str(rule, "source").equals("referral")) {
                rule.addProperty("referal_link", base + "/r/" + Integer.toHexString(email.toLowerCase(Locale.ROOT).hashCode()));
            }
            rules.add(rule);
        }
        return ok("data", rules);
    }

    /** Points for a loyalty action; the birthday gift comes once a year, before or after the birth date is saved. */
    synchronized JsonObject earn(String email, String ruleType) {
        if (!validEmail(email)) throw new Refused(422, "Email is invalid");
        JsonObject rule = null;
        for (JsonElement r : loyalty().getAsJsonArray("earnRules")) {
            if (str(r.getAsJsonObject(), "rule_type").equals(ruleType)) rule = r.getAsJsonObject();
        }
        if (rule == null || str(rule, "source").equals("referral")) throw new Refused(404, "No points for " + ruleType);
        JsonObject m = member(email);
        if (ruleType.equals("birthday_gift")) {
            String claim = "birthday_gift:" + Year.now();
            if (!m.has("claims")) m.add("claims", new JsonArray());
            if (strings(m.getAsJsonArray("claims")).contains(claim)) throw new Refused(409, "This year's birthday gift was already claimed");
            m.getAsJsonArray("claims").add(claim);
        }
        int points = rule.get("points").getAsInt();
        m.addProperty("points", m.get("points").getAsInt() + points);
        JsonObject data = new JsonObject();
        data.addProperty("earnedPoints", points);
        return ok("data", data);
    }

    synchronized JsonObject rewards(String email) {
        if (!validEmail(email)) throw new Refused(422, "Email is invalid");
        JsonObject m = member(email);
        JsonObject redeemed = m.has("redeemed") ? m.getAsJsonObject("redeemed") : new JsonObject();
        JsonArray list = new JsonArray();
        for (JsonElement r : loyalty().getAsJsonArray("rewards")) {
            JsonObject reward = r.getAsJsonObject().deepCopy();
            if (redeemed.has(str(reward, "id"))) reward.add("discountCode", redeemed.get(str(reward, "id")));
            list.add(reward);
        }
        JsonObject answer = ok("rewards", list);
        answer.addProperty("totalPoints", m.get("points").getAsInt());
        return answer;
    }

    synchronized JsonObject redeem(String rewardId, String email) {
        JsonObject reward = null;
        for (JsonElement r : loyalty().getAsJsonArray("rewards")) if (str(r.getAsJsonObject(), "id").equals(rewardId)) reward = r.getAsJsonObject();
        if (reward == null) throw new Refused(404, "No reward " + rewardId);
        JsonObject m = member(email);
        int points = m.get("points").getAsInt(), cost = reward.get("points").getAsInt();
        if (points < cost) return message("error", "You need " + (cost - points) + " more points");
        m.addProperty("points", points - cost);
        String code = "GW-" + randomHex(3).toUpperCase(Locale.ROOT);
        if (!m.has("redeemed")) m.add("redeemed", new JsonObject());
        m.getAsJsonObject("redeemed").addProperty(rewardId, code);
        JsonObject data = new JsonObject();
        data.addProperty("discountCode", code);
        return ok("data", data);
    }

    synchronized JsonObject setBirthday(String email, String birthdate) {
        try {
            if (LocalDate.parse(birthdate).isAfter(LocalDate.now())) return message("error", "The birth date is in the future");
        } catch (DateTimeParseException e) {
            return message("error", "The birth date must read yyyy-MM-dd");
        }
        JsonObject m = member(email);
        if (!str(m, "birthdate").isEmpty()) return message("error", "The birth date is already set");
        m.addProperty("birthdate", birthdate);
        return rewards(email);
    }

    /** Store credit (Rewardify, Flits): the balance is the sum of the history. */
    synchronized JsonObject storeCredits(String customerId) {
        JsonArray history = storeCredits.getOrDefault(customerId(customerId), new JsonArray());
        BigDecimal earned = BigDecimal.ZERO, spent = BigDecimal.ZERO;
        for (JsonElement e : history) {
            BigDecimal points = new BigDecimal(str(e.getAsJsonObject(), "points"));
            if (points.signum() > 0) earned = earned.add(points); else spent = spent.subtract(points);
        }
        JsonObject answer = ok("history", history.deepCopy());
        answer.addProperty("current_points", earned.subtract(spent).toPlainString());
        answer.addProperty("total_points", earned.toPlainString());
        answer.addProperty("spent_points", spent.toPlainString());
        return answer;
    }

    /** Cancels a redeemed credit reward (by its discount id), which gives the points back. */
    synchronized JsonObject retrieveCredits(String customerId, JsonObject body) {
        JsonArray history = storeCredits.getOrDefault(customerId(customerId), new JsonArray());
        for (int i = 0; i < history.size(); i++) {
            String discountId = str(history.get(i).getAsJsonObject(), "discount_id");
            if (!discountId.isEmpty() && discountId.equals(str(body, "discount_id"))) {
                history.remove(i);
                return storeCredits(customerId);
            }
        }
        throw new Refused(404, "No redeemed reward " + str(body, "discount_id"));
    }

    // ----- wishlists, keywords, alerts -----

    synchronized JsonObject wishlist(String customerId, String base) {
        List<Catalogue.Item> items = new ArrayList<>();
        for (String id : wishlists.getOrDefault(customerId(customerId), new ArrayList<>())) items.add(catalogue.products.get(id));
        JsonObject answer = ok("products", catalogue.jsonList(items, base));
        List<String> titles = new ArrayList<>();
        for (Catalogue.Item item : items) titles.add(item.title);
        answer.addProperty("share_text", "My wishlist at " + shopName + ": " + String.join(", ", titles));
        return answer;
    }

    synchronized JsonObject changeWishlist(String action, JsonObject body) {
        String customer = customerId(str(body, "customer_id"));
        if (customer.isEmpty()) throw new Refused(422, "customer_id is required");
        String productId = product(str(body, "product_id")).id;
        List<String> list = wishlists.computeIfAbsent(customer, k -> new ArrayList<>());
        if (action.equals("add")) {
            if (!list.contains(productId)) list.add(0, productId);
            return message("success", "Added to your wishlist");
        }
        if (action.equals("remove") && list.remove(productId)) return message("success", "Removed from your wishlist");
        throw new Refused(404, "The product is not in your wishlist");
    }

    synchronized JsonObject subscribeKeyword(String type, JsonObject body) {
        String email = str(body, "email").toLowerCase(Locale.ROOT);
        String keyword = str(body, "keyword").toLowerCase(Locale.ROOT);
        if (!validEmail(email) || keyword.isEmpty()) throw new Refused(422, "A keyword and an email are needed");
        List<JsonObject> list = keywords.computeIfAbsent(email, k -> new ArrayList<>());
        boolean had = list.removeIf(k -> str(k, "keyword").equals(keyword));
        if (type.equals("unsubscribe")) {
            if (!had) throw new Refused(404, "You are not subscribed to \"" + keyword + "\"");
            return message("success", "You will no longer hear about \"" + keyword + "\"");
        }
        if (had) throw new Refused(409, "You are already subscribed to \"" + keyword + "\"");
        JsonObject k = new JsonObject();
        k.addProperty("keyword", keyword);
        k.addProperty("since", Instant.now().toString());
        list.add(k);
        return message("success", "We will tell you about new products matching \"" + keyword + "\"");
    }

    /** The customer's keywords, each with the matching products added since subscribing. */
    synchronized JsonObject subscribedKeywords(String email) {
        JsonArray list = new JsonArray();
        for (JsonObject k : keywords.getOrDefault(email.toLowerCase(Locale.ROOT), new ArrayList<>())) {
            JsonArray recent = new JsonArray();
            for (Catalogue.Item item : catalogue.products.values()) {
                if (item.created.compareTo(str(k, "since")) > 0 && Catalogue.score(item, str(k, "keyword")) > 0) recent.add(item.id);
            }
            JsonObject json = new JsonObject();
            json.addProperty("keyword", str(k, "keyword"));
            json.add("recently_added_product_ids", recent);
            list.add(json);
        }
        return ok("currently_susbscribed", list);
    }

    synchronized JsonObject backInStockAlert(JsonObject body) {
        Catalogue.Item item = product(str(body, "product_id"));
        Catalogue.Variant v = Catalogue.variant(item, str(body, "variant_id"));
        String email = str(body, "email").toLowerCase(Locale.ROOT);
        if (v == null) throw new Refused(404, "No such variant of " + item.title);
        if (!validEmail(email)) throw new Refused(422, "Email is invalid");
        if (v.inventory > 0) throw new Refused(409, item.title + " (" + v.title + ") is in stock");
        for (JsonObject a : alerts) {
            if (str(a, "variant_id").equals(v.id) && str(a, "email").equals(email)) throw new Refused(409, "You are already on the list");
        }
        JsonObject alert = body.deepCopy();
        alert.addProperty("email", email);
        alert.addProperty("variant_id", v.id);
        alerts.add(alert);
        return message("success", "We will email " + email + " when it is back in stock");
    }

    synchronized JsonObject enquiry(JsonObject body) {
        if (str(body, "productid").isEmpty()) throw new Refused(422, "The product is missing");
        product(str(body, "productid"));
        enquiries.add(body.deepCopy());
        return message("success", "Thanks! We will get back to you with a price");
    }

    // ----- notifications and analytics -----

    /** The push notifications this app sent, newest first. */
    private List<JsonObject> notificationsOf(String appId) {
        List<JsonObject> sent = new ArrayList<>();
        for (JsonObject n : notifications) if (str(n, "appid").equals(appId)) sent.add(n);
        return sent;
    }

    synchronized JsonObject customerNotifications(String appId, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject n : notificationsOf(appId)) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"title", "message", "type", "value", "date"}) item.addProperty(key, str(n, key));
            item.addProperty("image", str(n, "image").startsWith("/") ? base + "/api" + str(n, "image") : str(n, "image"));
            list.add(item);
        }
        return ok("data", list);
    }

    synchronized JsonObject pushAnalytics(String appId, int page) {
        JsonArray list = new JsonArray();
        List<JsonObject> sent = notificationsOf(appId);
        for (int i = (page - 1) * NOTIFICATION_PAGE; i >= 0 && i < Math.min(sent.size(), page * NOTIFICATION_PAGE); i++) {
            JsonObject n = sent.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("title", str(n, "title"));
            item.addProperty("message", str(n, "message"));
            item.addProperty("sentAt", str(n, "date"));
            item.add("sentCount", n.get("sentCount"));
            item.add("openCount", n.get("openCount"));
            list.add(item);
        }
        return ok("notifications", list);
    }

    private int installs() {
        return rest.getAsJsonObject("analytics").get("total_installs").getAsInt() + deviceIds.size();
    }

    /** POST /v4/sendPushNotification: to every device the app is installed on. */
    synchronized JsonObject sendPush(JsonObject body) {
        if (!knownApp(str(body, "appId"))) throw new Refused(404, "Unknown app " + str(body, "appId"));
        if (str(body, "title").isEmpty() || str(body, "message").isEmpty()) throw new Refused(422, "A title and a message are needed");
        JsonObject n = new JsonObject();
        n.addProperty("appid", str(body, "appId"));
        n.addProperty("title", str(body, "title"));
        n.addProperty("message", str(body, "message"));
        n.addProperty("image", str(body, "image"));
        n.addProperty("type", str(body, "actionType"));
        n.addProperty("value", str(body, "extra"));
        n.addProperty("date", Instant.now().toString());
        n.addProperty("sentCount", installs());
        n.addProperty("openCount", 0);
        notifications.add(0, n);
        return message("success", "Sent to " + installs() + " devices");
    }

    /** POST /v4/analytics/events: the app's cart and wishlist events. */
    synchronized JsonObject events(JsonObject body) {
        JsonArray events = body.has("events") ? body.getAsJsonArray("events") : new JsonArray();
        for (JsonElement e : events) {
            JsonObject event = e.getAsJsonObject();
            count("event:" + str(event, "event"), str(event, "product_id"), 1);
        }
        JsonObject answer = ok();
        answer.addProperty("received", events.size());
        return answer;
    }

    synchronized void searched(String keyword) {
        if (!keyword.trim().isEmpty()) count("searches", keyword.trim().toLowerCase(Locale.ROOT), 1);
    }

    synchronized JsonObject crossSellEvent(JsonObject body) {
        if (str(body, "eventtype").isEmpty()) throw new Refused(422, "eventtype is required");
        count("crosssell:" + str(body, "eventtype"), str(body, "productid"), 1);
        return message("success", "Event recorded");
    }

    /** GET/POST /growlytics: a launch gets the device's id (new on first launch) and a session id. */
    synchronized JsonObject growlytics(String eventType, JsonObject body) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        if (eventType.equals("app_launch")) {
            String did = str(body, "did").isEmpty() ? "did-" + randomHex(8) : str(body, "did");
            deviceIds.add(did);
            sessions++;
            JsonObject data = new JsonObject();
            data.addProperty("did", did);
            data.addProperty("sid", "sid-" + randomHex(8));
            answer.add("data", data);
        } else if (eventType.equals("track_event")) {
            String productId = "";
            if (body.has("properties")) {
                for (JsonElement p : body.getAsJsonArray("properties")) {
                    if (str(p.getAsJsonObject(), "name").equals("Product Id")) productId = str(p.getAsJsonObject(), "value");
                }
            }
            tracked.add(body.deepCopy());
            if (str(body, "event").equals("Product Viewed")) count("views", productId, 1);
            count("track", str(body, "event"), 1);
        } else if (!eventType.equals("identify_customer") && !eventType.equals("mobile_push_token")) {
            throw new Refused(422, "Unknown event_type " + eventType);
        }
        return answer;
    }

    synchronized List<JsonObject> tracked() {
        return new ArrayList<>(tracked);
    }

    private JsonArray top(Map<String, Integer> counted, boolean titles) {
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counted.entrySet());
        entries.sort((a, b) -> b.getValue() - a.getValue());
        JsonArray list = new JsonArray();
        for (Map.Entry<String, Integer> e : entries.subList(0, Math.min(5, entries.size()))) {
            Catalogue.Item item = catalogue.products.get(e.getKey());
            if (titles && item == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("key", titles ? item.title : e.getKey());
            row.addProperty("doc_count", e.getValue());
            list.add(row);
        }
        return list;
    }

    private int total(String kind) {
        int sum = 0;
        for (int n : counts.getOrDefault(kind, new HashMap<>()).values()) sum += n;
        return sum;
    }

    /** GET /v4/analytics/fetchAll: the merchant's figures, from the orders, wishlists and events. */
    synchronized JsonObject analytics(String base) {
        JsonObject seed = rest.getAsJsonObject("analytics");
        JsonObject data = new JsonObject();
        data.addProperty("currency_format", str(seed, "currency_format"));
        data.addProperty("total_sales_from_campaign", seed.get("total_sales_from_campaign").getAsInt());
        data.addProperty("mobile_session_count", seed.get("mobile_session_count").getAsInt() + sessions);
        data.addProperty("total_installs", installs());
        Map<String, Integer> favourites = new TreeMap<>();
        int wished = 0;
        for (List<String> list : wishlists.values()) {
            for (String id : list) favourites.merge(id, 1, Integer::sum);
            wished += list.size();
        }
        data.addProperty("total_wishlist_count", wished);
        BigDecimal sales = BigDecimal.ZERO;
        Map<String, Integer> sold = new TreeMap<>();
        for (JsonObject order : orders) {
            sales = sales.add(new BigDecimal(str(orderJson(order, base), "total_price")));
            for (JsonElement line : order.getAsJsonArray("lines")) {
                Catalogue.Item item = catalogue.byVariant(line.getAsJsonArray().get(0).getAsString());
                sold.merge(item.id, line.getAsJsonArray().get(1).getAsInt(), Integer::sum);
            }
        }
        int orderCount = orders.size() + placedOrders.size();
        data.addProperty("total_orders", orderCount);
        data.addProperty("total_sales", sales);
        data.addProperty("average_order_value", orders.isEmpty() ? BigDecimal.ZERO : sales.divide(BigDecimal.valueOf(orders.size()), 2, RoundingMode.HALF_UP));
        JsonObject funnel = new JsonObject();
        funnel.addProperty("most_product_visited_count", total("views"));
        funnel.addProperty("add_to_cart_products_count", total("event:add_to_cart"));
        funnel.addProperty("checkout_click_count", counts.getOrDefault("track", new HashMap<>()).getOrDefault("Checkout Started", 0));
        funnel.addProperty("order_data_count", orderCount);
        data.add("app_funnel", funnel);
        JsonArray visited = new JsonArray();
        for (JsonElement e : top(counts.getOrDefault("views", new HashMap<>()), false)) {
            Catalogue.Item item = catalogue.products.get(str(e.getAsJsonObject(), "key"));
            if (item == null) continue;
            JsonObject row = new JsonObject();
            row.addProperty("label", item.title);
            row.add("label_doc_count", e.getAsJsonObject().get("doc_count"));
            row.addProperty("handle", item.handle);
            row.add("handle_doc_count", e.getAsJsonObject().get("doc_count"));
            visited.add(row);
        }
        data.add("most_visited_products", visited);
        data.add("most_favorite_product", top(favourites, true));
        data.add("most_added_cart_products", top(counts.getOrDefault("event:add_to_cart", new HashMap<>()), true));
        data.add("top_sold_products", top(sold, true));
        data.add("productsByKeywordChart", top(counts.getOrDefault("searches", new HashMap<>()), false));
        return ok("data", data);
    }

    // ----- merchant apps, price testing -----

    private static JsonObject appJson(JsonObject app, String base) {
        JsonObject json = app.deepCopy();
        json.addProperty("logo", base + "/api" + str(app, "logo"));
        JsonObject links = new JsonObject();
        links.addProperty("android", str(app, "android_link"));
        json.add("links", links);
        JsonObject version = new JsonObject();
        version.addProperty("live_android", str(app, "live_android"));
        version.addProperty("sneakpeek_android", str(app, "sneakpeek_android"));
        json.add("qualaro_version", version);
        return json;
    }

    /** GET /appinfo, /v4/appinfo: the app with this id, or (q) the apps whose name or id holds the text. */
    synchronized JsonObject appInfo(String appId, String query, String base) {
        JsonArray list = new JsonArray();
        for (JsonObject app : apps) {
            boolean hit = query == null ? str(app, "appid").equals(appId)
                    : !query.trim().isEmpty() && (str(app, "name") + " " + str(app, "appid")).toLowerCase(Locale.ROOT).contains(query.trim().toLowerCase(Locale.ROOT));
            if (hit) list.add(appJson(app, base));
        }
        return ok("data", list);
    }

    /** POST /v4/priceTesting: registers a device for Leaflet price tests and opens its session. */
    synchronized JsonObject registerDevice(JsonObject body) {
        if (str(body, "deviceId").isEmpty()) throw new Refused(422, "deviceId is required");
        String id = null;
        for (Map.Entry<String, JsonObject> d : devices.entrySet()) if (str(d.getValue(), "deviceId").equals(str(body, "deviceId"))) id = d.getKey();
        if (id == null) id = String.valueOf(devices.size() + 1);
        JsonObject device = body.deepCopy();
        device.addProperty("sessionToken", randomHex(16));
        devices.put(id, device);
        return session(id, device);
    }

    /** PUT /v4/priceTesting/{id}: a new session, for the holder of the current one. */
    synchronized JsonObject renewSession(String id, String token) {
        JsonObject device = devices.get(id);
        if (device == null) throw new Refused(404, "No device " + id);
        if (!str(device, "sessionToken").equals(token)) throw new Refused(401, "The session token is not valid");
        device.addProperty("sessionToken", randomHex(16));
        return session(id, device);
    }

    private static JsonObject session(String id, JsonObject device) {
        JsonObject answer = new JsonObject();
        answer.addProperty("sessionToken", str(device, "sessionToken"));
        answer.addProperty("deviceId", Integer.parseInt(id));
        return answer;
    }

    // ----- cart: discounts, delivery -----

    /**
     * POST /v4/multipleDiscounts: the cart total with the typed codes (from the shop's discount
     * codes) and the automatic discounts it reaches, each taken off the subtotal.
     */
    synchronized JsonObject stackDiscounts(JsonObject body, JsonArray shopCodes, String base) {
        JsonObject payload = body.getAsJsonObject("payload");
        if (payload == null || payload.getAsJsonArray("items").size() == 0) return message("error", "The cart is empty");
        BigDecimal subtotal = BigDecimal.ZERO;
        for (JsonElement e : payload.getAsJsonArray("items")) subtotal = subtotal.add(e.getAsJsonObject().get("totalAmount").getAsBigDecimal());
        List<String> errors = new ArrayList<>();
        JsonArray applied = new JsonArray(), automatic = new JsonArray();
        BigDecimal discount = BigDecimal.ZERO;
        for (JsonElement a : rest.getAsJsonArray("automaticDiscounts")) {
            JsonObject rule = a.getAsJsonObject();
            if (subtotal.compareTo(rule.get("minimumSubtotal").getAsBigDecimal()) >= 0) {
                discount = discount.add(subtotal.multiply(rule.get("percentage").getAsBigDecimal()).movePointLeft(2));
                automatic.add(str(rule, "code"));
                applied.add(str(rule, "code"));
            }
        }
        JsonArray typed = body.has("couponCodes") ? body.getAsJsonArray("couponCodes") : new JsonArray();
        for (JsonElement c : typed) {
            String code = c.getAsString().trim().toUpperCase(Locale.ROOT);
            JsonObject rule = null;
            for (JsonElement s : shopCodes) if (str(s.getAsJsonObject(), "code").equalsIgnoreCase(code)) rule = s.getAsJsonObject();
            if (strings(applied).contains(code)) continue;
            if (rule == null) {
                errors.add("The code " + code + " is not valid");
            } else if (rule.has("minimumSubtotal") && subtotal.compareTo(rule.get("minimumSubtotal").getAsBigDecimal()) < 0) {
                errors.add("The code " + code + " needs an order of at least " + rule.get("minimumSubtotal").getAsString());
            } else {
                discount = discount.add(rule.has("percentage") ? subtotal.multiply(rule.get("percentage").getAsBigDecimal()).movePointLeft(2)
                        : rule.get("amount").getAsBigDecimal());
                applied.add(code);
            }
        }
        discount = discount.min(subtotal).setScale(2, RoundingMode.HALF_UP);
        JsonObject data = new JsonObject();
        data.addProperty("errorMessage", String.join("; ", errors));
        data.add("appliedDiscounts", applied);
        data.add("automaticDiscounts", automatic);
        data.addProperty("subtotalValue", subtotal);
        data.addProperty("discountValue", discount);
        data.addProperty("totalValue", subtotal.subtract(discount));
        data.addProperty("checkoutUrl", base + "/cart?discount=" + String.join(",", strings(applied)));
        return ok("data", data);
    }

    // ----- live videos -----

    private JsonObject videoJson(JsonObject v, String base) {
        JsonObject json = v.deepCopy();
        json.addProperty("thumbnail", base + "/api/images/videos/" + str(v, "id") + ".png");
        if (v.has("video")) json.addProperty("video_url", base + str(v, "video"));
        List<Catalogue.Item> items = new ArrayList<>();
        for (JsonElement id : v.getAsJsonArray("product_ids")) items.add(catalogue.products.get(id.getAsString()));
        json.add("products", catalogue.jsonList(items, base));
        return json;
    }

    synchronized JsonObject liveVideo(String base) {
        for (JsonElement v : rest.getAsJsonArray("liveVideos")) {
            if (str(v.getAsJsonObject(), "status").equals("live")) return ok("data", videoJson(v.getAsJsonObject(), base));
        }
        return message("error", "No live video right now");
    }

    /** Replays of a category ("" or "all" for every one), newest first, count after last_video_id. */
    synchronized JsonObject replays(String category, String count, String lastVideoId, String base) {
        int limit = count.matches("\\d+") ? Integer.parseInt(count) : 10;
        JsonArray videos = new JsonArray();
        boolean after = lastVideoId.isEmpty(), more = false;
        for (JsonElement e : rest.getAsJsonArray("liveVideos")) {
            JsonObject v = e.getAsJsonObject();
            if (!str(v, "status").equals("replay") || !(category.isEmpty() || category.equals("all") || str(v, "category").equals(category))) continue;
            if (!after) {
                after = str(v, "id").equals(lastVideoId);
            } else if (videos.size() < limit) {
                videos.add(videoJson(v, base));
            } else {
                more = true;
            }
        }
        JsonObject data = new JsonObject();
        data.add("videos", videos);
        data.addProperty("has_more", more);
        data.addProperty("last_video_id", videos.size() == 0 ? lastVideoId : str(videos.get(videos.size() - 1).getAsJsonObject(), "id"));
        return ok("data", data);
    }

    synchronized JsonObject replay(String id, String base) {
        for (JsonElement v : rest.getAsJsonArray("liveVideos")) {
            if (str(v.getAsJsonObject(), "id").equals(id) && str(v.getAsJsonObject(), "status").equals("replay")) {
                return ok("data", videoJson(v.getAsJsonObject(), base));
            }
        }
        throw new Refused(404, "No replay " + id);
    }

    // ----- store information -----

    JsonObject countries() {
        JsonArray list = new JsonArray();
        for (JsonElement c : rest.getAsJsonArray("countries")) {
            JsonObject country = c.getAsJsonObject().deepCopy();
            country.add("dial_code", country.remove("dialCode"));
            list.add(country);
        }
        return ok("countries", list);
    }

    JsonObject phoneCodes() {
        JsonArray list = new JsonArray();
        for (JsonElement c : rest.getAsJsonArray("countries")) {
            JsonObject code = new JsonObject();
            code.addProperty("dialCode", str(c.getAsJsonObject(), "dialCode"));
            code.addProperty("code", str(c.getAsJsonObject(), "code"));
            code.addProperty("name", str(c.getAsJsonObject(), "name"));
            list.add(code);
        }
        return ok("data", list);
    }

    private boolean delivers(String zip) {
        String normal = zip.replace(" ", "").toUpperCase(Locale.ROOT);
        for (JsonElement p : rest.getAsJsonArray("deliveryZipPrefixes")) if (!normal.isEmpty() && normal.startsWith(p.getAsString())) return true;
        return false;
    }

    JsonObject checkZipcode(String zip) {
        return delivers(zip) ? message("success", "We deliver to " + zip) : message("error", "We don't deliver to " + zip + " yet");
    }

    JsonObject pincode(String productId, String zip) {
        Catalogue.Item item = product(productId);
        JsonObject row = new JsonObject();
        boolean ok = delivers(zip) && item.available();
        row.addProperty("available", ok);
        row.addProperty("message", !delivers(zip) ? "We don't deliver to " + zip + " yet"
                : item.available() ? "Delivery to " + zip + " in 2-4 days" : item.title + " is out of stock");
        JsonArray data = new JsonArray();
        data.add(row);
        return ok("data", data);
    }

    JsonObject emi(String amount, String base) {
        JsonObject config = rest.getAsJsonObject("emi");
        BigDecimal value;
        try {
            value = new BigDecimal(amount);
        } catch (NumberFormatException e) {
            throw new Refused(422, "amount must be a number");
        }
        BigDecimal min = config.get("minAmount").getAsBigDecimal();
        String symbol = str(config, "symbol");
        if (value.compareTo(min) < 0) return message("error", "Instalments start from " + symbol + min);
        int n = config.get("installments").getAsInt();
        JsonObject answer = ok();
        answer.addProperty("text", "Pay in " + n + " interest-free instalments of <b>" + symbol
                + value.divide(BigDecimal.valueOf(n), 2, RoundingMode.HALF_UP) + "</b>");
        answer.addProperty("img", base + "/api/images/emi/badge.png");
        answer.addProperty("popUpImage", base + "/api/images/emi/details.png");
        return answer;
    }

    JsonObject boldSubscription(String productId) {
        Catalogue.Item item = product(productId);
        JsonObject config = rest.getAsJsonObject("boldSubscriptions").getAsJsonObject(item.id);
        JsonObject answer = ok();
        answer.addProperty("pre_order", !item.available());
        answer.addProperty("subscription_enabled", config != null);
        answer.addProperty("subscription_only", config != null && config.get("subscription_only").getAsBoolean());
        answer.addProperty("group_id", config == null ? "" : str(config, "group_id"));
        answer.add("intervals", config == null ? new JsonArray() : config.getAsJsonArray("intervals").deepCopy());
        return answer;
    }

    /** A size chart for the product's type, as rows of cells (the first row the headings); null when none. */
    JsonArray sizeChart(String productId) {
        return rest.getAsJsonObject("sizeCharts").getAsJsonArray(product(productId).type);
    }

    JsonObject crossSell(String productId, String cartIds, String base) {
        Catalogue.Item item = product(productId);
        Set<String> exclude = new HashSet<>();
        for (String id : cartIds.split(",")) {
            Catalogue.Item inCart = catalogue.products.containsKey(id.trim()) ? catalogue.products.get(id.trim()) : catalogue.byVariant(id.trim());
            if (inCart != null) exclude.add(inCart.id);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("widget", false);
        answer.add("products", catalogue.jsonList(catalogue.related(item, exclude), base));
        return answer;
    }

    JsonObject categoryUrl(String id) {
        String handle = catalogue.categories.get(id.trim());
        if (handle == null) throw new Refused(404, "No category " + id);
        JsonObject answer = ok();
        answer.addProperty("url", "/collections/" + handle);
        return answer;
    }

    /** A blog's articles (by blogId or blog_handle), or one article (handle and blog_handle). */
    JsonObject articles(String blogId, String blogHandle, String handle, String base) {
        for (JsonObject blog : catalogue.blogs) {
            // an article asked by its handle alone is looked for in every blog
            boolean anyBlog = blogId.isEmpty() && blogHandle.isEmpty() && !handle.isEmpty();
            if (!anyBlog && !str(blog, "id").equals(blogId) && !str(blog, "handle").equals(blogHandle)) continue;
            JsonArray list = new JsonArray();
            for (JsonElement a : blog.getAsJsonArray("articles")) {
                JsonObject article = a.getAsJsonObject().deepCopy();
                if (!handle.isEmpty() && !str(article, "handle").equals(handle)) continue;
                if (article.remove("image").getAsBoolean()) {
                    JsonObject image = new JsonObject();
                    image.addProperty("src", base + "/api/images/articles/" + str(article, "handle") + ".png");
                    image.addProperty("width", 64);
                    image.addProperty("height", 64);
                    article.add("image", image);
                }
                list.add(article);
            }
            if (!handle.isEmpty() && list.size() == 0) continue;
            return ok("articles", list);
        }
        throw new Refused(404, "No such blog or article");
    }
}
