// Stand-in for the store's billing result (Google Play billing, not served here): a response code and a message.
package unnamed;

public class BillingResult {
    static final int OK = 0;
    static final int ITEM_UNAVAILABLE = 4;

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String getMessage() {
        return message;
    }
}
