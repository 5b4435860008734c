/*
 * Holds one lazily created WeChat SDK API object; getApi returns null until init has run, and init
 * registers the app id using the application context.
 */
package rc.letshow.util;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatHelper {
    private static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static WechatHelper instance;
    private IWXAPI api;

    public static WechatHelper getInstance() {
        if(instance == null) {
            synchronized (WechatHelper.class) {
                if(instance == null) {
                    instance = new WechatHelper();
                }
            }
        }
        return instance;
    }

    private WechatHelper() {

    }

    public void init(Context c) {
        regToWx(c.getApplicationContext());
    }

    private void regToWx(Context context){
        // Each init call builds and registers a new API object, replacing the previous one.
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);

        // 将应用的appId注册到微信
        api.registerApp(APP_ID);
    }

    public IWXAPI getApi() {
        return api;
    }
}
