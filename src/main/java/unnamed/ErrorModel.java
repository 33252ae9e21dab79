package unnamed;

/**
 * An error code with its message, carried by ApiException.
 */
public class ErrorModel {
    private int code;
    private String message;

    public ErrorModel(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
