/*
 * Shows a card with a user's profile, looked up by uid, with actions to open the full profile,
 * chat, follow, report or manage. onCreate reads the arguments set by createInstance and registers
 * on EventBus until onDestroy. onViewCreated wires the clicks, binds any cached PersonInfo at
 * once, and asks UserInfoManager for a refresh that rebinds when it arrives. A follow-success
 * ShowEvent updates userInfo and the button; report and manage clicks close the card before
 * notifying OnUserCardEventListener. finish pops the back stack or removes the fragment directly,
 * so the card works both as a back-stack entry and as a plainly added fragment.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.controller.FollowController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.liveroom.base.BaseLiveRoomActivity;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.UiUtils;

public class UserCardFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvFollow;

    private long uid;
    private PersonInfo userInfo;
    /**
     * A color int; the shorter createInstance overloads pass 0, which Android treats as fully
     * transparent.
     */
    private int backgroundColor;
    private FollowController followCtl;

    private boolean showReportIcon;
    private boolean showManageIcon;
    /**
     * Optional; report and manage clicks notify no one when it is unset.
     */
    private OnUserCardEventListener mOnUserCardEventListener;

    public static UserCardFragment createInstance(long uid) {
        return createInstance(uid, 0, false, false);
    }

    public static UserCardFragment createInstance(long uid, int backgroundColor) {
        return createInstance(uid, backgroundColor, false, false);
    }

    public static UserCardFragment createInstance(long uid, int backgroundColor, boolean showReportIcon, boolean showManageIcon) {
        UserCardFragment ins = new UserCardFragment();
        Bundle b = new Bundle();
        b.putLong("uid", uid);
        b.putInt("backgroundColor", backgroundColor);
        b.putBoolean("showReportIcon", showReportIcon);
        b.putBoolean("showManageIcon", showManageIcon);
        ins.setArguments(b);
        return ins;
    }

    public void setOnUserCardEventListener(OnUserCardEventListener listener) {
        mOnUserCardEventListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getArguments();
        if (b != null) {
            uid = b.getLong("uid");
            backgroundColor = b.getInt("backgroundColor");
            showManageIcon = b.getBoolean("showManageIcon", false);
            showReportIcon = b.getBoolean("showReportIcon", false);
        }

        // The subscription spans onCreate to onDestroy rather than the view's lifetime.
        EventBus.getDefault().register(this);
        followCtl = new FollowController(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_user_card, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        View root = $(R.id.root);
        root.setBackgroundColor(backgroundColor);
        // Tapping the background root closes the card, just as iv_close does.
        root.setOnClickListener(this);

        $(R.id.iv_close).setOnClickListener(this);
        $(R.id.tv_index).setOnClickListener(this);
        $(R.id.tv_chat).setOnClickListener(this);
        $(R.id.iv_face).setOnClickListener(this);

        tvFollow = (TextView) $(R.id.tv_follow);
        tvFollow.setOnClickListener(this);

        // A negative uid closes the card with a tip before any lookup starts.
        if (uid < 0) {
            TipHelper.showShort(R.string.uid_empty);
            finish();
            return;
        }

        if (showReportIcon) {
            $(R.id.tv_report, this).setVisibility(View.VISIBLE);
        } else {
            $(R.id.tv_report).setVisibility(View.GONE);
        }

        if (showManageIcon) {
            $(R.id.tv_manage, this).setVisibility(View.VISIBLE);
            $(R.id.tv_manage_line).setVisibility(View.VISIBLE);
        } else {
            $(R.id.tv_manage, this).setVisibility(View.GONE);
            $(R.id.tv_manage_line).setVisibility(View.GONE);
        }

        // Cached info is bound straight away, and the loading view appears only on a cache miss; a
        // refresh is requested either way.
        userInfo = UserInfoManager.getInstance().getCacheBaseInfo(uid);
        if (userInfo != null) {
            bindData();
        }

        if (userInfo == null) {
            $(R.id.loading).setVisibility(View.VISIBLE);
        }

        UserInfoManager.getInstance().updateUserInfo(uid, new UserInfoManager.UserBaseInfoListener() {
            @Override
            public void onUserBaseInfoUpdate(long l, PersonInfo userInfo, boolean isUserInfoChange) {
                // The card closes only when neither the cache nor the refresh produced info; a
                // null refresh with cached data keeps the cached card. A non-null result replaces
                // userInfo and is rebound only while the view exists, because the callback can run
                // after the view is gone.
                if (UserCardFragment.this.userInfo == null && userInfo == null) {
                    TipHelper.showShort(R.string.uinfo_empty);
                    finish();
                    return;
                }

                if (userInfo != null) {
                    UserCardFragment.this.userInfo = userInfo;
                    if (getView() != null) {
                        UserCardFragment.this.bindData();
                        $(R.id.loading).setVisibility(View.GONE);
                    }
                }
            }
        });

        // These run on every open after any cached bind, and bindData only ever hides views, so
        // the follow button, its divider and the parent view holding tv_rich_lv stay hidden.
        $(R.id.tv_follow).setVisibility(View.GONE);
        $(R.id.divider_cf).setVisibility(View.GONE);

        View v1 = $(R.id.tv_rich_lv);
        View v2 = (View) v1.getParent();
        v2.setVisibility(View.GONE);
    }

    private void bindData() {
        // Also called from the refresh callback, so it returns early when the view is gone.
        if (getView() == null) {
            return;
        }

        bind(R.id.iv_face, userInfo.getFace());

        TextView v = (TextView) $(R.id.tv_name);
        v.setText(userInfo.getNick());

        // Only sex 1 sets the male icon; any other value leaves the name's drawables as the layout
        // defines them.
        int sex = userInfo.getSex();
        if (sex == 1) {
            v.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_male, 0);
        }

        TextView tvSing = (TextView) $(R.id.tv_sign);
        String sign = userInfo.getSign();
        // An empty sign leaves the layout's text in place.
        if (AppUtils.isNotEmpty(sign)) {
            tvSing.setText(sign);
        }

        // 富豪等級
        TextView tvRichLv = (TextView) $(R.id.tv_rich_lv);

        // 歌手等級
        TextView tvSingerLv = (TextView) $(R.id.tv_singer_lv);

        // VIP等級
        TextView tvVipLv = (TextView) $(R.id.tv_vip_lv);


        tvRichLv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, UiUtils.getRichLvId(userInfo.getRichLevel()));

        // The singer level shows only for a singer with level above zero; otherwise the row and
        // its divider are hidden. The VIP row below follows the same rule with its own level.
        if (userInfo.getIsSinger() == 1 && userInfo.getSingerLevel() > 0) {
            tvSingerLv.setCompoundDrawablesWithIntrinsicBounds(null, null, null, UiUtils.createSingerLvDrawable(getActivity(), userInfo.getSingerLevel()));
        } else {
            tvSingerLv.setVisibility(View.GONE);
            $(R.id.divider_rs).setVisibility(View.GONE);
        }

        if (userInfo.getVipLevel() > 0) {
            tvVipLv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, UiUtils.getVipLvId(userInfo.getVipLevel()));
        } else {
            tvVipLv.setVisibility(View.GONE);
            $(R.id.divider_sv).setVisibility(View.GONE);
        }

        // Any non-zero isFan counts as followed.
        setFollowStatue(userInfo.getIsFan() != 0);

        // On the viewer's own card, follow and chat are hidden along with their dividers.
        if (userInfo.getUid() == UserInfoManager.getInstance().getMyUid()) {
            tvFollow.setVisibility(View.GONE);
            $(R.id.tv_chat).setVisibility(View.GONE);
            $(R.id.divider_cf).setVisibility(View.GONE);
            $(R.id.divider_ic).setVisibility(View.GONE);
        }
    }

    /**
     * Sets text, left icon and color together: black with ic_followed when followed, orange with
     * ic_follow otherwise.
     */
    private void setFollowStatue(boolean isFollowed) {
        if (isFollowed) {
            tvFollow.setText(getString(R.string.had_focus));
            tvFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_followed, 0, 0, 0);
            tvFollow.setTextColor(getResources().getColor(R.color.x_font_black));
        } else {
            tvFollow.setText(getString(R.string.focus));
            tvFollow.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_follow, 0, 0, 0);
            tvFollow.setTextColor(getResources().getColor(R.color.x_font_orange));
        }
    }

    /**
     * EventBus calls this on the main thread for every posted ShowEvent. Only type 2005 is
     * handled, and only when its Long payload matches the shown user; ShowPlugin receives the uid
     * narrowed to int.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            // follow succeeded
            case 2005: {
                long uid = (Long) event.data;
                if (userInfo != null && uid == userInfo.getUid()) {
                    userInfo.setIsFan(1);
                    TipHelper.showShort(R.string.follow_singer_success);

                    ShowPlugin showPlugin = WidgetApp.getInstance().getShowPlugin();
                    if (showPlugin != null) {
                        showPlugin.updateFollow((int) userInfo.getUid(), true, false);
                    }

                    setFollowStatue(true);
                }
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_close:
            case R.id.root: {
                finish();
            }
            break;

            case R.id.iv_face:
            case R.id.tv_index: {
                // userInfo is null until the cache or refresh provides it; the profile opens by uid.
                IntentHelper.startUserInfoActivity(uid, userInfo != null ? userInfo.getNick() : null, true);

                finish();
            }
            break;

            case R.id.tv_chat: {
                // Chat needs the nick, so with no info yet the tap does nothing and the card stays
                // open. Otherwise the card closes even when no top activity was found.
                if (userInfo == null) {
                    break;
                }
                Activity act = ActivityManager.getInstance().getActualTopActivity();
                if (act != null) {
                    if (act instanceof BaseLiveRoomActivity) {
                        // ask the live room to open the chat with this user
                        EventBus.getDefault().post(new ShowEvent(2110, (int) uid, userInfo.getNick()));
                    } else {
                        IntentHelper.startChatActivity((int) uid, userInfo.getNick());
                    }
                }

                finish();
            }
            break;

            case R.id.tv_follow: {
                // Only a user who is not yet followed gets a follow request, and the button is
                // then disabled so repeated taps send no further requests.
                if (userInfo.getIsFan() == 0) {
                    followCtl.followSinger(userInfo.getUid());
                    tvFollow.setEnabled(false);
                }
            }
            break;

            case R.id.tv_report: {
                // The card closes first, then the listener receives the event id together with the
                // card's uid.
                finish();
                onOnUserCardEvent(OnUserCardEventListener.EVENT_REPORT_CLICK);
            }
            break;

            case R.id.tv_manage: {
                finish();
                onOnUserCardEvent(OnUserCardEventListener.EVENT_MANAGE_CLICK);
            }
            break;

            default: {

            }
            break;
        }
    }

    private void onOnUserCardEvent(int eventId) {
        if (mOnUserCardEventListener != null) {
            mOnUserCardEventListener.onUserCardEvent(eventId, uid);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * popBackStackImmediate returns false when nothing was popped. In that case, or without a
     * manager, the fragment removes itself with commitAllowingStateLoss, so removal also works
     * after the activity has saved its state. Any exception is printed and ignored.
     */
    public void finish() {
        try {
            FragmentManager fm = getFragmentManager();
            if (null == fm || !getFragmentManager().popBackStackImmediate()) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnUserCardEventListener {
        /**
         * Event ids passed to onUserCardEvent.
         */
        int EVENT_REPORT_CLICK = 1;
        int EVENT_MANAGE_CLICK = 2;

        void onUserCardEvent(int event, long uid);
    }
}
