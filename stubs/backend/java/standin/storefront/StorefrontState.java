// Stand-in for a Shopify store's Storefront data: customers, access tokens, addresses, checkouts and orders, kept in memory.
package standin.storefront;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Entities are maps whose keys are the schema's field names, so GraphQL reads them as they are;
 * checkouts are answered through {@link #view}, which computes their totals and rates.
 */
class StorefrontState {

    /** A refusal that the GraphQL answer reports as a top-level error. */
    static class Refused extends RuntimeException {
        Refused(String message) {
            super(message);
        }
    }

    private static final int RECOVER_LIMIT = 3;

    final String accessToken;
    private final String currency;
    private final BigDecimal taxRate;
    private final boolean taxesIncluded;
    private final String multipassSecret;
    private final Map<Long, Map<String, Object>> variants = new HashMap<>();
    private final Map<Long, Integer> inventory = new HashMap<>();
    private final List<JsonObject> shippingRates = new ArrayList<>();
    private final Map<String, JsonObject> discounts = new HashMap<>();
    private final List<Map<String, Object>> customers = new ArrayList<>();
    private final Map<String, Map<String, Object>> tokens = new HashMap<>();
    private final Map<String, Map<String, Object>> checkouts = new LinkedHashMap<>();
    private final Map<String, Integer> recoverRequests = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private int nextOrderNumber;

    StorefrontState(JsonObject data) {
        JsonObject shop = data.getAsJsonObject("shop");
        accessToken = shop.get("storefrontAccessToken").getAsString();
        currency = shop.get("currencyCode").getAsString();
        taxRate = shop.get("taxRate").getAsBigDecimal();
        taxesIncluded = shop.get("taxesIncluded").getAsBoolean();
        multipassSecret = shop.get("multipassSecret").getAsString();
        nextOrderNumber = shop.get("nextOrderNumber").getAsInt();
        for (JsonElement p : data.getAsJsonArray("products")) {
            JsonObject product = p.getAsJsonObject();
            for (JsonElement v : product.getAsJsonArray("variants")) {
                JsonObject variant = v.getAsJsonObject();
                long id = variant.get("id").getAsLong();
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("id", "gid://shopify/ProductVariant/" + id);
                map.put("title", variant.get("title").getAsString());
                map.put("productTitle", product.get("title").getAsString());
                map.put("price", variant.get("price").getAsBigDecimal());
                variants.put(id, map);
                inventory.put(id, variant.get("inventory").getAsInt());
                nextId = Math.max(nextId, id + 1);
            }
        }
        for (JsonElement r : data.getAsJsonArray("shippingRates")) {
            shippingRates.add(r.getAsJsonObject());
        }
        for (JsonElement d : data.getAsJsonArray("discountCodes")) {
            discounts.put(d.getAsJsonObject().get("code").getAsString().toUpperCase(Locale.ROOT), d.getAsJsonObject());
        }
        for (JsonElement c : data.getAsJsonArray("customers")) {
            JsonObject seed = c.getAsJsonObject();
            Map<String, Object> customer = newCustomer(seed.get("email").getAsString(), seed.get("password").getAsString());
            customer.put("id", "gid://shopify/Customer/" + seed.get("id").getAsLong());
            customer.put("firstName", seed.get("firstName").getAsString());
            customer.put("lastName", seed.get("lastName").getAsString());
            customer.put("phone", seed.get("phone").getAsString());
            customer.put("acceptsMarketing", seed.get("acceptsMarketing").getAsBoolean());
            for (JsonElement t : seed.getAsJsonArray("tags")) {
                tags(customer).add(t.getAsString());
            }
            for (JsonElement a : seed.getAsJsonArray("addresses")) {
                JsonObject fields = a.getAsJsonObject();
                Map<String, Object> input = new HashMap<>();
                for (String key : fields.keySet()) {
                    if (!key.equals("id")) input.put(key, fields.get(key).getAsString());
                }
                Map<String, Object> address = address("gid://shopify/MailingAddress/" + fields.get("id").getAsLong(), input);
                addresses(customer).add(address);
                if (fields.get("id").equals(seed.get("defaultAddressId"))) customer.put("defaultAddress", address);
                nextId = Math.max(nextId, fields.get("id").getAsLong() + 1);
            }
            nextId = Math.max(nextId, seed.get("id").getAsLong() + 1);
            customers.add(customer);
        }
    }

    // ----- customers -----

    synchronized Map<String, Object> customerCreate(Map<String, Object> input) {
        String email = (String) input.get("email");
        String password = (String) input.get("password");
        String phone = (String) input.get("phone");
        List<Map<String, Object>> errors = new ArrayList<>();
        if (!validEmail(email)) {
            errors.add(error("Email is invalid", "INVALID", "input", "email"));
        } else if (customerByEmail(email) != null) {
            errors.add(error("Email has already been taken", "TAKEN", "input", "email"));
        }
        if (password.length() < 5) {
            errors.add(error("Password is too short (minimum is 5 characters)", "TOO_SHORT", "input", "password"));
        }
        if (phone != null && !phone.isEmpty()) {
            for (Map<String, Object> other : customers) {
                if (phone.equals(other.get("phone"))) errors.add(error("Phone has already been taken", "TAKEN", "input", "phone"));
            }
        }
        Map<String, Object> customer = null;
        if (errors.isEmpty()) {
            customer = newCustomer(email, password);
            customer.put("id", "gid://shopify/Customer/" + nextId++);
            customer.put("firstName", input.get("firstName"));
            customer.put("lastName", input.get("lastName"));
            customer.put("phone", phone == null || phone.isEmpty() ? null : phone);
            customer.put("acceptsMarketing", Boolean.TRUE.equals(input.get("acceptsMarketing")));
            customers.add(customer);
        }
        return payload("customer", customer, "customerUserErrors", errors);
    }

    synchronized Map<String, Object> customerAccessTokenCreate(Map<String, Object> input) {
        Map<String, Object> customer = customerByEmail((String) input.get("email"));
        if (customer == null || !customer.get("password").equals(input.get("password"))) {
            return payload("customerAccessToken", null, "customerUserErrors",
                    list(error("Unidentified customer", "UNIDENTIFIED_CUSTOMER")));
        }
        return payload("customerAccessToken", newToken(customer), "customerUserErrors", list());
    }

    /**
     * Reads a multipass token as Shopify describes it: base64url of the AES-128-CBC ciphertext
     * (IV first) of the customer's JSON, followed by its HMAC-SHA256; both keys come from the
     * SHA-256 of the multipass secret. A customer unknown by that e-mail is created.
     */
    synchronized Map<String, Object> customerAccessTokenCreateWithMultipass(String multipassToken) {
        JsonObject fields;
        try {
            byte[] keys = MessageDigest.getInstance("SHA-256").digest(multipassSecret.getBytes(StandardCharsets.UTF_8));
            byte[] token = Base64.getUrlDecoder().decode(multipassToken);
            byte[] cipherText = Arrays.copyOfRange(token, 0, token.length - 32);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Arrays.copyOfRange(keys, 16, 32), "HmacSHA256"));
            if (cipherText.length < 32 || !MessageDigest.isEqual(mac.doFinal(cipherText), Arrays.copyOfRange(token, token.length - 32, token.length))) {
                throw new GeneralSecurityException("signature");
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOfRange(keys, 0, 16), "AES"),
                    new IvParameterSpec(Arrays.copyOfRange(cipherText, 0, 16)));
            String json = new String(cipher.doFinal(cipherText, 16, cipherText.length - 16), StandardCharsets.UTF_8);
            fields = com.google.gson.JsonParser.parseString(json).getAsJsonObject();
        } catch (GeneralSecurityException | IllegalArgumentException | IllegalStateException e) {
            return payload("customerAccessToken", null, "customerUserErrors",
                    list(error("Invalid multipass request", "INVALID_MULTIPASS_REQUEST")));
        }
        // Only email, first_name and last_name are read from the decrypted JSON. Shopify also
        // requires a current created_at timestamp and refuses tokens that are too old. This stub
        // never checks a timestamp, so an old token still signs the customer in.
        String email = fields.has("email") ? fields.get("email").getAsString() : "";
        Map<String, Object> customer = customerByEmail(email);
        if (customer == null) {
            if (!validEmail(email)) {
                return payload("customerAccessToken", null, "customerUserErrors",
                        list(error("Invalid multipass request", "INVALID_MULTIPASS_REQUEST")));
            }
            customer = newCustomer(email, randomHex(16));
            customer.put("id", "gid://shopify/Customer/" + nextId++);
            customer.put("firstName", fields.has("first_name") ? fields.get("first_name").getAsString() : null);
            customer.put("lastName", fields.has("last_name") ? fields.get("last_name").getAsString() : null);
            customer.put("acceptsMarketing", false);
            customers.add(customer);
        }
        return payload("customerAccessToken", newToken(customer), "customerUserErrors", list());
    }

    synchronized Map<String, Object> customerRecover(String email) {
        Map<String, Object> customer = customerByEmail(email);
        if (customer == null) {
            return payload("customerUserErrors", list(error("Could not find customer", "UNIDENTIFIED_CUSTOMER", "email")));
        }
        int count = recoverRequests.merge(email.toLowerCase(Locale.ROOT), 1, Integer::sum);
        if (count > RECOVER_LIMIT) {
            throw new Refused("Resetting password limit exceeded. Please try again later.");
        }
        // Shopify mails a password-reset link at this point. This stub sends nothing and only
        // counts the requests for each e-mail.
        return payload("customerUserErrors", list());
    }

    /** Sets the names given; a name left out keeps its value. */
    synchronized Map<String, Object> customerUpdate(String customerAccessToken, Map<String, Object> input) {
        Map<String, Object> customer = customer(customerAccessToken);
        if (customer == null) return payload("customer", null, "customerUserErrors", list(unidentified()));
        // Only the names are applied. Email, password, phone and acceptsMarketing in the input are
        // ignored here, though Shopify's customerUpdate changes them.
        for (String key : new String[]{"firstName", "lastName"}) {
            if (input.containsKey(key)) customer.put(key, input.get(key));
        }
        return payload("customer", customer, "customerUserErrors", list());
    }

    /** The customer the token belongs to, or null when it is unknown or expired. */
    synchronized Map<String, Object> customer(String customerAccessToken) {
        Map<String, Object> token = tokens.get(customerAccessToken);
        if (token == null || Instant.parse((String) token.get("expiresAt")).isBefore(Instant.now())) return null;
        return customerById((String) token.get("customerId"));
    }

    synchronized Map<String, Object> customerAddressCreate(String customerAccessToken, Map<String, Object> input) {
        Map<String, Object> customer = customer(customerAccessToken);
        if (customer == null) return payload("customerAddress", null, "customerUserErrors", list(unidentified()));
        Map<String, Object> address = address("gid://shopify/MailingAddress/" + nextId++, input);
        addresses(customer).add(address);
        if (customer.get("defaultAddress") == null) customer.put("defaultAddress", address);
        return payload("customerAddress", address, "customerUserErrors", list());
    }

    synchronized Map<String, Object> customerAddressUpdate(String customerAccessToken, String id, Map<String, Object> input) {
        Map<String, Object> customer = customer(customerAccessToken);
        if (customer == null) return payload("customerAddress", null, "customerUserErrors", list(unidentified()));
        Map<String, Object> address = addressOf(customer, id);
        if (address == null) {
            return payload("customerAddress", null, "customerUserErrors", list(error("Address does not exist", "NOT_FOUND", "id")));
        }
        address.putAll(address((String) address.get("id"), merged(address, input)));
        return payload("customerAddress", address, "customerUserErrors", list());
    }

    synchronized Map<String, Object> customerAddressDelete(String id, String customerAccessToken) {
        Map<String, Object> customer = customer(customerAccessToken);
        if (customer == null) return payload("deletedCustomerAddressId", null, "customerUserErrors", list(unidentified()));
        Map<String, Object> address = addressOf(customer, id);
        if (address == null) {
            return payload("deletedCustomerAddressId", null, "customerUserErrors", list(error("Address does not exist", "NOT_FOUND", "id")));
        }
        addresses(customer).remove(address);
        if (customer.get("defaultAddress") == address) {
            customer.put("defaultAddress", addresses(customer).isEmpty() ? null : addresses(customer).get(0));
        }
        return payload("deletedCustomerAddressId", address.get("id"), "customerUserErrors", list());
    }

    synchronized Map<String, Object> customerDefaultAddressUpdate(String customerAccessToken, String addressId) {
        Map<String, Object> customer = customer(customerAccessToken);
        if (customer == null) return payload("customer", null, "customerUserErrors", list(unidentified()));
        Map<String, Object> address = addressOf(customer, addressId);
        if (address == null) {
            return payload("customer", null, "customerUserErrors", list(error("Address does not exist", "NOT_FOUND", "addressId")));
        }
        customer.put("defaultAddress", address);
        return payload("customer", customer, "customerUserErrors", list());
    }

    // ----- checkouts -----

    @SuppressWarnings("unchecked")
    synchronized Map<String, Object> checkoutCreate(Map<String, Object> input, String baseUrl) {
        List<Map<String, Object>> errors = new ArrayList<>();
        List<Map<String, Object>> lineItems = lineItems((List<Map<String, Object>>) input.get("lineItems"), errors, "input", "lineItems");
        String email = (String) input.get("email");
        if (email != null && !validEmail(email)) errors.add(error("Email is invalid", "INVALID", "input", "email"));
        if (!errors.isEmpty()) return payload("checkout", null, "checkoutUserErrors", errors);
        String token = randomHex(16);
        Map<String, Object> checkout = new LinkedHashMap<>();
        checkout.put("id", "gid://shopify/Checkout/" + token);
        // Shopify's checkout address carries its key as a query, which the app's parameters follow
        checkout.put("webUrl", baseUrl + "/checkouts/" + token + "?key=" + randomHex(16));
        checkout.put("note", input.get("note"));
        checkout.put("email", email);
        checkout.put("lineItems", lineItems);
        checkout.put("customAttributes", input.getOrDefault("customAttributes", new ArrayList<>()));
        Map<String, Object> shippingAddress = (Map<String, Object>) input.get("shippingAddress");
        if (shippingAddress != null) checkout.put("shippingAddress", address("gid://shopify/MailingAddress/" + nextId++, shippingAddress));
        checkouts.put(token, checkout);
        return payload("checkout", view(checkout), "checkoutUserErrors", list());
    }

    synchronized Map<String, Object> checkoutLineItemsReplace(List<Map<String, Object>> items, String checkoutId) {
        Map<String, Object> checkout = openCheckout(checkoutId);
        List<Map<String, Object>> errors = new ArrayList<>();
        List<Map<String, Object>> lineItems = lineItems(items, errors, "lineItems");
        if (!errors.isEmpty()) return payload("checkout", null, "userErrors", errors);
        checkout.put("lineItems", lineItems);
        return payload("checkout", view(checkout), "userErrors", list());
    }

    synchronized Map<String, Object> checkoutEmailUpdate(String checkoutId, String email) {
        Map<String, Object> checkout = openCheckout(checkoutId);
        if (!validEmail(email)) return checkoutPayload(checkout, error("Email is invalid", "INVALID", "email"));
        checkout.put("email", email);
        return checkoutPayload(checkout, null);
    }

    synchronized Map<String, Object> checkoutShippingAddressUpdate(Map<String, Object> input, String checkoutId) {
        Map<String, Object> checkout = openCheckout(checkoutId);
        checkout.put("shippingAddress", address("gid://shopify/MailingAddress/" + nextId++, input));
        // a chosen rate that does not serve the new country is dropped
        Object handle = checkout.get("shippingRateHandle");
        if (handle != null && rate(checkout, (String) handle) == null) checkout.remove("shippingRateHandle");
        return checkoutPayload(checkout, null);
    }

    synchronized Map<String, Object> checkoutShippingLineUpdate(String checkoutId, String handle) {
        Map<String, Object> checkout = openCheckout(checkoutId);
        if (rate(checkout, handle) == null) {
            return checkoutPayload(checkout, error("Shipping rate is not available for this checkout", "INVALID", "shippingRateHandle"));
        }
        checkout.put("shippingRateHandle", handle);
        return checkoutPayload(checkout, null);
    }

    synchronized Map<String, Object> checkoutDiscountCodeApply(String code, String checkoutId) {
        Map<String, Object> checkout = openCheckout(checkoutId);
        JsonObject discount = discounts.get(code.trim().toUpperCase(Locale.ROOT));
        if (discount == null) {
            return checkoutPayload(checkout, error("Unable to find a valid discount matching the code entered", "DISCOUNT_NOT_FOUND", "discountCode"));
        }
        if (discount.has("minimumSubtotal") && lineItemsSubtotal(checkout).compareTo(discount.get("minimumSubtotal").getAsBigDecimal()) < 0) {
            return checkoutPayload(checkout, error("Discount code requires a minimum subtotal of "
                    + discount.get("minimumSubtotal").getAsString(), "DISCOUNT_CODE_APPLICATION_FAILED", "discountCode"));
        }
        checkout.put("discountCode", discount.get("code").getAsString());
        return checkoutPayload(checkout, null);
    }

    synchronized Map<String, Object> checkoutDiscountCodeRemove(String checkoutId) {
        Map<String, Object> checkout = openCheckout(checkoutId);
        checkout.remove("discountCode");
        return checkoutPayload(checkout, null);
    }

    /** node(id): only checkouts are looked up by id. */
    synchronized Map<String, Object> node(String id) {
        // Shopify's node resolves any type that implements Node, such as products and collections.
        // Here any id that is not a known checkout's gives null.
        Map<String, Object> checkout = checkouts.get(tail(id));
        return checkout == null ? null : view(checkout);
    }

    synchronized Map<String, Object> checkoutByToken(String token) {
        Map<String, Object> checkout = checkouts.get(token);
        return checkout == null ? null : view(checkout);
    }

    /**
     * Places the order of a checkout, as its web page's "Pay now" does: it needs items in stock, an
     * e-mail, a shipping address and, when rates serve it, a chosen rate. Returns a reason when it
     * can't, else null.
     */
    @SuppressWarnings("unchecked")
    synchronized String complete(String token) {
        Map<String, Object> checkout = checkouts.get(token);
        if (checkout == null) return "Checkout not found";
        if (checkout.get("order") != null) return null;
        List<Map<String, Object>> items = (List<Map<String, Object>>) checkout.get("lineItems");
        if (items.isEmpty()) return "Your cart is empty";
        if (checkout.get("email") == null) return "Enter an e-mail address";
        if (checkout.get("shippingAddress") == null) return "Enter a shipping address";
        if (checkout.get("shippingRateHandle") == null && !availableRates(checkout).isEmpty()) return "Choose a shipping method";
        for (Map<String, Object> item : items) {
            long variant = Long.parseLong(tail((String) item.get("variantId")));
            if (inventory.get(variant) < (Integer) item.get("quantity")) return item.get("title") + " is sold out";
        }
        for (Map<String, Object> item : items) {
            inventory.merge(Long.parseLong(tail((String) item.get("variantId"))), -(Integer) item.get("quantity"), Integer::sum);
        }
        Map<String, Object> view = view(checkout);
        Map<String, Object> order = new LinkedHashMap<>();
        int number = nextOrderNumber++;
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        order.put("id", "gid://shopify/Order/" + nextId++);
        order.put("name", "#" + number);
        order.put("orderNumber", number);
        order.put("processedAt", now);
        order.put("totalPriceV2", view.get("totalPriceV2"));
        checkout.put("order", order);
        checkout.put("completedAt", now);
        Map<String, Object> customer = customerByEmail((String) checkout.get("email"));
        if (customer != null) ((List<Map<String, Object>>) customer.get("orders")).add(0, order);
        return null;
    }

    /** The checkout as the schema answers it, with its amounts computed from the current state. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> view(Map<String, Object> checkout) {
        Map<String, Object> view = new LinkedHashMap<>(checkout);
        view.put("__typename", "Checkout");
        // This is always true in this stub. Shopify answers false while its asynchronous
        // calculations for the checkout are still running.
        view.put("ready", true);
        List<Map<String, Object>> items = new ArrayList<>();
        for (Map<String, Object> item : (List<Map<String, Object>>) checkout.get("lineItems")) {
            Map<String, Object> variant = variants.get(Long.parseLong(tail((String) item.get("variantId"))));
            Map<String, Object> answered = new LinkedHashMap<>(item);
            Map<String, Object> variantView = new LinkedHashMap<>(variant);
            variantView.put("priceV2", money((BigDecimal) variant.get("price")));
            answered.put("variant", variantView);
            items.add(answered);
        }
        view.put("lineItems", items);
        BigDecimal lineItemsSubtotal = lineItemsSubtotal(checkout);
        BigDecimal subtotal = lineItemsSubtotal.subtract(discount(checkout, lineItemsSubtotal));
        BigDecimal shipping = BigDecimal.ZERO;
        Object handle = checkout.get("shippingRateHandle");
        if (handle != null) {
            Map<String, Object> line = rate(checkout, (String) handle);
            if (line != null) {
                view.put("shippingLine", line);
                shipping = new BigDecimal((String) ((Map<String, Object>) line.get("priceV2")).get("amount"));
            }
        }
        // prices that include taxes hold them already: the tax is the part of the subtotal they make up
        BigDecimal tax = taxesIncluded
                ? subtotal.subtract(subtotal.divide(BigDecimal.ONE.add(taxRate), 2, RoundingMode.HALF_UP))
                : subtotal.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
        view.put("taxesIncluded", taxesIncluded);
        view.put("lineItemsSubtotalPrice", money(lineItemsSubtotal));
        view.put("subtotalPriceV2", money(subtotal));
        view.put("totalTaxV2", money(tax));
        // Tax here is one shop-wide rate applied to the discounted subtotal, whatever the shipping
        // address. Shopify's taxes depend on the destination's region.
        view.put("totalPriceV2", money(taxesIncluded ? subtotal.add(shipping) : subtotal.add(shipping).add(tax)));
        if (checkout.get("shippingAddress") != null) {
            Map<String, Object> rates = new LinkedHashMap<>();
            // This is also always true here. Shopify answers false, with availableShippingRates
            // null, until its rates have been fetched.
            rates.put("ready", true);
            rates.put("shippingRates", availableRates(checkout));
            view.put("availableShippingRates", rates);
        }
        return view;
    }

    @SuppressWarnings("unchecked")
    private BigDecimal lineItemsSubtotal(Map<String, Object> checkout) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, Object> item : (List<Map<String, Object>>) checkout.get("lineItems")) {
            BigDecimal price = (BigDecimal) variants.get(Long.parseLong(tail((String) item.get("variantId")))).get("price");
            total = total.add(price.multiply(BigDecimal.valueOf((Integer) item.get("quantity"))));
        }
        return total.setScale(2, RoundingMode.HALF_UP);
    }

    /** The applied code's discount; nothing while the subtotal is below the code's minimum. */
    private BigDecimal discount(Map<String, Object> checkout, BigDecimal lineItemsSubtotal) {
        Object code = checkout.get("discountCode");
        if (code == null) return BigDecimal.ZERO;
        JsonObject discount = discounts.get(((String) code).toUpperCase(Locale.ROOT));
        if (discount.has("minimumSubtotal") && lineItemsSubtotal.compareTo(discount.get("minimumSubtotal").getAsBigDecimal()) < 0) {
            return BigDecimal.ZERO;
        }
        if (discount.has("percentage")) {
            return lineItemsSubtotal.multiply(discount.get("percentage").getAsBigDecimal())
                    .divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        }
        return discount.get("amount").getAsBigDecimal().min(lineItemsSubtotal);
    }

    /** The rates that serve the checkout's shipping country, free where the subtotal reaches freeAbove. */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> availableRates(Map<String, Object> checkout) {
        List<Map<String, Object>> rates = new ArrayList<>();
        Map<String, Object> address = (Map<String, Object>) checkout.get("shippingAddress");
        if (address == null) return rates;
        String country = String.valueOf(address.get("countryCodeV2"));
        BigDecimal lineItemsSubtotal = lineItemsSubtotal(checkout);
        BigDecimal subtotal = lineItemsSubtotal.subtract(discount(checkout, lineItemsSubtotal));
        for (JsonObject rate : shippingRates) {
            if (rate.has("countries") && !contains(rate.getAsJsonArray("countries"), country)) continue;
            if (rate.has("excludedCountries") && contains(rate.getAsJsonArray("excludedCountries"), country)) continue;
            BigDecimal price = rate.get("price").getAsBigDecimal();
            if (rate.has("freeAbove") && subtotal.compareTo(rate.get("freeAbove").getAsBigDecimal()) >= 0) price = BigDecimal.ZERO;
            Map<String, Object> answered = new LinkedHashMap<>();
            answered.put("handle", rate.get("handle").getAsString());
            answered.put("title", rate.get("title").getAsString());
            answered.put("priceV2", money(price));
            rates.add(answered);
        }
        return rates;
    }

    private Map<String, Object> rate(Map<String, Object> checkout, String handle) {
        for (Map<String, Object> rate : availableRates(checkout)) {
            if (rate.get("handle").equals(handle)) return rate;
        }
        return null;
    }

    /** The line items of an input list; unknown variants, bad quantities and short stock become errors. */
    private List<Map<String, Object>> lineItems(List<Map<String, Object>> input, List<Map<String, Object>> errors, String... path) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (input == null) return items;
        for (int i = 0; i < input.size(); i++) {
            String index = String.valueOf(i);
            Map<String, Object> line = input.get(i);
            Map<String, Object> variant = null;
            try {
                variant = variants.get(Long.parseLong(tail((String) line.get("variantId"))));
            } catch (NumberFormatException e) {
                // not a variant id
            }
            int quantity = (Integer) line.get("quantity");
            if (variant == null) {
                errors.add(error("Variant is invalid", "INVALID", concat(path, index, "variantId")));
                continue;
            }
            long id = Long.parseLong(tail((String) variant.get("id")));
            if (quantity < 1) {
                errors.add(error("Quantity must be greater than or equal to 1", "GREATER_THAN_OR_EQUAL_TO", concat(path, index, "quantity")));
            } else if (quantity > inventory.get(id)) {
                errors.add(error(inventory.get(id) == 0 ? variant.get("productTitle") + " is sold out"
                        : "Only " + inventory.get(id) + " left in stock", "NOT_ENOUGH_IN_STOCK", concat(path, index, "quantity")));
            } else {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("id", "gid://shopify/CheckoutLineItem/" + nextId++);
                item.put("title", variant.get("productTitle"));
                item.put("quantity", quantity);
                item.put("variantId", variant.get("id"));
                items.add(item);
            }
        }
        return items;
    }

    private Map<String, Object> openCheckout(String checkoutId) {
        Map<String, Object> checkout = checkouts.get(tail(checkoutId));
        if (checkout == null) throw new Refused("Checkout does not exist");
        if (checkout.get("completedAt") != null) throw new Refused("Checkout is already completed.");
        return checkout;
    }

    private Map<String, Object> checkoutPayload(Map<String, Object> checkout, Map<String, Object> error) {
        return payload("checkout", view(checkout), "checkoutUserErrors", error == null ? list() : list(error));
    }

    // ----- helpers -----

    private Map<String, Object> newCustomer(String email, String password) {
        Map<String, Object> customer = new LinkedHashMap<>();
        customer.put("email", email);
        customer.put("password", password);
        customer.put("tags", new ArrayList<String>());
        customer.put("addresses", new ArrayList<Map<String, Object>>());
        customer.put("orders", new ArrayList<Map<String, Object>>());
        customer.put("defaultAddress", null);
        return customer;
    }

    private Map<String, Object> newToken(Map<String, Object> customer) {
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("accessToken", randomHex(16));
        token.put("expiresAt", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        token.put("customerId", customer.get("id"));
        tokens.put((String) token.get("accessToken"), token);
        return token;
    }

    /** Each customer's id, e-mail, password, names and phone, as the shop's admin lists them. */
    synchronized List<Map<String, Object>> customerList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> customer : customers) {
            Map<String, Object> entry = new LinkedHashMap<>();
            for (String key : new String[]{"id", "email", "password", "firstName", "lastName", "phone"}) entry.put(key, customer.get(key));
            list.add(entry);
        }
        return list;
    }

    private Map<String, Object> customerByEmail(String email) {
        for (Map<String, Object> customer : customers) {
            if (((String) customer.get("email")).equalsIgnoreCase(email)) return customer;
        }
        return null;
    }

    private Map<String, Object> customerById(String id) {
        for (Map<String, Object> customer : customers) {
            if (customer.get("id").equals(id)) return customer;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> addresses(Map<String, Object> customer) {
        return (List<Map<String, Object>>) customer.get("addresses");
    }

    @SuppressWarnings("unchecked")
    private static List<String> tags(Map<String, Object> customer) {
        return (List<String>) customer.get("tags");
    }

    private static Map<String, Object> addressOf(Map<String, Object> customer, String id) {
        String wanted = tail(id);
        for (Map<String, Object> address : addresses(customer)) {
            if (tail((String) address.get("id")).equals(wanted)) return address;
        }
        return null;
    }

    private static Map<String, Object> merged(Map<String, Object> address, Map<String, Object> input) {
        Map<String, Object> fields = new HashMap<>(address);
        fields.putAll(input);
        return fields;
    }

    /** An address from input fields, with the name and country code the schema derives. */
    private static Map<String, Object> address(String id, Map<String, Object> input) {
        Map<String, Object> address = new LinkedHashMap<>();
        address.put("id", id);
        for (String key : new String[]{"firstName", "lastName", "company", "address1", "address2", "city", "province", "country", "zip", "phone"}) {
            address.put(key, input.get(key));
        }
        String name = ((input.get("firstName") == null ? "" : input.get("firstName")) + " "
                + (input.get("lastName") == null ? "" : input.get("lastName"))).trim();
        address.put("name", name);
        address.put("countryCodeV2", countryCode((String) input.get("country")));
        return address;
    }

    /** The ISO code of a country given by code or by English name. */
    private static String countryCode(String country) {
        if (country == null) return null;
        if (country.length() == 2) return country.toUpperCase(Locale.ROOT);
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(country.trim())) return code;
        }
        return null;
    }

    /**
     * The last part of a Shopify ID, whichever way the caller wrote it: a number, a
     * "gid://shopify/Type/N" (query string dropped) or that gid in base64.
     */
    static String tail(String id) {
        if (id == null) return "";
        String gid = id;
        if (!id.startsWith("gid://") && !id.matches("\\d+")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(id), StandardCharsets.UTF_8);
                if (decoded.startsWith("gid://")) gid = decoded;
            } catch (IllegalArgumentException e) {
                // not base64: keep it as it is
            }
        }
        int query = gid.indexOf('?');
        if (query >= 0) gid = gid.substring(0, query);
        return gid.substring(gid.lastIndexOf('/') + 1);
    }

    private Map<String, Object> money(BigDecimal amount) {
        Map<String, Object> money = new LinkedHashMap<>();
        money.put("amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString());
        money.put("currencyCode", currency);
        return money;
    }

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static boolean contains(JsonArray array, String value) {
        for (JsonElement e : array) {
            if (e.getAsString().equals(value)) return true;
        }
        return false;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    private static Map<String, Object> unidentified() {
        return error("Unidentified customer", "UNIDENTIFIED_CUSTOMER", "customerAccessToken");
    }

    private static Map<String, Object> error(String message, String code, String... field) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("field", field.length == 0 ? null : Arrays.asList(field));
        error.put("message", message);
        error.put("code", code);
        return error;
    }

    private static String[] concat(String[] path, String... more) {
        String[] all = Arrays.copyOf(path, path.length + more.length);
        System.arraycopy(more, 0, all, path.length, more.length);
        return all;
    }

    @SafeVarargs
    private static List<Map<String, Object>> list(Map<String, Object>... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static Map<String, Object> payload(Object... namesAndValues) {
        Map<String, Object> payload = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            payload.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return payload;
    }
}
