/*
 * Push-notification target that sets no layout. It reads FCM_NOTIFY_TYPE from the intent extras,
 * opens a web page or the system message screen, and then always finishes.
 */
package rc.letshow.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import rc.letshow.AppApplication;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.ui.im.SystemMsgActivity;
import rc.letshow.util.AppUtils;

public final class PushClickActionActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String title, url;
		try {
			// Extras arrive as strings; a missing or non-numeric value throws, the error is logged
			// below, and finish still runs. Types other than 2 and 3 do nothing.
			int notificationType = Integer.parseInt(intent.getStringExtra("FCM_NOTIFY_TYPE"));
			switch (notificationType) {
				case 2:
					boolean isNeedToken = Integer.parseInt(intent.getStringExtra("isNeedToken")) == 1;
					url = intent.getStringExtra("url");
					title = intent.getStringExtra("title");
					AppUtils.openWeb(url, title, isNeedToken);
					break;
				case 3:
					String detail_url = intent.getStringExtra("detail_url");
					isNeedToken = Integer.parseInt(intent.getStringExtra("isNeedToken"))==1;
					title = intent.getStringExtra("title");
					// A logged-in user gets SystemMsgActivity with the detail url. Otherwise the
					// page opens through AppUtils.openWeb, but only when detail_url is not empty.
					if (AppApplication.getContext().isLogined()) {
						Bundle bundle = new Bundle();
						bundle.putString("url", detail_url);
						bundle.putBoolean("isNeedToken", isNeedToken);
						bundle.putString("title", intent.getStringExtra("title"));
						AppUtils.startActivity(this, SystemMsgActivity.class, bundle);
					} else {
						if (AppUtils.isNotEmpty(detail_url))
							AppUtils.openWeb(detail_url, title, isNeedToken);
					}
					break;
			}
		} catch (Exception e) {
			LogUtil.e("FCM", e);
		}
		finish();
	}
}
