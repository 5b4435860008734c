/*
 * Hosts the messaging tabs in a ViewPager: an optional voice-room entry page, a message list and a
 * friends list, with a tab strip, an unread dot and two header buttons. Child fragments report
 * back through IMMessageCallback and IMFriendsCallback. Chat and local-search requests go to an
 * OnActionCallback if one is set; otherwise activities are started directly. The fragment
 * registers with EventBus when its view is created and unregisters when the view is destroyed.
 * Unread state comes from ChatMsgManager and is rechecked on resume, on page change and when the
 * message list asks.
 */
package rc.letshow.ui.im;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.manager.PagerModelManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.ModelPagerAdapter;
import rc.letshow.ui.component.smartTabLayout.SmartTabLayout;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.voiceroom.fragments.VoiceRoomEntryFragment;
import rc.letshow.util.Alert;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;

public class IMFragment extends BaseFragment implements View.OnClickListener,
        ViewPager.OnPageChangeListener, IMMessageFragment.IMMessageCallback, IMFriendsFragment.IMFriendsCallback {


    private ViewPager vp_list;
    private List<BaseFragment> fragmentList;
    private List<String> titleList;
    private PopupWindow menu;
    private View btnMore;
    private TextView dot_msg;
    private View btnIgnoreUnread;
    private IMMessageFragment imMessageFragment;
    private IMFriendsFragment imFriendsFragment;
    private VoiceRoomEntryFragment voiceRoomEntryFragment;
    /**
     * Read from the arguments set by newInstance; when true the voice-room page is left out and
     * the ignore-unread button may appear.
     */
    private boolean isInLivingRoom = false;

    public static IMFragment newInstance(boolean isInLivingRoom) {
        Bundle args = new Bundle();
        args.putBoolean("isInLivingRoom", isInLivingRoom);
        IMFragment fragment = new IMFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_message, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        dot_msg = (TextView) view.findViewById(R.id.dot_msg);
        vp_list = (ViewPager) view.findViewById(R.id.vp_list);
        btnMore = view.findViewById(R.id.ibtn_more);
        btnMore.setOnClickListener(this);
        btnIgnoreUnread = view.findViewById(R.id.btn_ignore_unread);
        btnIgnoreUnread.setOnClickListener(this);
        fragmentList = new ArrayList<>();
        titleList = new ArrayList<>();
        Bundle args = getArguments();
        if (args != null) {
            // Must be read before initViewPager, which decides the page set from it.
            isInLivingRoom = args.getBoolean("isInLivingRoom", false);
        }
        initViewPager();
        EventBus.getDefault().register(this);
        showVoiceRoomEntryTipsIfNeed();
    }

    private void showVoiceRoomEntryTipsIfNeed() {
        FragmentActivity activity = getActivity();
        // Only a MessageActivity host gets the tip, anchored to the first tab view of the strip.
        if (activity != null && activity instanceof MessageActivity) {
            View viewpagertab = $(R.id.viewpagertab);
            SmartTabLayout pagertab = (SmartTabLayout) viewpagertab;
            View tab = pagertab.getTabAt(0);
            MessageActivity messageActivity = (MessageActivity) activity;
            messageActivity.showVoiceRoomEntryTipsIfNeed(tab);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        checkUnRead();
    }

    /**
     * Subscriber method for ClientEvent, delivered by EventBus on the main thread to the
     * registration made in onViewCreated.
     */
    public void onEventMainThread(ClientEvent event) {
        int flag = event.type;
    }

    @Override
    public void onDestroyView() {
        // Paired with the register call in onViewCreated, so each created view holds one
        // registration.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void initViewPager() {
        if(!isInLivingRoom) {
            voiceRoomEntryFragment = addFragment(VoiceRoomEntryFragment.class, getString(R.string.voice_session));
            View dot_voice_room = $(R.id.dot_voice_room);
            dot_voice_room.setVisibility(View.INVISIBLE);
        }
        imMessageFragment = addFragment(IMMessageFragment.class, getString(R.string.message));
        // addFragment returns null when instantiation fails; no page was added then, and no
        // callback is set.
        if (imMessageFragment != null) {
            imMessageFragment.setIMMessageCallback(this);
        }
        imFriendsFragment = addFragment(IMFriendsFragment.class, getString(R.string.friends));
        if (imFriendsFragment != null) {
            imFriendsFragment.setImFriendsCallback(this);
        }

        SmartTabLayout pagerTab = (SmartTabLayout) $(R.id.viewpagertab);
        PagerModelManager modelManager = new PagerModelManager();
        modelManager.addCommonFragment(fragmentList, titleList);
        ModelPagerAdapter adapter = new ModelPagerAdapter(getChildFragmentManager(), modelManager);
        vp_list.setAdapter(adapter);
        // The offscreen limit equals the page count, so every page stays alive once created.
        vp_list.setOffscreenPageLimit(fragmentList.size());
        pagerTab.setViewPager(vp_list);
        vp_list.addOnPageChangeListener(this);
        // Index 1 is the message page when the voice-room page exists (voice room, messages,
        // friends). In a living room (messages, friends) it is the friends page.
        vp_list.setCurrentItem(1);
    }


    /**
     * Instantiates the page by reflection through its no-argument constructor. fragmentList and
     * titleList stay in step because both adds happen only after creation succeeds.
     */
    private <T extends BaseFragment> T addFragment(Class<T> clazz, String title) {
        try {
            T newInstance = clazz.newInstance();
            fragmentList.add(newInstance);
            titleList.add(title);
            return newInstance;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The more button belongs to the friends page only. The ignore-unread button is decided by
        // checkUnRead on the message page and hidden on the others.
        BaseFragment baseFragment = fragmentList.get(position);
        if (baseFragment == imFriendsFragment) {
            btnMore.setVisibility(View.VISIBLE);
        } else {
            btnMore.setVisibility(View.GONE);
        }
        if (baseFragment == imMessageFragment) {
            checkUnRead();
        } else {
            btnIgnoreUnread.setVisibility(View.GONE);
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.ibtn_more:
                showMenu();
                break;

            case R.id.btn_group_manager:
                // Group management needs more than one group and a network connection; otherwise a
                // tip is shown. These buttons live only in the popup, so menu is set whenever they
                // are clicked, and it is dismissed in every branch.
                if (imFriendsFragment.getGroupCount() <= 1) {
                    TipHelper.showShort(R.string.group_info_error);
                } else {
                    if (!AppUtils.checkNetwork()) {
                        TipHelper.showNetErrortip();
                    } else {
                        AppUtils.startActivity(getActivity(), GroupManageActivity.class);
                    }
                }
                menu.dismiss();
                break;

            case R.id.btn_add_friend:
                AppUtils.startActivity(getActivity(), SearchFriendsActivity.class);
                menu.dismiss();
                break;

            case R.id.btn_ignore_unread:
                showIgnoreAlert();
                break;
            default:
        }
    }

    private void showIgnoreAlert() {
        new Alert.Builder(getActivity()).autoDismiss(true).content(R.string.tip_ignore_unread)
                .leftBtnText(R.string.no).rightBtnText(R.string.yes)
                .rightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The unreads are cleared and the ShowEvent posted only when something is
                        // unread.
                        if (ChatMsgManager.ins().hasUnRead()) {
                            ChatMsgManager.ins().clearUnreads();
                            EventBus.getDefault().post(new ShowEvent(2068));
                        }
                    }
                }).showDialog();
    }

    public void showMenu() {

        // Built once and reused. The background drawable, together with focusable and
        // outside-touchable, lets a tap outside the popup dismiss it; it opens below btnMore,
        // shifted 200 pixels left and 2 down.
        if (menu == null) {
            menu = new PopupWindow(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_friend_menu, null, false);
            contentView.findViewById(R.id.btn_add_friend).setOnClickListener(this);
            contentView.findViewById(R.id.btn_group_manager).setOnClickListener(this);
            menu.setContentView(contentView);
            menu.setBackgroundDrawable(new ColorDrawable());
            menu.setFocusable(true);
            menu.setOutsideTouchable(true);
            menu.update();
        }

        menu.showAsDropDown(btnMore, -200, 2);
    }

    /**
     * The dot reflects any unread message. The ignore-unread button can only become visible on the
     * message page inside a living room. On another page with unreads its visibility stays as
     * onPageSelected left it, and with no unreads it is hidden.
     */
    public void checkUnRead() {
        if (ChatMsgManager.ins().hasUnRead()) {
            dot_msg.setVisibility(View.VISIBLE);
            BaseFragment fragment = fragmentList.get(vp_list.getCurrentItem());
            if (fragment == imMessageFragment ) {
                if(isInLivingRoom) {
                    btnIgnoreUnread.setVisibility(View.VISIBLE);
                } else {
                    btnIgnoreUnread.setVisibility(View.GONE);
                }
            }
        } else {
            dot_msg.setVisibility(View.INVISIBLE);
            btnIgnoreUnread.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStartChat(int userId, String nickName) {
        // A host-provided callback takes priority; without one the chat activity is started
        // directly.
        if (onActionCallback != null) {
            onActionCallback.startChat(userId, nickName);
        } else {
            IntentHelper.startChatActivity(userId, nickName);
        }
    }

    @Override
    public void onCheckUnRead() {
        checkUnRead();
    }

    @Override
    public void onLocalSearch(boolean isByUserId) {
        // Same fallback as onStartChat, opening LocalSearchFriends when no callback is set.
        if (onActionCallback != null) {
            onActionCallback.onLocalSearch(true);
        } else {
            AppUtils.startActivity(LocalSearchFriends.class);
        }

    }

    /**
     * Lets a host handle chat and local-search requests itself instead of this fragment starting
     * activities.
     */
    public interface OnActionCallback {
        void startChat(int userId, String nickName);

        void onLocalSearch(boolean isByUserId);
    }

    private OnActionCallback onActionCallback;

    public void setOnActionCallback(OnActionCallback onActionCallback) {
        this.onActionCallback = onActionCallback;
    }
}
