/*
 * Declares the login service: login by account and password, by uid and token, or as a guest, the
 * matching restore calls, IM login, logout, account-change cancel, and queries for the current
 * state, type and mode. MODE_ values tell how login was done, LOGIN_TYPE_ values are what the
 * loginType arguments take, and the STATE_ values equal those in LoginState.
 */
package rc.letshow.api.services;

import rc.letshow.protocol.ImListener;
import rc.letshow.protocol.LoginListener;

public interface LoginApi {

    int MODE_ACCOUNT = 0;// 用账号登录
    int MODE_TOKEN = 1;// 用唯一ID登录
    int MODE_ANONIMOUSE = 2;// 匿名登录

    int MODE_UNKNOW = -1;// 默认状态,未知

    // 未登录状态（初始状态或登出状态）
    int STATE_NO_LOGIN = 1;
    // 正在自动连接中的状态
    int STATE_LOGINING = 2;
    // IM断开状态，正在恢复中
    int STATE_LOGIN_RESTORING = 3;
    // IM断开恢复失败
    int STATE_LOGIN_BROKEN = 4;
    // IM已登录状态
    int STATE_LOGINED = 5;
    // 主动登出状态
    int STATE_LOGOUT = 6;

    int LOGIN_TYPE_RC = 0;
    int LOGIN_TYPE_FB = 1;
    int LOGIN_TYPE_PHONE = 2;
    int LOGIN_TYPE_GUEST = 3;

    TokenInfo getTokenInfo();

    void setListener(LoginListener loginListener);

    void setImListener(ImListener imListener);

    void loginByAccount(String account, String pwd, int loginType);

    void loginByToken(long uid, String token, int loginType);

    void loginByGuest(String deviceid);

    void loginIm();

    void logout();

    void loginRestoreByAccount(String account, String pwd, int loginType);

    void loginRestoreByToken(long uid, String token, int loginType);

    void cancelAccountChange();

    int getLoginState();

    int getLoginType();

    int getLoginMode();

    int resetLoginState();

    // 是否为fb登录
    boolean isFbMode();

    boolean isGuestMode();

}
