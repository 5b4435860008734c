/*
 * Opensdk callbacks are handled by the parent class; this subclass logs each intent, request and
 * response, and closes the activity when handling fails or a response arrives.
 */
package rc.letshow.ui.wxapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import rc.letshow.common.utils.LogUtil;
import rc.share.internal.impl.WxShareEntryActivity;

public class WXEntryActivity extends WxShareEntryActivity {

	private final String TAG = "WXEntryActivity";

	@Override
	protected boolean handle(Intent intent) {
		LogUtil.d(TAG, "handle: "+intent);
		boolean res = super.handle(intent);
		if(!res) finish();
		return res;
	}

	@Override 
	public void onReq(BaseReq req) {
		super.onReq(req);
		LogUtil.d(TAG, "onReq: "+req);
	}

    @Override
    public void onResp(BaseResp resp) {
        super.onResp(resp);
        LogUtil.d(TAG, "onResp: "+resp);
        // Only a response closes the activity here; a request is passed on and logged without
        // finishing.
        finish();
    }
}
