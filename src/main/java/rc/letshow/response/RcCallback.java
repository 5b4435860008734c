/*
 * Declares the success and failure callbacks of one asynchronous request.
 */
package rc.letshow.response;

/**
 * One-shot result of an asynchronous request: exactly one of the two methods is called.
 */
public interface RcCallback<T> {

    void onSuccess(T response);

    void onError(RcException e);
}
