/*
 * The result listener: each share
 * ends in one of these; the message is a reason to show, or null.
 */
package rc.share;

public interface OnShareListener {
    void onShareSuccess(String msg);

    void onShareFailed(String msg);

    /**
     * Canceled is also what a share reports when its host is closed, or shown again, before any
     * answer arrives.
     */
    void onShareCanceled(String msg);
}
