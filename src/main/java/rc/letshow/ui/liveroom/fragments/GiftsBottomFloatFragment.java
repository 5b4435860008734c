/*
 * Runs the gift panel that slides over a live room. It builds a ViewPager of gift pages from a
 * flower entry, the gift manager's lists and the packet data, and tracks which of two tabs (all
 * gifts or packet) is selected. The user picks a count from a popup, and sending a gift first
 * checks that count against packet stock or the coin balance. The panel deals with the rest of the
 * room through EventBus: the enter animation posts events that hand it a chat list adapter and a
 * combination view, the exit animation gives them back, and the handlers react to balance changes,
 * gift list reloads, send results and refresh requests. The orientation read at creation chooses
 * between its own landscape slide transactions and the portrait behaviour of the base class. It
 * registers on EventBus at the end of onViewCreated and unregisters in onDestroyView.
 */
package rc.letshow.ui.liveroom.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.Configure;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.GiftBdCastItem;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.api.model.gift.SendGiftUser;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.GuideTipsController;
import rc.letshow.controller.RcPayController;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.EmptyAdapter;
import rc.letshow.ui.adapter.GiftGridViewAdapter;
import rc.letshow.ui.adapter.GiftViewAdapter;
import rc.letshow.ui.component.CategoryPagerIndicator;
import rc.letshow.ui.component.ChooseGiftCountView;
import rc.letshow.ui.component.GuideLayout;
import rc.letshow.ui.fragments.GiftPagerFragment;
import rc.letshow.ui.fragments.LiveBottomFloatFragment;
import rc.letshow.ui.im.model.GroupChatWelcomView;
import rc.letshow.ui.liveroom.base.BaseGroupChatListAdapter;
import rc.letshow.util.Alert;
import rc.letshow.util.TipHelper;
import rc.letshow.util.TipTextHelper;
import rc.letshow.util.Util;

/**
 * Implements OnIndexChangeListener so that, in portrait, the dot indicator can report page changes
 * through changed().
 */
public class GiftsBottomFloatFragment extends LiveBottomFloatFragment
                                            implements View.OnClickListener,
        CategoryPagerIndicator.OnIndexChangeListener {

    private static final String TAG = GiftsBottomFloatFragment.class.getSimpleName();

    /**
     * Tab indexes. They index TAB_IDS and TABS, become each button's tag, and are passed to
     * mAdapter.getIndexItem to find the first pager page of that tab.
     */
    private static final int TAB_ALL        = 0;
    private static final int TAB_PACKET     = 1;

    /**
     * Page setting given to GiftViewAdapter in portrait; landscape passes -1 instead.
     */
    public static final int PAGER_TOTAL = 10;

    /**
     * Order must match TAB_ALL and TAB_PACKET, because initViews tags each button with its array
     * position and onClick uses that tag as the tab index.
     */
    private static final int []     TAB_IDS     = new int[]{R.id.gift_title_tv_all,
                                                             R.id.gift_title_tv_packet};
    /**
     * Gift id whose grid cell the fans club guide is anchored to once the enter animation ends.
     */
    private static final int FANS_GIFT_ID = 416;

    /**
     * Filled by initViews for the first TAB_IDS.length slots only; doSelectTab rejects any index
     * at or beyond TAB_IDS.length.
     */
    private RadioButton[]                   TABS;
    /**
     * Starts at -1 so the first doSelectTab(TAB_ALL) call in initViews is not skipped by its
     * same-tab check.
     */
    private int                             mCurrentTab = -1;

    private View                            mContainerView;
    private GiftViewAdapter mAdapter;
    private CategoryPagerIndicator          mIndicator;
    private ViewPager                       mPager;
    /**
     * Put into the chat list when the exit animation ends, so the list no longer holds the adapter
     * it was handed on enter.
     */
    private EmptyAdapter                    mEmptyAdapter = new EmptyAdapter();

    private ChooseGiftCountView mChooseCountView;        //选数量喔
    private ImageView           mGiftCountImg;      //箭头
    private TextView                        mGiftCountText;     //数量

    private PopupWindow                     mPopupWindow;
    private ArrayList<PropItemInfo> mRecentGiftList;				// 普通礼物的使用历史列表
    private FrameLayout                     mGiftCombinationViewsContainer;

    /**
     * Stays null until a send whose page reported a rect; while it is null and the page reports
     * none, playSendGiftAction posts nothing.
     */
    private Rect mLastSendRect = null;				// 上一次点击的礼物坐标, 当送送礼物时, 用来作为动画的起始坐标
    private ListView mChatListView;
    private GuideLayout mFansClubGiftGuideLayout;
    private GuideLayout mPackageGiftGuideLayout;

    private GroupChatWelcomView welcomView;
    /**
     * Count used by the next send; reset to 1 when the flower entry is selected.
     */
    private int selectedGiftCount=1;
    /**
     * True when the popup row at index countSize was picked; only then does ClientEvent 1050
     * overwrite selectedGiftCount.
     */
    private boolean selectedAllIn=false;
    /**
     * Set from ShowEvent 2111; while true the count popup will not open.
     */
    private boolean flowerSelected;
    private boolean isLand = false;//is landspace ?

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onCreateAnimation needs it, and that can run before onViewCreated
        // reads it again.
        isLand = getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout attributes are not turned into
        // LayoutParams here.
        return inflater.inflate(R.layout.fragment_gifts_bottom_float, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Root used for every lookup in initViews and returned by getMonitorViews when no guide is
        // showing.
        mContainerView = view.findViewById(R.id.monitorView);
        isLand = getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        // Portrait only: the chat list starts hidden with no adapter until the enter animation
        // hands one over, and the welcome view is told to stay hidden.
        if (!isLand) {
            mChatListView = (ListView) view.findViewById(R.id.lv_message);
            welcomView = new GroupChatWelcomView(view);
            if (mChatListView != null) {
                mChatListView.setVisibility(View.GONE);
            }
            welcomView.setHideAlways(true);
        }
        mGiftCombinationViewsContainer = (FrameLayout) view.findViewById(R.id.gifts_combinations_container);
        initViews();

        // 新功能引导
        if (!isLand) {
            // The flag is cleared before inflating, so this guide appears on one creation only.
            if (Configure.ins().isShowFansClubGiftsTips()) {
                Configure.ins().setShowFansClubGiftsTips(false);
                mFansClubGiftGuideLayout = (GuideLayout) ((ViewStub) view.findViewById(R.id.guide_fans_club_gifts)).inflate();
                new GuideTipsController(mFansClubGiftGuideLayout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clearing the field ends the guide's hold on the back key and on
                        // getMonitorViews.
                        mFansClubGiftGuideLayout = null;
                    }
                });
            }
        }
        // The packet guide is offered only when the layout has a packet tab.
        if (view.findViewById(R.id.gift_title_tv_packet)!= null) {
            if (Configure.ins().isShowPackageGiftsTips()) {
                Configure.ins().setShowPackageGiftsTips(false);
                ViewStub stub = (ViewStub) view.findViewById(R.id.guide_package_tips);
                if (stub != null) {
                    mPackageGiftGuideLayout = (GuideLayout) stub.inflate();
                    ((TextView) mPackageGiftGuideLayout.findViewById(R.id.guide_tv_tip_text))
                            .setText(Html.fromHtml(getActivity().getString(R.string.guide_tips_package_gifts)));
                    new GuideTipsController(mPackageGiftGuideLayout).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View view = getView();
                            if (view != null) {
                                // Clicking the guide acts like tapping the packet tab, which runs
                                // onClick and then doSelectTab(TAB_PACKET, false).
                                view.findViewById(R.id.gift_title_tv_packet).performClick();
                            }

                            mPackageGiftGuideLayout = null;
                        }
                    });
                }
            }
        }
        // Registered last, after every view the event handlers touch has been looked up.
        EventBus.getDefault().register(this);
    }

    /**
     * Created per animation with the enter flag. On enter it posts events to take over the chat
     * adapter and combination view; on exit it hands them back and posts follow-up events.
     */
    private class LocalAnimationListener implements Animation.AnimationListener {
        private boolean isEnter;
        public LocalAnimationListener(boolean isEnter) {
            this.isEnter = isEnter;
        }
        @Override
        public void onAnimationStart(Animation animation) {
            if (isEnter) {
                // The completion callback expects data to be a BaseGroupChatListAdapter. It
                // attaches that adapter and the welcome view to this panel's list, and scrolls
                // only when count exceeds 2: with 5 rows count is 4 and row 4 is selected, with 3
                // rows count is 2 and nothing scrolls. It then posts event 2094.
                ShowEvent showEvent = new ShowEvent(2101) {
                    @Override
                    public void onEventComplete() {
                        if (mChatListView != null) {
                            if (data != null && data instanceof BaseGroupChatListAdapter) {
                                BaseGroupChatListAdapter adapter = (BaseGroupChatListAdapter) data;
                                mChatListView.setAdapter(adapter);
                                adapter.setListView(mChatListView);
                                adapter.addWelcomeView(welcomView);
                                int count = adapter.getCount() - 1;
                                if (count > 2) {
                                    mChatListView.setSelection(count);
                                }
                            }
                        }
                        ShowEvent showEvent = new ShowEvent(2094);
                        EventBus.getDefault().post(showEvent);
                    }
                };
                EventBus.getDefault().post(showEvent);

                // When the completed event's data is a ViewGroup, it replaces whatever the
                // combination container held.
                ShowEvent msgEvent = new ShowEvent(2118) {
                    @Override
                    public void onEventComplete() {
                        if (data != null && data instanceof ViewGroup) {
                            if (mGiftCombinationViewsContainer != null) {
                                mGiftCombinationViewsContainer.removeAllViews();
                                mGiftCombinationViewsContainer.addView((View) data);
                            }
                        }
                    }
                };
                EventBus.getDefault().post(msgEvent);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Guides are anchored here, after the slide-in has finished, when the target views
            // have stopped moving.
            if (isEnter) {
                // 引导功能
                if (mFansClubGiftGuideLayout != null) {
                    // If the current page is not a GiftPagerFragment, the return also skips the
                    // packet guide below.
                    int index = mPager.getCurrentItem();
                    Fragment fragment = mAdapter.getItem(index);
                    if (fragment instanceof GiftPagerFragment) {
                        View giftItemView = ((GiftPagerFragment) fragment).getViewByGiftId(FANS_GIFT_ID);
                        if (giftItemView != null) {
                            mFansClubGiftGuideLayout.setGuideView(giftItemView, false);
                        }
                    } else
                        return;
                }

                if (mPackageGiftGuideLayout != null) {
                    View view = getView();
                    if (view != null) {
                        mPackageGiftGuideLayout.setGuideView(view.findViewById(R.id.gift_title_tv_packet), false);
                    }
                }
            } else {
                // Exit path: detach the welcome view, swap in the empty adapter and clear the
                // combination container before posting the events 2102, 2119 and 2075.
                if (mChatListView != null) {
                    if (mChatListView.getAdapter() instanceof BaseGroupChatListAdapter) {
                        ((BaseGroupChatListAdapter) mChatListView.getAdapter()).removeWelcomeView(welcomView);
                    }
                    mChatListView.setAdapter(mEmptyAdapter);
                }
                if (mGiftCombinationViewsContainer != null) {
                    mGiftCombinationViewsContainer.removeAllViews();
                }
                ShowEvent showEvent = new ShowEvent(2102);
                EventBus.getDefault().post(showEvent);
                showEvent = new ShowEvent(2119);
                EventBus.getDefault().post(showEvent);
                // Event 2075 is posted with a true flag. Its completion posts ShowEvent 2093 and
                // then ClientEvent 1034, so both follow whatever handles 2075.
                showEvent = new ShowEvent(2075, true) {
                    @Override
                    public void onEventComplete() {
                        ShowEvent showEvent = new ShowEvent(2093);
                        EventBus.getDefault().post(showEvent);
                        ClientEvent clientEvent = new ClientEvent(1034);
                        EventBus.getDefault().post(clientEvent);
                    }
                };
                EventBus.getDefault().post(showEvent);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A nextAnim of 0 means no custom animation, so the base class decides. In landscape no
        // listener is attached, so the chat list and combination handoff happens only in portrait.
        if (nextAnim != 0) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener((isLand)?null:new LocalAnimationListener(enter));
            return animation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void showFragment() {
        if (isLand) {
            // With no FragmentManager (for example, once detached) the show request is dropped.
            if (null == getFragmentManager()) {
                return ;
            }
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
            transaction.show(this);
            // Registers this fragment as the monitor of the base class's outer view before the
            // transaction is committed.
            mOuterView.setOuterMonitor(this);
            transaction.commitAllowingStateLoss();
        } else {
            super.showFragment();
        }
    }

    @Override
    public boolean hideFragment(boolean animate) {
        if (isLand) {
            // In landscape the animate flag is ignored. The result says whether the panel was
            // visible, which is also whether a hide was committed.
            boolean isVisible = isVisible();
            if (isVisible) {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out);
                transaction.hide(this);
                transaction.commitAllowingStateLoss();
            }

            return isVisible;
        } else {
            return super.hideFragment(animate);
        }
    }

    /**
     * Order matters: tabs first, then loadGiftData sets mAdapter and the pager adapter, which both
     * the indicator binding and the final doSelectTab need.
     */
    private void initViews() {

        TABS = new RadioButton[TAB_IDS.length + 1];
        for (int i = 0; i < TAB_IDS.length; i++) {
            TABS[i] = (RadioButton) mContainerView.findViewById(TAB_IDS[i]);
            TABS[i].setOnClickListener(this);
            // The tag holds the tab index, which onClick reads back.
            TABS[i].setTag(i);
        }

        mPager = (ViewPager) mContainerView.findViewById(R.id.gift_all_viewpager);
        loadGiftData();

        if (!isLand) {
            mIndicator = (CategoryPagerIndicator) mContainerView.findViewById(R.id.gift_indicator);
            if (mIndicator != null) {
                mIndicator.setNormalIcon(R.drawable.dot_bottom_float);
                mIndicator.setChosenIcon(R.drawable.dot_bottom_float_selected);
                mIndicator.setSpace(Util.dip2px(getContext(), 7));
                // The indicator is bound from page 0 and reports back through changed(); landscape
                // has no indicator and listens for page changes directly instead.
                mIndicator.setViewPager(mPager, 0);
                mIndicator.setOnIndexChangeListener(this);
            }
        } else {
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int index) {
                    changed(index);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
        }


        mContainerView.findViewById(R.id.gift_market_send_count).setOnClickListener(this);
        mContainerView.findViewById(R.id.market_send_btn).setOnClickListener(this);
        mContainerView.findViewById(R.id.market_buy_btn).setOnClickListener(this);

        mGiftCountImg = (ImageView)mContainerView.findViewById(R.id.gift_market_send_img);
        mGiftCountText = (TextView)mContainerView.findViewById(R.id.gift_market_send_txt);


        mChooseCountView = new ChooseGiftCountView(getContext());
        mChooseCountView.setSelectChangeListener(new ChooseGiftCountView.OnSelectChangeListener() {
            @Override
            public void onSelectChange(int index, int count, String text) {
                // Picking a row closes the popup; its dismiss listener then restores the arrow.
                if (mPopupWindow != null) {
                    mPopupWindow.dismiss();
                }
                // Being on the row at index countSize marks all-in, after which ClientEvent 1050
                // may replace the count.
                selectedAllIn = index==mChooseCountView.countSize;
                selectedGiftCount = count;
                mGiftCountText.setText(text);
                mGiftCountImg.setImageResource(R.drawable.ic_uparrow_black);
            }
        });

        // Created as focusable with a background drawable, so a touch outside dismisses it and
        // runs the dismiss listener.
        mPopupWindow = new PopupWindow(mChooseCountView.getListView(),
                getResources().getDimensionPixelSize(R.dimen.popup_gift_count_width),
                getResources().getDimensionPixelSize(R.dimen.popup_gift_count_height), true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.translate_drawable));
        mPopupWindow.setTouchable(true);

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                changeWhenDismiss();
            }
        });

        // With force false the pager also jumps, without animation, to the first page of the all
        // tab.
        doSelectTab(TAB_ALL, false);
        updateCoinBalance();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the base teardown so that no event handler runs against views being
        // destroyed; the adapter is trashed afterwards.
        EventBus.getDefault().unregister(this);

        super.onDestroyView();
        if (mAdapter != null) {
            mAdapter.trash();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed only while the fans club guide is showing; the packet guide does not
        // block it.
        if (mFansClubGiftGuideLayout != null) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View[] getMonitorViews() {
        // The guide takes priority over the panel; before the view exists this returns null.
        if (mFansClubGiftGuideLayout != null) {
            return new View[] {mFansClubGiftGuideLayout};
        } else if (mContainerView != null) {
            return new View[] {mContainerView};
        } else return null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.gift_title_tv_all:        //全部
            case R.id.gift_title_tv_packet: {     //包裹
                // The tag set in initViews is the tab index; an untagged view is ignored.
                Object obj = view.getTag();
                if (obj == null) {
                    return;
                }

                // force false moves the pager to the first page of the tapped tab.
                doSelectTab((Integer) obj, false);
                break;
            }

            case R.id.market_send_btn: {        //发送
                sendGift();
                break;
            }

            case R.id.gift_market_send_count: {
                // Toggles the count popup anchored under the count button.
                popUpCountWindow(view);
                break;
            }

            case R.id.market_buy_btn:{
                // Opens the pay screen from the buy button.
                RcPayController.getInstance().openPayActivity(getActivity());
                break;
            }
        }
    }

    @Override
    public void changed(int index) {
        // Called by the indicator and, in landscape, by the pager's page listener.
        changeIndex(index);
    }

    private void changeIndex(int index) {
        // Packet state is refreshed before the tab switch; doSelectTab itself ignores indexes of 2
        // or more.
        if (index==TAB_PACKET) {
            updatePacketState();
        }
        // force true only checks the radio button, because the pager has already moved.
        doSelectTab(index, true);
    }

    private void updateCoinBalance() {
        // Shows the balance as plain digits; a layout without the money view is tolerated.
        long coin = UserInfoManager.getInstance().getMyInfo().getCoin();
        TextView textView = (TextView) mContainerView.findViewById(R.id.money_count);
        if (textView != null) {
            textView.setText(coin + "");
        }
    }

    /**
     * Handles ShowEvent 2046 (balance refresh), 2074 (count selection reset to index 0 when the
     * item in data is a senior gift) and 2111 (data is the flower-selected flag).
     */
    public void onEventMainThread(ShowEvent showEvent) {
        switch (showEvent.type) {
            case 2046: //余额发生变化
                updateCoinBalance();
                break;

            case 2074: {
                if (mChooseCountView!=null && showEvent.data!=null) {
                    PropItemInfo info = (PropItemInfo)showEvent.data;
                    if (info.type== PropItemInfo.TYPE_SENIOR){
                        mChooseCountView.setSelectIdx(0);
                    }
                }
                break;
            }
            case 2111: {

                    // data must unbox to a boolean here. Selecting the flower forces the count
                    // back to 1 and clears all-in.
                    flowerSelected = (boolean)showEvent.data;
                    if (flowerSelected){
                        selectedAllIn = false;
                        selectedGiftCount=1;
                        mGiftCountText.setText(""+selectedGiftCount);
                        mGiftCountImg.setImageResource(R.drawable.ic_uparrow_black);
                    }
                break;
            }
        }
    }

    /**
     * ClientEvent 1019 refreshes the balance, 1048 rebinds the chat list, and 1050 supplies the
     * all-in count.
     */
    public void onEventMainThread(ClientEvent clientEvent) {
        if (1019 == clientEvent.type) {
            updateCoinBalance();
        }
        else if (clientEvent.type == 1048){
            if (mChatListView != null && mChatListView.getAdapter() != null) {
                ListAdapter adapter = mChatListView.getAdapter();
                // Setting the same adapter again makes the list rebuild its rows. The scroll uses
                // the same rule as on enter: only when there are more than three rows.
                mChatListView.setAdapter(adapter);
                int count = adapter.getCount() - 1;
                if (count > 2) {
                    mChatListView.setSelection(count);
                }
            }

        } else if (clientEvent.type == 1050) {
            // The count is taken only while all-in is selected and data is an Integer; otherwise
            // the displayed count stays.
            if (this.selectedAllIn && clientEvent.data != null && clientEvent.data instanceof Integer) {
                selectedGiftCount = (int) clientEvent.data;
                mGiftCountText.setText("" + selectedGiftCount);
            }
        }
    }

    /**
     * Handles EventData 2001 (send result), the gift list load, and 2030 (refresh of one gift,
     * with its id in tag).
     */
    public void onEventMainThread(EventData eventData) {
        if (eventData.type == 2001) {
            onRSendGift(eventData);
        }

        else if (ClientEvent.B_GEET_GIFT_LIST == eventData.type) {
            LogUtil.e(TAG, "load B_GEET_GIFT_LIST success");
            if (mPager == null) {
                return;
            }
            // Each reload builds a fresh adapter. mCurrentTab survives, so the pager returns to
            // the first page of the tab that was open.
            loadGiftData();

            mPager.setCurrentItem(mAdapter.getIndexItem(mCurrentTab));
        } else if (eventData.type == 2030) {
            if (mPager == null) {
                return;
            }
            // giftId stays -1 when tag is null, which skips the targeted refresh and the recent
            // list sync and leaves only the full notify.
            int giftId = -1;
            boolean refreshed = false;
            if (eventData.tag != null) {
                giftId = Integer.parseInt(eventData.tag.toString());
            }
            if (giftId > 0) {
                refreshed = refreshTabGiftsById(giftId);
            }

            LogUtil.e(TAG, "REFRESH:" + refreshed);
            // If no single cell could be updated, every page is refreshed through the adapter.
            if (!refreshed) {
                mAdapter.notifyDataSetChanged();
            }

            if (mCurrentTab == TAB_PACKET) {
                updatePacketState();
            }

            if (giftId > 0) {
                syncRecentGiftListByPacketGiftId(giftId, true, false);
            }
        }
    }

    /**
     * Returns true when the adapter rebuilt itself or one grid cell showing giftId was updated in
     * place. The current page is tried first, then the others in order: with 4 pages and page 2
     * showing, it tries 2, then 0, 1 and 3, and stops at the first hit.
     */
    private boolean refreshTabGiftsById(int giftId) {
        if (mAdapter.rebuild()) {
            return true;
        } else {
            // 先刷新当前页, 再刷新其他页
            int selectedPager = mPager.getCurrentItem();

            if (refreshGiftPagerFragment(selectedPager, giftId)) {
                return true;
            } else {
                final int count = mAdapter.getCount();
                for (int i = 0; i < count; i++) {
                    if (i == selectedPager) {
                        continue;
                    }

                    if (refreshGiftPagerFragment(i, giftId)) {
                        return true;
                    }
                }

                return false;
            }
        }
    }

    /**
     * A hit requires that the page fragment exists, is a GiftPagerFragment and shows the gift as a
     * GridGiftItem; that cell's update() is then called.
     */
    private boolean refreshGiftPagerFragment(int position, int giftId) {
        Fragment fragment = mAdapter.getItem(position);
        if (fragment != null && fragment instanceof GiftPagerFragment) {
            View giftItemView = ((GiftPagerFragment) fragment).getViewByGiftId(giftId);
            if (giftItemView != null && giftItemView instanceof GiftGridViewAdapter.GridGiftItem) {
                ((GiftGridViewAdapter.GridGiftItem)giftItemView).update();
                return true;
            }
        }

        return false;
    }

    private void loadGiftData() {
        // Builds the combined list: a placeholder holding only the flower type goes first, then
        // regular, exclusive and senior gifts in that order.
        ArrayList<PropItemInfo> list = new ArrayList<PropItemInfo>();
        PropItemInfo staffInfo = new PropItemInfo();
        // -987 表示鲜花
        staffInfo.type = PropItemInfo.TYPE_FLOWERPOT;
        list.add(staffInfo);

        addAllToList(list, GiftManager.getInstance().getGiftList());
        addAllToList(list, GiftManager.getInstance().getExclusiveGiftList()); //专属
        addAllToList(list, GiftManager.getInstance().getSeniorGiftList());    //至尊

        // Landscape passes -1 where portrait passes PAGER_TOTAL. Packet data goes in as a separate
        // list and is cast to ArrayList.
        mAdapter = new GiftViewAdapter(getActivity().getSupportFragmentManager(), (isLand)?-1: PAGER_TOTAL, list
                , (ArrayList<PropItemInfo>) AppData.getInstance().getShowData().getPacketData());
        // Replaces any previous adapter on the pager.
        mPager.setAdapter(mAdapter);
    }

    private void updatePacketState() {
        List<PropItemInfo> packet = AppData.getInstance().getShowData().getPacketData();
        LogUtil.d(TAG, "listSize:"+(packet==null? 0 : packet.size()));
        // With a null or empty packet, the indicator is re-synced to the pager's current page.
        if (packet==null || packet.isEmpty()) {
            if (mIndicator!=null) mIndicator.setCurrentItem(mPager.getCurrentItem());
        }
    }

    private void loadRecentGiftList() {
        mRecentGiftList = Configure.ins().getRecentGiftList();
    }

    private void addAllToList(List<PropItemInfo> list1, List<PropItemInfo> list2) {
        // A null or empty source list adds nothing.
        if (list2 == null || list2.size() == 0) {
            return;
        }
        list1.addAll(list2);
    }


    private void onRSendGift(EventData eventData) {
        // data holds the integer result code, where 0 means success.
        int result = ((Integer)eventData.data);
        if (result != 0) {
            // Shows the text mapped to the result code. For code 102 it also syncs the recent gift
            // list, using the gift id in tag when it is positive.
            TipHelper.showShort(TipTextHelper.getTextByCode(Integer.parseInt(String.valueOf(eventData.data))));
            if (result == 102) {
                int giftId = (Integer)eventData.tag;
                if (giftId > 0) {
                    syncRecentGiftListByPacketGiftId(giftId, true, true);
                }
            }
        } else {
            // On success ClientEvent 1048 is posted, which this fragment also handles to rebind
            // its chat list.
            ClientEvent event = new ClientEvent(1048);
            EventBus.getDefault().post(event);
        }
    }

    private void doSelectTab(int index, boolean force) {
        int len = TAB_IDS.length;

        // Re-selecting the current tab or passing an index outside TAB_IDS does nothing, and
        // mCurrentTab is left unchanged.
        if (mCurrentTab == index) {
            return;
        }

        if (index >= len) {
            return;
        }

        TABS[index].setChecked(true);
        // Only non-forced selections move the pager, jumping without animation to the tab's first
        // page.
        if (!force) {
            mPager.setCurrentItem(mAdapter.getIndexItem(index), false);
        }

        mCurrentTab = index;
    }

    private void popUpCountWindow(View view) {

        // The count cannot be changed while the flower entry is selected.
        if (flowerSelected){
            return;
        }
        // 至尊礼物只能选一个
        if (mCurrentTab == 0 && isSeniorGift()) {
            mChooseCountView.setSelectIdx(0);
            TipHelper.showShort(R.string.only_can_choose_one);
            return;
        }

        // A second tap closes the popup and resets the arrow explicitly.
        if (mPopupWindow.isShowing()) {
            changeWhenDismiss();
            mPopupWindow.dismiss();
        } else {
            // Before showing, the popup is given the chosen gift's num as its all-in count, or -1
            // when nothing is chosen.
            int allInCount = getChosenCount();
            mChooseCountView.setAllInCount(allInCount);
            int offsetY = (int)getResources().getDimension(R.dimen.popup_gift_count_offset_y);
            mPopupWindow.showAsDropDown(view, 0, offsetY);
            mGiftCountImg.setImageResource(R.drawable.ic_downarrow_black);
        }
    }

    private void changeWhenDismiss(){
        mGiftCountImg.setImageResource(R.drawable.ic_uparrow_black);
    }

    /**
     * Asks the visible page for its chosen gift, calling requestPosition first as sendGift and
     * getChosenCount also do; a non-gift page or no choice counts as not senior.
     */
    private boolean isSeniorGift() {
        int index = mPager.getCurrentItem();
        Fragment fragment = mAdapter.getItem(index);
        if (!(fragment instanceof GiftPagerFragment)) {
            return false;
        }
        GiftPagerFragment pagerFragment = (GiftPagerFragment)fragment;
        pagerFragment.requestPosition();
        PropItemInfo selectItem = pagerFragment.getChosenGift();
        if (selectItem==null) return false;
        if (selectItem.type==PropItemInfo.TYPE_SENIOR) return true;
        return false;
    }

    private void sendGift() {
        // The gift is read from the page currently on screen, not from any earlier page.
        int index = mPager.getCurrentItem();
        Fragment fragment = mAdapter.getItem(index);
        if (!(fragment instanceof GiftPagerFragment)) {
            TipHelper.showShort(R.string.select_gift_first);
            return;
        }
        GiftPagerFragment pagerFragment = (GiftPagerFragment)fragment;
        pagerFragment.requestPosition();
        PropItemInfo selectItem = pagerFragment.getChosenGift();
        if (selectItem==null) {
            TipHelper.showShort(R.string.select_gift_first);
            return;
        }

        // The flower entry is handed to the page's own sendFlower, bypassing the count and balance
        // checks.
        if (selectItem.type==PropItemInfo.TYPE_FLOWERPOT) {
            pagerFragment.sendFlower();
        }else {
            // A fresh rect is stored for later sends; without one, the last stored rect is used as
            // the animation start.
            Rect rect = pagerFragment.getSelectRect();
            if (rect == null) {
                rect = mLastSendRect;
            } else {
                mLastSendRect = rect;
            }
            // The count is captured before the checks, and the server call uses this same value.
            int chosenNum = selectedGiftCount;
            if (checkSendCondition(selectItem)) {
                // The request goes to the server before the animation event is posted.
                sendGiftToServer(selectItem, chosenNum);
                playSendGiftAction(selectItem, rect);
            } else {
                return;
            }
        }
    }

    // 未选中礼物时返回-1
    private int getChosenCount() {
        int index = mPager.getCurrentItem();
        Fragment fragment = mAdapter.getItem(index);
        if (!(fragment instanceof GiftPagerFragment)) {
            return -1;
        }
        GiftPagerFragment pagerFragment = (GiftPagerFragment)fragment;
        pagerFragment.requestPosition();
        if(pagerFragment.getChosenGift()!= null)
            return pagerFragment.getChosenGift().num;
        else
            return -1;
    }

    /**
     * Packet items need num of at least the chosen count: num 5 with count 10 fails. Bought items
     * need coin of at least count times price: count 66 at price 10 needs 660, so a balance of 500
     * fails. A balance of exactly 0 opens the store dialog instead of the tip.
     */
    private boolean checkSendCondition(PropItemInfo item) {
        if(item == null) {
            TipHelper.showShort(R.string.select_gift_first);
            return false;
        }

        // A count of 0, or a popup that was never built, blocks the send.
        if (mChooseCountView==null || selectedGiftCount == 0) {
            TipHelper.showShort(R.string.choose_gift_count);
            return false;
        }

        if (item.isInPacket) {
            if (item.num < selectedGiftCount) {
                TipHelper.showShort(R.string.choose_package_count_less);
                return false;
            }
        } else {
            long coin = UserInfoManager.getInstance().getMyInfo().getCoin();
            if (coin == 0) {
                showStoreCoinDialog();
                return false;
            }
            if (coin < selectedGiftCount * item.price) {
                TipHelper.showShort(R.string.choose_coins_count_less);
                return false;
            }
        }

        return true;
    }

    /**
     * The right button opens the pay screen.
     */
    private void showStoreCoinDialog() {
        new Alert.Builder(getActivity())
                .content(R.string.guide_tips_store_coin)
                .leftBtnText(R.string.guide_tips_store_coin_no)
                .rightBtnText(R.string.guide_tips_store_coin_yes)
                .rightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RcPayController.getInstance().openPayActivity(getActivity());
                    }
                })
                .showDialog();
    }

    private void sendDemo(PropItemInfo propItem, int num) {
        LogUtil.d(TAG, "play send demo gift");
        GiftBdCastItem bdCastItem = new GiftBdCastItem();
        bdCastItem.num = num;
        bdCastItem.propItem = propItem;
        bdCastItem.id = propItem.id;
        bdCastItem.type = propItem.type;
        bdCastItem.uid = 987999;

        bdCastItem.user = new SendGiftUser();
        bdCastItem.user.nick = "当前所用APP为牛逼哄哄的测试版本";
        bdCastItem.user.uid = 987999;

        bdCastItem.receiverPoints = 100;
        ShowEvent showEvent = new ShowEvent(2025, bdCastItem);
        EventBus.getDefault().post(showEvent);
    }

    /**********************************         礼物发送  begin          *********************************/
    public void sendGiftToServer(PropItemInfo propItem, int num) {
        // A null gift is ignored. Otherwise the gift is recorded as recent and sent through the
        // protocol API.
        if (propItem == null) {
            return;
        }

        saveToRecentGiftList(propItem, true);

        // Packet gifts are sent with charge 0, anything else with charge 1.
        int charge = propItem.isInPacket ? 0 : 1;   //是否扣除

        WidgetApp.getInstance().getShowPlugin().protoApi.PSendGift(propItem.id, num, charge);

        // Only charged sends are reported to both trackers, with the gift name and count.
        if (charge==1) {
            String param = "送礼_" + propItem.name;
            long count = num;
            UserActionTracker.sendAction("直播间行为", param, count);
            NewUserTracker.sendAction("直播间行为", "送礼_" + propItem.name, count);
        }
    }

    private void playSendGiftAction(PropItemInfo item, Rect startRect) {
        // Without a start rect no animation event is posted; otherwise ShowEvent 2091 carries the
        // item and rect.
        if (startRect != null) {
            ShowEvent showEvent = new ShowEvent(2091, item, startRect);
            EventBus.getDefault().post(showEvent);
        }
    }

    private void saveToRecentGiftList(PropItemInfo item, boolean needUpdate) {
    }

    private void syncRecentGiftListByPacketGiftId(int giftId, boolean needUpdate, boolean success) {
    }
    /**********************************     礼物发送  end        *********************************/
}
