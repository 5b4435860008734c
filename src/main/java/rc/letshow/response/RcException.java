/*
 * Carries a failed request's numeric error code alongside the exception message; getError reads
 * the code back.
 */
package rc.letshow.response;

/**
 * Failure handed to RcCallback.onError: the error code and, as the message, its description.
 */
public class RcException extends Exception {

    private final int error;

    public RcException(int error, String msg) {
        super(msg);
        this.error = error;
    }

    public int getError() {
        return error;
    }
}
