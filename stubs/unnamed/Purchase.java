// Stand-in for the store's purchase record (Google Play billing, not served here): the product bought.
package unnamed;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
