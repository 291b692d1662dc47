/*
 * Holds, read-only, one payment gateway shown for an order: its display name, its logo and the
 * parts from which its page address is built.
 */
package app.store.model;

/** A payment gateway offered for an order; its page is baseGatewayUrl + path for the order. */
public class GatewayItem {

    private final String name;
    private final String path;
    private final String logoUrl;
    private final String baseGatewayUrl;
    private final String orderId;

    /**
     * Values are stored as given, with no check for null or empty strings. The class itself never
     * joins baseGatewayUrl and path.
     */
    public GatewayItem(String name, String path, String logoUrl, String baseGatewayUrl, String orderId) {
        this.name = name;
        this.path = path;
        this.logoUrl = logoUrl;
        this.baseGatewayUrl = baseGatewayUrl;
        this.orderId = orderId;
    }

    public String getName() { return name; }
    public String getPath() { return path; }
    public String getLogoUrl() { return logoUrl; }
    public String getBaseGatewayUrl() { return baseGatewayUrl; }
    public String getOrderId() { return orderId; }
}
