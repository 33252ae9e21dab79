/*
 * Plain checked exception with an optional message and no cause or extra state.
 */
package unnamed;

public class AppException extends Exception {
    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }
}
