/*
 * The billing result: the response code of
 * one billing operation, the store's (0 is success) or IabHelper's own (negative), and its message.
 */
package rc.letshow.billingUtil;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        // The code is appended to the message once, here, so getMessage and toString both carry
        // it; for example, ("Item owned", 7) stores "Item owned (response: 7)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        // Only the store's OK code counts as success; every other value, including IabHelper's
        // negative codes, is a failure.
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage;
    }
}
