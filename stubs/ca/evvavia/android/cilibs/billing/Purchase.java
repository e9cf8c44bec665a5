package ca.evvavia.android.cilibs.billing;

/**
 * Stand-in: a paid product with the developer payload its purchase flow was given.
 */
public class Purchase {

    private final String sku;
    private final String developerPayload;

    Purchase(String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    public String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        return "";
    }
}
