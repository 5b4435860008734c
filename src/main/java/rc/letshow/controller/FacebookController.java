/*
 * Reports whether a Facebook access token is due for a refresh: true only when its last refresh
 * was more than 86,400 seconds (one day) ago, and false for a null token.
 */
package rc.letshow.controller;

import com.facebook.AccessToken;

import java.util.Date;

public class FacebookController {
    private static final int TOKEN_EXTEND_THRESHOLD_SECONDS = 60*60*24;

    public static boolean refreshAccessToken(AccessToken accessToken) {
        if (accessToken == null) {
            return false;
        }
        //如果上次刷新时间到现在超出限定时间，则刷新
        Long now = new Date().getTime();
        Long lastTime = accessToken.getLastRefresh().getTime();
        if (now-lastTime > TOKEN_EXTEND_THRESHOLD_SECONDS*1000) {
            return true;
        } else {
            return false;
        }
    }
}
