/*
 * Checked exception that wraps an ErrorModel. Every constructor ends in the (ErrorModel,
 * Exception) one, which takes its message from the model's getMessage() and keeps the model for
 * getError().
 */
package unnamed;

public class ApiException extends Exception {
    ErrorModel error;

    public ApiException(ErrorModel errorModel){
        this(errorModel, null);
    }

    public ApiException(int code, String message){
        this(new ErrorModel(code, message));
    }

    public ApiException(ErrorModel errorModel, Exception e){
        super(errorModel.getMessage(), e);
        error = errorModel;
    }

    public ApiException(int code, String message, Exception e){
        this(new ErrorModel(code, message), e);
    }

    public ErrorModel getError() {
        return error;
    }
}
