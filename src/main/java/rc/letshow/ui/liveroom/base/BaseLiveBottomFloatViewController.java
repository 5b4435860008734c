/*
 * Manages the pop-up panels that slide over the bottom of a live room, such as gifts, chat, more
 * options, share, mounts, web view and screen recording, plus a report panel for viewers who are
 * not the host. The constructor builds one fragment per panel class and keeps it in a map keyed by
 * that class. onCreate adds every fragment to the float container hidden, binds the bottom buttons
 * and subscribes to the event bus. Clicks and ShowEvents then look up a panel by class and show
 * it, while back presses and hide events close the visible one. mCurLiveBottomFloatFragment tracks
 * the last panel shown, and back presses, activity results and permission results are routed to
 * it.
 */
package rc.letshow.ui.liveroom.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.GuideTipsController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.LiveRoomGuideLayout;
import rc.letshow.ui.component.OuterView;
import rc.letshow.ui.fragments.LiveBottomFloatFragment;
import rc.letshow.ui.fragments.ReportOptionsFragment;
import rc.letshow.ui.fragments.ShareFragment;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.liveroom.fragments.GiftsBottomFloatFragment;
import rc.letshow.ui.liveroom.fragments.IMBottomFloatFragment;
import rc.letshow.ui.liveroom.fragments.MoreBottomFloatFragment;
import rc.letshow.ui.liveroom.fragments.MountBottomFloatFragment;
import rc.letshow.ui.liveroom.fragments.ScreenRecorderFloatFragment;
import rc.letshow.ui.liveroom.fragments.WebViewBottomFloatFragment;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;

public class BaseLiveBottomFloatViewController extends SimpleBaseRoomHandler implements View.OnClickListener
{
    /**
     * Log tag, taken from the simple class name.
     */
    private static final String TAG = BaseLiveBottomFloatViewController.class.getSimpleName();

    /**
     * Unread-count badge on the IM button; checkIMMsg writes to it, so initView must set it before
     * any badge refresh.
     */
    private TextView imUnread;

    /**
     * Last panel opened through showFloatView. It is cleared when a panel is hidden through this
     * controller, and it only receives back presses and forwarded results.
     */
    private LiveBottomFloatFragment mCurLiveBottomFloatFragment;

    /**
     * Exactly one fragment instance per panel class, so showing a panel reuses the fragment that
     * onCreate already added to the container.
     */
    private HashMap<Class<? extends LiveBottomFloatFragment>, LiveBottomFloatFragment> mFloatFragmentMap = new HashMap<>();

    /**
     * Reads the current user and the room host from UserInfoManager and AppData, so both must be
     * loaded before construction. The report panel is registered only when the two uids differ, so
     * a host never gets one and showFloatView(ReportOptionsFragment.class) does nothing for them.
     */
    public BaseLiveBottomFloatViewController(){
        mFloatFragmentMap.put(GiftsBottomFloatFragment.class, new GiftsBottomFloatFragment());
        mFloatFragmentMap.put(ShareFragment.class, new ShareFragment());
        mFloatFragmentMap.put(MoreBottomFloatFragment.class, new MoreBottomFloatFragment());
        mFloatFragmentMap.put(MountBottomFloatFragment.class, new MountBottomFloatFragment());
        mFloatFragmentMap.put(WebViewBottomFloatFragment.class, new WebViewBottomFloatFragment());
        mFloatFragmentMap.put(IMBottomFloatFragment.class, new IMBottomFloatFragment());
        mFloatFragmentMap.put(ScreenRecorderFloatFragment.class, new ScreenRecorderFloatFragment());
        long currentUid = UserInfoManager.getInstance().getMyInfo().getUid();
        if (currentUid != AppData.getInstance().getShowData().getSingerUid()) {
            mFloatFragmentMap.put(ReportOptionsFragment.class, ReportOptionsFragment.createInstance(AppData.getInstance().getShowData().getSingerUid()));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebinds the views first so that mOuterView refers to the current layout before the new
        // fragments are handed to it. Only the screen-recorder and gift panels are rebuilt; the
        // other panels keep their instances. commitAllowingStateLoss lets the transaction go
        // through even if the activity state has already been saved.
        super.onConfigurationChanged(newConfig);
        initView(mBaseRoomActivity);
        FragmentTransaction ft = this.mBaseRoomActivity.getSupportFragmentManager().beginTransaction();
        reCreateFloatFragment(ft,ScreenRecorderFloatFragment.class);
        reCreateFloatFragment(ft, GiftsBottomFloatFragment.class);
        ft.commitAllowingStateLoss();
    }

    /**
     * Replaces one panel with a new instance made through its no-argument constructor, added
     * hidden and tagged with its class name as in onCreate. If construction throws, the old entry
     * has already been removed from the map, so that panel class then has no entry and
     * showFloatView ignores it.
     */
    private void reCreateFloatFragment(FragmentTransaction ft,Class<? extends LiveBottomFloatFragment> clazz){
        try {
            LiveBottomFloatFragment oldFragment = mFloatFragmentMap.remove(clazz);
            if (oldFragment != null){
                ft.remove(oldFragment);
            }
            LiveBottomFloatFragment f = clazz.newInstance();
            mFloatFragmentMap.put(clazz, f);
            f.setOuterView(mOuterView);
            ft.add(R.id.float_bottom_container, f, f.getClass().getName()).hide(f);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Outer view of the live room, looked up in initView and passed to every panel fragment.
     */
    protected OuterView mOuterView;

    private void initView(BaseRoomActivity baseRoomActivity){
        mOuterView = (OuterView)baseRoomActivity.$(R.id.live_room_out_view);
        imUnread = (TextView) baseRoomActivity.$(R.id.im_unread);
        checkIMMsg();
        // Binds against the controller's stored activity rather than the parameter.
        bindClickListener(mBaseRoomActivity);
    }

    @Override
    public void onCreate(BaseRoomActivity baseRoomActivity) {
        // super.onCreate runs before initView and the transaction, which then use the activity.
        super.onCreate(baseRoomActivity);
        initView(baseRoomActivity);

        FragmentTransaction ft = baseRoomActivity.getSupportFragmentManager().beginTransaction();
        try {
            // Each panel is added to the same container and hidden right away, so nothing is
            // visible until showFloatView is called. Each tag is the panel's class name.
            Iterator<LiveBottomFloatFragment> iterator = mFloatFragmentMap.values().iterator();
            while (iterator.hasNext()){
                LiveBottomFloatFragment f = iterator.next();
                f.setOuterView(mOuterView);
                ft.add(R.id.float_bottom_container, f, f.getClass().getName()).hide(f);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Uses a plain commit here, unlike the state-loss-tolerant commit used on configuration
        // change.
        ft.commit();
        // Registration is needed for onEventMainThread to receive ShowEvents; onDestroy undoes it.
        EventBus.getDefault().register(this);
        View giftView = baseRoomActivity.$(R.id.btn_icon_gift);
        View recordView = baseRoomActivity.$(R.id.cb_screen_switch);
        // The guide is shown at most once: the flag is cleared before the stub is inflated, so it
        // stays off even if the stub is missing. Both target views must exist, because the guide
        // points at the gift button and the record switch.
        if (giftView != null && recordView != null && Configure.ins().isShowLiveRoomGuideTips()) {
            Configure.ins().setShowLiveRoomGuideTips(false);
            ViewStub stub = (ViewStub) baseRoomActivity.$(R.id.guide_live_room_stub);
            if (stub != null) {
                LiveRoomGuideLayout layout = (LiveRoomGuideLayout) stub.inflate();
                layout.setGuideView(giftView, recordView, false);
                new GuideTipsController(layout);
            }
        }
    }

    private void bindClickListener(BaseRoomActivity baseRoomActivity) {
        int[] vids = new int[]{
                R.id.btn_icon_more,
                R.id.btn_icon_gift,
                R.id.btn_icon_gift2,
                R.id.btn_icon_share,
                R.id.btn_icon_im,
        };
        // Buttons that a layout does not contain are skipped, so layouts can leave out any of
        // these ids.
        for (int id: vids){
            View v = baseRoomActivity.$(id);
            if (v != null){
                v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // After clearing, show, hide and visibility checks find no panels. The fragments
        // themselves stay in the fragment manager.
        mFloatFragmentMap.clear();
    }

    @Override
    public boolean onBackPressed() {
        // The open panel gets the first chance to consume the key. Otherwise the first visible
        // panel is hidden with animation, and the return value tells the caller whether anything
        // was consumed.
        if (mCurLiveBottomFloatFragment != null && mCurLiveBottomFloatFragment.onBackPressed()){
            return true;
        }
        return handleHideBottomFloatFragments(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Both gift buttons open the same gift panel.
            case R.id.btn_icon_gift:
            case R.id.btn_icon_gift2:
                showFloatView(GiftsBottomFloatFragment.class);
                break;
            case R.id.btn_icon_im:
                showFloatView(IMBottomFloatFragment.class);
                break;
            case R.id.btn_icon_more:
                showFloatView(MoreBottomFloatFragment.class);
                break;
            case R.id.btn_icon_share:
                showFloatView(ShareFragment.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onExitRoom() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are forwarded only while the IM panel is the current one; returning true marks
        // them handled.
        if (mCurLiveBottomFloatFragment != null && mCurLiveBottomFloatFragment instanceof IMBottomFloatFragment){
            mCurLiveBottomFloatFragment.onActivityResult(requestCode, resultCode, data);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (mCurLiveBottomFloatFragment != null && mCurLiveBottomFloatFragment instanceof IMBottomFloatFragment){
            mCurLiveBottomFloatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The EventBus "MainThread" method name means events arrive on the UI thread, so panels can be
     * shown directly. Event types that are not listed here are ignored.
     */
    public void onEventMainThread(ShowEvent event){
        switch (event.type){
            case ShowEvent.LIVING_ROOM_SHOW_BOTTOM_FLOAT_VIEW:
                LogUtil.e(TAG,  "LIVING_ROOM_SHOW_BOTTOM_FLOAT_VIEW:%s", String.valueOf(event.data));
                // The data must be a Class that extends LiveBottomFloatFragment. An event tag that
                // is a Bundle is passed on as the panel's parameters.
                if (event.data != null && event.data instanceof Class && LiveBottomFloatFragment.class.isAssignableFrom((Class) event.data)){
                    Class clazz = (Class)event.data;
                    LogUtil.e(TAG,  "LIVING_ROOM_SHOW_BOTTOM_FLOAT_VIEW:%s", event.data.toString());
                    showFloatView(clazz, event.tag != null && event.tag instanceof Bundle ?
                            (Bundle)event.tag : null);
                }
                break;
            case ShowEvent.LIVING_ROOM_HIDE_BOTTOM_FLOAT_VIEW:
                LogUtil.e(TAG,  "LIVING_ROOM_HIDE_BOTTOM_FLOAT_VIEW:%s", String.valueOf(event.data));
                // A null data value means the panel is hidden with animation.
                handleHideBottomFloatFragments(event.data != null ? (boolean)event.data : true);
                break;
            case 2110:
                showFloatView(IMBottomFloatFragment.class);
                break;
            case 2068:
                checkIMMsg();
                break;
            case 2122:
                showFloatView(ScreenRecorderFloatFragment.class);
                break;
        }
    }

    /**
     * Counts above 99 are capped, so 150 shows "99+" while 5 shows "5". A count of zero or below
     * hides the badge.
     */
    public void checkIMMsg(){
        int unReadCn = ChatMsgManager.ins().getUnReadCount();
        if (unReadCn > 0){
            if (unReadCn > 99){
                imUnread.setText("99+");
            }else{
                imUnread.setText(String.valueOf(unReadCn));
            }
            imUnread.setVisibility(View.VISIBLE);
        }else{
            imUnread.setText("0");
            imUnread.setVisibility(View.GONE);
        }
    }

    /**
     * True if any registered panel is visible. This is independent of mCurLiveBottomFloatFragment.
     */
    public boolean isFloatViewShown(){
        Iterator<LiveBottomFloatFragment> iter = mFloatFragmentMap.values().iterator();
        while(iter.hasNext()){
            LiveBottomFloatFragment f = iter.next();
            if (f.isVisible()){
                return true;
            }
        }
        return false;
    }

    public void showFloatView(Class<? extends LiveBottomFloatFragment> clazz){
        showFloatView(clazz, null);
    }

    /**
     * A class with no map entry does nothing and leaves the current panel unchanged. A null Bundle
     * leaves the parameters from an earlier call in place.
     */
    public void showFloatView(Class<? extends LiveBottomFloatFragment> clazz, Bundle param){
        LiveBottomFloatFragment f = mFloatFragmentMap.get(clazz);
        if (f != null){
            if (param != null) {
                f.setParams(param);
            }
            f.showFragment();
            mCurLiveBottomFloatFragment = f;
        }
    }

    public void hideFloatView(Class<? extends  LiveBottomFloatFragment> clazz, boolean animated){
        LiveBottomFloatFragment f = mFloatFragmentMap.get(clazz);
        if (f != null){
            f.hideFragment(animated);
            // Clears the current panel even if the hidden panel was not the current one.
            mCurLiveBottomFloatFragment = null;
        }
    }

    /**
     * Stops at the first panel whose hideFragment reports success, so at most one panel is closed
     * per call. The order depends on HashMap iteration.
     */
    private boolean handleHideBottomFloatFragments(boolean animated){
        Iterator<LiveBottomFloatFragment> iter = mFloatFragmentMap.values().iterator();
        while(iter.hasNext()){
            LiveBottomFloatFragment f = iter.next();
            if (f.hideFragment(animated)){
                mCurLiveBottomFloatFragment = null;
                return true;
            }
        }
        return false;
    }

}
