/*
 * Shows three switches for message vibration, ring and push; each starts from its stored Configure
 * value and writes back on every change. Listeners are attached only after the initial setChecked
 * calls, so loading the stored state neither writes it back nor touches the push token. Turning
 * push on registers the push token through Util.addFCMToken, and turning it off asks the IM API to
 * delete the device token.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.widget.CompoundButton;

import rc.letshow.Configure;
import rc.letshow.api.WidgetApp;
import rc.letshow.ui.component.SwitchButton;
import rc.letshow.util.Util;

/**
 * 消息设置
 */
public class MessageSettingActivity extends ParentActivity implements
		CompoundButton.OnCheckedChangeListener {

	private SwitchButton msg_vibrate,msg_ring,msg_push;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.act_message_settting);
		setTitle(R.string.message_setting);
		initView();

	}

	private void initView() {
		msg_vibrate = (SwitchButton) findViewById(R.id.msg_vibrate);
		msg_ring = (SwitchButton) findViewById(R.id.msg_ring);
		msg_push = (SwitchButton) findViewById(R.id.msg_push);
		
		msg_vibrate.setChecked(Configure.ins().getSettingMsgShake());
		msg_ring.setChecked(Configure.ins().getSettingMsgBell());
		msg_push.setChecked(Configure.ins().getSettingMsgPush());
		
		
		msg_vibrate.setOnCheckedChangeListener(this);
		msg_ring.setOnCheckedChangeListener(this);
		msg_push.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.msg_vibrate:
			Configure.ins().setSettingMsgShake(isChecked);
			break;
		case R.id.msg_ring:
			Configure.ins().setSettingMsgBell(isChecked);
			break;
		case R.id.msg_push:
			Configure.ins().setSettingMsgPush(isChecked);
			if(isChecked) {
				Util.addFCMToken(this);
			}else{
				WidgetApp.getInstance().getApiCore().getImApi().delDeviceToken();
			}
			break;

		}

	}

}
