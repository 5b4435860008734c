/*
 * Coordinates an account switch through two locks that start(uid) sets. releaseUserInfoLock clears
 * one when its uid matches the started uid, and releasefriendLock clears the other. Once both are
 * clear, finalStep resets all state and posts a ClientEvent with code 1045 on the default
 * EventBus. A user-info release with a non-matching or non-positive uid shows a failure tip and
 * quits the account instead. Calls made before start(), or after a reset, return without effect.
 */
package rc.letshow.controller;

import de.greenrobot.event.EventBus;

import rc.letshow.AppApplication;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

public class AccountChangeController {
    private static final String TAG = "AccountChangeController";
    private static volatile AccountChangeController ins;
    private volatile long uid;
    private boolean userInfoLock = true;
    private boolean friendLock = true;
    private boolean started = false;

    private AccountChangeController() {

    }

    public static AccountChangeController ins() {
        if (ins == null) {
            synchronized (AccountChangeController.class) {
                if (ins == null) {
                    ins = new AccountChangeController();
                }
            }
        }
        return ins;
    }

    public synchronized void releaseUserInfoLock(long uid) {
        if (!started)
            return;
        LogUtil.d(TAG, "releaseUserInfoLock: %d, %d ", this.uid, uid);
        // The started uid must be positive, so a release after reset (uid 0) fails even for uid 0.
        if (this.uid > 0 && this.uid == uid) {
            userInfoLock = false;
            finalStep();
        } else {
            TipHelper.showShort(R.string.change_account_faile);
            LoginController.getInstance().quitAccount(AppApplication.getContext());
        }
    }

    public synchronized void releasefriendLock() {
        if (!started)
            return;
        LogUtil.d(TAG, "releasefriendLock:%d ", uid);
        friendLock = false;
        finalStep();
    }

    private boolean isUnLock() {
        return !userInfoLock && !friendLock;
    }

    public synchronized void reset() {
        started = false;
        uid = 0;
        userInfoLock = true;
        friendLock = true;
    }

    public void start(long uid) {
        // Clears any earlier round first, so releases left over from a previous switch don't count
        // toward this one.
        reset();
        LogUtil.d(TAG, "start: %d ", uid);
        this.uid = uid;
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    private void finalStep() {
        LogUtil.d(TAG, "finalStep: %d, isUnlock: %b ", uid, isUnLock());
        // Both locks must be released, in either order; the first release only logs.
        if (isUnLock()) {
            reset();
            EventBus.getDefault().post(new ClientEvent(1045, null));
        }
    }
}
