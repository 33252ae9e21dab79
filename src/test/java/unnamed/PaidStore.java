package unnamed;

/** Test code only: sets the billing stand-in's store to paid for a test, and back to unpaid after it. */
public final class PaidStore {
    private static final BillingHelper.Store UNPAID = BillingHelper.store;

    private PaidStore() {
    }

    public static void set(boolean paid) {
        BillingHelper.store = paid ? sku -> true : UNPAID;
    }
}
