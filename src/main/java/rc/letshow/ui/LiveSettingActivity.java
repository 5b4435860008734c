/*
 * Settings screen for live-room options: six switches are loaded from Configure when the screen is
 * created, and each toggle is written straight back through the matching Configure setter. The
 * return button in the action bar finishes the activity.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import rc.letshow.Configure;
import rc.letshow.ui.component.SwitchButton;

public class LiveSettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.activity_live_setting);

        findViewById(R.id.actionbar_return).setOnClickListener(this);
        ((TextView)findViewById(R.id.actionbar_title)).setText(R.string.more_live_settings);

        // Each switch mirrors one boolean in Configure; the load calls below and the setters in
        // onCheckedChanged must be kept in pairs.
        SwitchButton swEnableGiftAnimation = (SwitchButton)findViewById(R.id.sw_enable_gift_animation);
        SwitchButton swShowGiftTips = (SwitchButton)findViewById(R.id.sw_show_gift_tips);
        SwitchButton swEnableLiveInBackground = (SwitchButton)findViewById(R.id.sw_live_in_bkgrd);
        SwitchButton swEnableMountAnimation = (SwitchButton)findViewById(R.id.sw_enable_mount_animation);
        SwitchButton swShowLiveWelcomes = (SwitchButton)findViewById(R.id.sw_show_welcomes);
        SwitchButton swShowFollowAndShareLine = (SwitchButton)findViewById(R.id.sw_show_follow_and_share);

        // Checked states are set before the listeners are attached, so loading the saved values
        // does not call onCheckedChanged and write them back.
        swEnableGiftAnimation.setChecked(Configure.ins().isEnableLiveGiftAnimation());
        swShowGiftTips.setChecked(Configure.ins().isEnableLiveGiftChatTips());
        swEnableLiveInBackground.setChecked(Configure.ins().isLiveInBackgroundEnable());
        swEnableMountAnimation.setChecked(Configure.ins().isEnableLiveMountAnimation());
        swShowLiveWelcomes.setChecked(Configure.ins().isLiveShowWelcomes());
        swShowFollowAndShareLine.setChecked(Configure.ins().isLiveShowFollowAndShareInfo());

        swEnableGiftAnimation.setOnCheckedChangeListener(this);
        swShowGiftTips.setOnCheckedChangeListener(this);
        swEnableLiveInBackground.setOnCheckedChangeListener(this);
        swEnableMountAnimation.setOnCheckedChangeListener(this);
        swShowLiveWelcomes.setOnCheckedChangeListener(this);
        swShowFollowAndShareLine.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the action bar return button is handled here.
        switch (v.getId()) {
            case R.id.actionbar_return:
                exit();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps each switch id to its own setter, and ids not listed are ignored. Each change is
        // saved at once, so leaving the screen needs no save step.
        switch (buttonView.getId()) {
            case R.id.sw_enable_gift_animation:
                Configure.ins().setLiveGiftAnimationEnable(isChecked);
                break;
            case R.id.sw_enable_mount_animation:
                Configure.ins().setLiveMountAnimationEnable(isChecked);
                break;
            case R.id.sw_live_in_bkgrd:
                Configure.ins().setLiveInBackgroundEnable(isChecked);
                break;
            case R.id.sw_show_follow_and_share:
                Configure.ins().setLiveShowFollowAndShareInfo(isChecked);
                break;
            case R.id.sw_show_gift_tips:
                Configure.ins().setLiveGiftChatTipsEnable(isChecked);
                break;
            case R.id.sw_show_welcomes:
                Configure.ins().setLiveShowWelcomes(isChecked);
                break;
        }
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
    }

    private void exit() {
        finish();
    }
}
