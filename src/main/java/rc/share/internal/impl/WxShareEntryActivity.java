/*
 * The WeChat entry, the base of the
 * app's wxapi.WXEntryActivity, which WeChat starts with its answers: it hands each intent to the
 * WeChat API, and a share's answer to the share that sent the request (WxShareImpl).
 */
package rc.share.internal.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * A subclass can act on handle's return for intents that aren't WeChat's.
 */
public class WxShareEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the intent being handled, because a reused entry activity
        // receives new answers here.
        setIntent(intent);
        handle(intent);
    }

    /** False when the intent is not one of WeChat's. */
    protected boolean handle(Intent intent) {
        // handleIntent calls back onReq or onResp on this activity.
        return WxShareImpl.api(this).handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only answers to this app's own requests matter; requests that come from WeChat are
        // ignored above.
        WxShareImpl.onResp(resp);
    }
}
