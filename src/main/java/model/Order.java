package model;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.model.Address;
import app.data.model.Product;
import app.store.model.ShippingRate;

/**
 * An order: while checking out, the cart lines, checkout, shipping and totals; in the order
 * history, its number and status.
 */
public class Order {

    /** True when the order needs no shipping address, so checkout goes straight to the summary. */
    public boolean skipShippingAddress;

    /** Locale a private delivery checkout is opened in; "" for the store default. */
    public static class PrivateDeliveryCheckoutRequest {
        private String locale = "";

        public String getLocale() { return locale; }
        public void setLocale(String locale) { this.locale = locale; }
    }

    public String orderID = "";
    /** Order id read back from the thank-you page of a web checkout. */
    public String finalOrderId = "";
    public String orderNumber = "";
    public String orderStatus = "";
    public String orderStatusTranslateKey = "";
    public String createdAt = "";

    public List<Product> orderedItems = new ArrayList<>();
    public Address shippingAddress = new Address();
    public boolean storePickup = false;
    public String checkoutID = "";
    public String shopifyCheckoutURL = "";
    public String shopifyWebCheckoutURL = "";
    public String note;
    public JSONObject customAttributes = new JSONObject();
    public List<ShippingRate> shippingRates = new ArrayList<>();
    public float shippingRate = 0f;
    public float couponDiscount = 0f;
    public float cartTotal = 0f;
    public float tax = 0f;
    public boolean inclusiveTax = false;
    public Float totalPrice = 0f;
    private final PrivateDeliveryCheckoutRequest privateDeliveryCheckoutRequest = new PrivateDeliveryCheckoutRequest();

    public String getOrderID() { return orderID; }
    public void setOrderID(String orderID) { this.orderID = orderID; }
    public String getOrderNumber() { return orderNumber; }
    /** Financial/fulfilment status as the store reports it: "pending", "paid", "delivered"... */
    public String getOrderStatus() { return orderStatus; }
    public String getOrderStatusTranslateKey() { return orderStatusTranslateKey; }
    public List<Product> getOrderedItems() { return orderedItems; }
    public Address getShippingAddress() { return shippingAddress; }
    public void setShippingAddress(Address shippingAddress) { this.shippingAddress = shippingAddress; }
    public Float getTotalPrice() { return totalPrice; }
    public void setTotalPrice(Float totalPrice) { this.totalPrice = totalPrice; }
    public PrivateDeliveryCheckoutRequest getPrivateDeliveryCheckoutRequest() { return privateDeliveryCheckoutRequest; }
}
