/*
 * Base for full-screen live room activities. initContentView sets a shared layout, then fills its
 * video ViewStub with whatever layout the subclass returns from getVideoLayoutId. The group chat
 * fragment is picked by the requested orientation. One instance per orientation is created on
 * first use and reused afterwards.
 */
package rc.letshow.ui.liveroom.fullscreen;

import android.content.pm.ActivityInfo;
import android.view.ViewStub;

import rc.letshow.ui.R;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.liveroom.base.BaseLiveRoomActivity;
import rc.letshow.ui.liveroom.fragments.LandLiveGroupChatFragment;
import rc.letshow.ui.liveroom.fragments.PortraitLiveGroupChatFragment;

/**
 * 全屏显示业务基类
 *
 */
public abstract class BaseFullScreenRoomActivity extends BaseLiveRoomActivity{

    protected PortraitLiveGroupChatFragment portraitGroupChatFragment;
    protected LandLiveGroupChatFragment landGroupChatFragment;

    @Override
    protected void initContentView() {
        setContentView(R.layout.activity_base_fullscreen_room);
        // The stub exists only after setContentView. inflate replaces it in the hierarchy, so this
        // can run once per content view.
        ViewStub videoStub = (ViewStub) $(R.id.main_video_stub);
        videoStub.setLayoutResource(getVideoLayoutId());
        videoStub.inflate();
    }

    @Override
    public BaseFragment getGroupChatFragment() {
        // Any requested orientation other than SCREEN_ORIENTATION_PORTRAIT, including unspecified,
        // gets the landscape fragment.
        if(getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            if(portraitGroupChatFragment == null){
                portraitGroupChatFragment = new PortraitLiveGroupChatFragment();
            }
            return portraitGroupChatFragment;
        }else{
            if(landGroupChatFragment == null){
                landGroupChatFragment = new LandLiveGroupChatFragment();
            }
            return landGroupChatFragment;
        }
    }

    @Override
    public void showExitRoomDialog() {
       mBaseRoomController.showExitRoomDialog(getString(R.string.exit_channel_text));
    }
}
