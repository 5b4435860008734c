/*
 * Integer codes for six login states, numbered 1 to 6, the same values LoginApi declares under the
 * same names.
 */
package rc.letshow.api.model.login;

public class LoginState {
    public static final int STATE_NO_LOGIN = 1;
    public static final int STATE_LOGINING = 2;
    public static final int STATE_LOGIN_RESTORING = 3;
    public static final int STATE_LOGIN_BROKEN = 4;
    public static final int STATE_LOGINED = 5;
    public static final int STATE_LOGOUT = 6;

}
