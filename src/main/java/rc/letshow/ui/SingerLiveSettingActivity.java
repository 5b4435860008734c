/*
 * Shows the singer's live settings. It lays out the screen on create, refreshes the live-area
 * label from user info on every resume, and routes taps by view id to the area picker or to in-app
 * web pages for the broadcast guide and rules.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.View;

import rc.letshow.manager.UserInfoManager;
import rc.letshow.util.AppUtils;

public class SingerLiveSettingActivity extends ParentActivity {
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_singer_live_setting);
        setTitle(R.string.live_setting);
    }

    @Override
    protected void onActivityResume() {
        super.onActivityResume();
        // Rebinding on each resume picks up an area chosen in ChooseLiveAreaActivity when the user
        // returns.
        bind(R.id.tv_live_area, UserInfoManager.getInstance().getMyInfo().area_name);
    }

    /**
     * Ids other than the three checked are ignored.
     */
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.box_live_area) {
            AppUtils.startActivity(this, ChooseLiveAreaActivity.class);
        } else if (id == R.id.item_broadcast_instruction) {
            //直播说明
            AppUtils.openWeb("https://app.example/appNew/liveGuide/index.php",
                    getString(R.string.mine_broadcast_instruction), false);
        } else if (id == R.id.item_broadcast_rule) {
            //直播规则
            AppUtils.openWeb("https://app.example/appNew/agreement.php?", getString(R.string.live_terms_title),
                    false);
        }
    }
}
