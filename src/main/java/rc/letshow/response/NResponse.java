/*
 * Holds the fixed code and message of a successful server reply for RcCallback.onSuccess.
 */
package rc.letshow.response;

/**
 * Successful result handed to an RcCallback: the server's result code and message.
 */
public class NResponse {

    public final int code;
    public final String msg;

    public NResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
