/*
 * Callbacks for the login session registered through RCNative.init. They cover login and restore
 * results, kick-off and close, notifications, token, uid and session key, and favorite and
 * session-list sync.
 */
package rc.letshow.protocol;

public interface LoginListener {
    void onKickOff();

    void onClose(int reason);

    void onNotification(long time, String message);

    void onLogin(int status);

    void onTryRestoreLogin(int status);

    void onRestoreLogined();

    void onAccountUnavailable(int status);

    void onGetUserSessInfo(int status, int stamp, String data);

    void onAddFavorRes(int status);

    void onRemoveFavorRes(int status);

    void onSyncSessList(int status, int stamp, String data);

    void onGetToken(long uid, String token, String extra);

    void onGetUid(long uid);

    void onSessKey(String key);
}
