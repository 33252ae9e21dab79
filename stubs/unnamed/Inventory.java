// Stand-in for the store's inventory (Google Play billing, not served here): the purchases owned and not yet
// consumed, by product.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void add(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void remove(Purchase purchase) {
        purchases.remove(purchase.getSku());
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }
}
