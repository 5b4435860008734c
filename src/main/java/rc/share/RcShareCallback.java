/*
 * The end-of-share listener: every
 * outcome of a share ends in onShareEnd, so a caller that only waits for the share to be over
 * overrides that; one that also wants an outcome overrides it and calls super.
 */
package rc.share;

public abstract class RcShareCallback implements OnShareListener {

    /**
     * Runs once per share, since RcShare passes on only one outcome.
     */
    public abstract void onShareEnd();

    @Override
    public void onShareSuccess(String msg) {
        // A subclass that overrides an outcome and skips super loses onShareEnd for that outcome.
        onShareEnd();
    }

    @Override
    public void onShareFailed(String msg) {
        onShareEnd();
    }

    @Override
    public void onShareCanceled(String msg) {
        onShareEnd();
    }
}
