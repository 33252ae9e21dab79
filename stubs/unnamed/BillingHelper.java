// Stand-in for the store's in-app billing service (Google Play billing, not served here): it talks to no store
// and answers unpaid. Setup succeeds, a purchase flow ends in a failure result with no purchase, the inventory
// holds no purchase, and consuming a purchase succeeds. The public key is not checked: no key makes it paid.
// Results come on the main thread; none comes after dispose.
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingHelper {
    /** The store that is asked whether a purchase is paid. The stand-in's says no; only tests set another. */
    static Store store = sku -> false;

    interface Store {
        boolean pays(String sku);
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, BillingResult result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Inventory inventory = new Inventory();
    private boolean disposed;

    public BillingHelper(Activity activity, String base64PublicKey) {
    }

    public void startSetup(final OnSetupFinishedListener listener) {
        deliver(() -> listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful.")));
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        deliver(() -> listener.onQueryInventoryFinished(new BillingResult(BillingResult.OK, "Inventory refreshed."), inventory));
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnPurchaseFinishedListener listener, String extraData) {
        if (!store.pays(sku)) {
            deliver(() -> listener.onPurchaseFinished(
                    new BillingResult(BillingResult.ITEM_UNAVAILABLE, "The store can't be reached to buy " + sku + "."), null));
            return;
        }
        final Purchase purchase = new Purchase(sku);
        inventory.add(purchase);
        deliver(() -> listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Success."), purchase));
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        inventory.remove(purchase);
        deliver(() -> listener.onConsumeFinished(purchase, new BillingResult(BillingResult.OK, "Consumed " + purchase.getSku() + ".")));
    }

    /** The stand-in opens no store screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void deliver(final Runnable result) {
        handler.post(() -> {
            if (!disposed) {
                result.run();
            }
        });
    }
}
