/*
 * Shows a bottom panel with two tabs, the user's own mounts and a mount shop, paged in a ViewPager
 * through a MountViewAdapter and mirrored by a dot indicator and two radio buttons. A
 * MountInfoGetter loads both lists once the enter animation has finished, and calls back into this
 * fragment with list data, buy results and choose results. The current tab is kept in mState, and
 * radio buttons, indicator swipes and EventBus ShowEvents all go through tabChange, so the pager,
 * the buttons and the purchase bar change together. The purchase bar appears only on the shop tab.
 * It combines the selected mount with a count picked from a popup list, and either buys, renews
 * or, after a failed buy, opens the pay screen.
 */
package rc.letshow.ui.liveroom.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import rc.letshow.AppApplication;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.RcPayController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.component.CategoryPagerIndicator;
import rc.letshow.ui.component.ChooseMountCountView;
import rc.letshow.ui.component.FrameLayoutEx;
import rc.letshow.ui.fragments.LiveBottomFloatFragment;
import rc.letshow.ui.liveroom.mount.MountInfo;
import rc.letshow.ui.liveroom.mount.MountInfoGetter;
import rc.letshow.ui.liveroom.mount.MountPagerItemAdapter;
import rc.letshow.ui.liveroom.mount.MountViewAdapter;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

/**
 * 坐骑底层的fragment
 */

public class MountBottomFloatFragment extends LiveBottomFloatFragment implements CategoryPagerIndicator.OnIndexChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener, MountInfoGetter.OnMountRequestListener, MountViewAdapter.OnChooseChangeListener {

    private static final String TAG = "MountBottomFloatFragment";

    /**
     * These are the tab states stored in mState. The toggle event relies on them being 0 and 1, so
     * that (mState + 1) % 2 flips between them.
     */
    private static final int MY_MOUNT = 0;
    private static final int MOUNT_SHOP = 1;

    private FrameLayoutEx mRoot;
    private ViewPager mPager;
    private CategoryPagerIndicator mIndicator;
    private RadioButton mMyMountRb;
    private RadioButton mMountShopRb;
    /**
     * Current tab. It starts on my mounts, and onMountRequest reads it again to put the pager back
     * on the right page after new data arrives.
     */
    private int mState = MY_MOUNT;
    private MountInfoGetter mMountGetter;
    private TextView mNumText;
    private View mSendBar;
    private TextView mMoneyNum;
    private ChooseMountCountView mChooseCountView;
    private PopupWindow mPopupWindow;
    private View mSeparateLine;
    private MountViewAdapter mAdapter;
    private Button mSendBtn;
    /**
     * While true, the send button opens the pay activity instead of buying. onBuyResult sets it,
     * and chooseChange clears it whenever another mount is chosen.
     */
    private boolean isNoMoney = false;       // 余额不足时重新赋值
    private ImageView mIndicatorIv;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so no container layout params are applied to
        // its root.
        return inflater.inflate(R.layout.fragment_mount_bottom_float, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Caps the root height at 80% of Util.screenWidth, e.g. a width of 1080 gives 864, and
        // applies it again after a configuration change.
        mRoot.setMaxHeight((int)(Util.screenWidth *0.8f));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mRoot = (FrameLayoutEx) view.findViewById(R.id.monitorView);
        // The getter must exist before initViews, which passes its list objects to the adapter,
        // and it registers this fragment for its callbacks.
        mMountGetter = new MountInfoGetter();
        mMountGetter.setOnMountRequestListener(this);
        initViews();
        // This registration pairs with the unregister in onDestroyView. From here on, ShowEvents
        // reach onEventMainThread.
        EventBus.getDefault().register(this);

        mRoot.setMaxHeight((int)(Util.screenWidth *0.8f));
    }

    @Override
    public void onDestroyView() {
        mMountGetter.gc();
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // The data request is tied to the end of an entering animation. When there is no enter
        // animation resource, the super result is returned and this path never calls request().
        if (enter && nextAnim != 0) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    LogUtil.e(TAG, "ENTER ANIMATION END!");
                    // Loads both lists now that the panel is fully shown. The results come back
                    // through onMountRequest.
                    mMountGetter.request();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            return anim;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    private void initViews() {
        mMyMountRb = (RadioButton) mRoot.findViewById(R.id.radio_my_mount);
        mMountShopRb = (RadioButton) mRoot.findViewById(R.id.radio_mount_market);

        mMyMountRb.setOnCheckedChangeListener(this);
        mMountShopRb.setOnCheckedChangeListener(this);

        mPager = (ViewPager) mRoot.findViewById(R.id.mount_all_viewpager);

        mNumText = (TextView) mRoot.findViewById(R.id.gift_market_send_txt);
        // The view with this id is used as the balance caption, and the send button is relabelled
        // to buy.
        TextView coinText = (TextView) mRoot.findViewById(R.id.market_buy_btn);
        coinText.setText(R.string.my_balance);
        mRoot.findViewById(R.id.gift_market_send_count).setOnClickListener(this);

        mSendBtn = (Button) mRoot.findViewById(R.id.market_send_btn);
        mSendBtn.setText(R.string.buy);
        mSendBtn.setOnClickListener(this);

        mIndicatorIv = (ImageView) mRoot.findViewById(R.id.gift_market_send_img);

        mSendBar = mRoot.findViewById(R.id.market_send_bar);
        mMoneyNum = (TextView) mRoot.findViewById(R.id.money_count);
        mSeparateLine = mRoot.findViewById(R.id.separate_line);

        CategoryPagerIndicator indicator = (CategoryPagerIndicator) mRoot.findViewById(R.id.mount_indicator);
        indicator.setNormalIcon(R.drawable.dot_bottom_float);
        indicator.setChosenIcon(R.drawable.dot_bottom_float_selected);
        indicator.setSpace(Util.dip2px(getContext(), 7));

        // The adapter starts with the getter's own list objects. Fresh data is pushed later
        // through setData in onMountRequest.
        MountViewAdapter adapter = new MountViewAdapter(getFragmentManager(),
                mMountGetter.getMyMounts(), mMountGetter.getShopMounts());
        mPager.setAdapter(adapter);
        mAdapter = adapter;
        adapter.setOnChooseChangeListener(this);

        mChooseCountView = new ChooseMountCountView(getContext());
        // Picking a count closes the popup, shows the chosen label and turns the arrow back up.
        mChooseCountView.setSelectChangeListener(new ChooseMountCountView.OnSelectChangeListener() {
            @Override
            public void onSelectChange(int idx, int value, String displayStr) {
                if (mPopupWindow != null)
                    mPopupWindow.dismiss();
                if (mNumText == null)
                    return;
                mNumText.setText(displayStr);
                mIndicatorIv.setImageResource(R.drawable.gift_arrow_up);
            }
        });
        //选取第一个 数量
        mChooseCountView.setSelectIdx(0);
        mNumText.setText(mChooseCountView.getDisplayName(0));
        // init balance
        updateCoinBalance();

        // The indicator starts on page 0. Its index changes reach changed(), which switches tabs
        // with animation.
        indicator.setViewPager(mPager, 0);
        indicator.setOnIndexChangeListener(this);
        mIndicator = indicator;
        // Starts on my mounts without animation, hiding the purchase bar. Checking the radio
        // button fires onCheckedChanged, which calls tabChange again with the same state.
        tabChange(MY_MOUNT, false);

        // The final true makes the popup focusable, and a background drawable is set on it right
        // after.
        mPopupWindow = new PopupWindow(mChooseCountView.getListView(),
                getResources().getDimensionPixelSize(R.dimen.popup_gift_count_width),
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.translate_drawable));

        mPopupWindow.setTouchable(true);
        // Every dismissal, including one from a touch outside, restores the up arrow.
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                changeWhenDismiss();
            }
        });
    }

    private void changeWhenDismiss(){
        mIndicatorIv.setImageResource(R.drawable.gift_arrow_up);
    }

    /**
     * When checked, the drawable shows the given resource, and otherwise it is transparent. The
     * empty state array matches any state, so it has to be added after the checked state.
     */
    private Drawable getStateListDrawable(int id) {
        StateListDrawable d = new StateListDrawable();
        d.addState(new int[]{android.R.attr.state_checked},
                AppApplication.getContext().getResources().getDrawable(id));
        d.addState(new int[]{},
                new ColorDrawable(Color.TRANSPARENT));
        return d;
    }

    private void updateCoinBalance() {

        // Returns without change if the balance view is not bound yet.
        if (mMoneyNum == null)
            return;

        //从自己的用户管理器拼接出自己的财富
        long coin = UserInfoManager.getInstance().getMyInfo().getCoin();
        // The coin count is shown as a plain decimal, e.g. 1500 becomes "1500".
        mMoneyNum.setText(coin + "");
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2046: // coin balance changed
                updateCoinBalance();
                break;
            case 2063: // switch between my mounts and the shop
                // Flips the tab: 0 becomes 1 and 1 becomes 0, animated.
                tabChange((mState + 1) % 2, true);
                break;
            case 2064: // choose a mount
                // data must hold an Integer. The cast throws if it holds another type or null. The
                // outcome arrives in onChooseResult.
                int position = (int)event.data;
                mMountGetter.chooseMount(position);
                break;
            default:
                break;
        }
    }

    @Override
    public void changed(int index) {
        tabChange(index, true);
    }

    @Override
    public void chooseChange(int index) {
        // An owned mount makes the button read renew, otherwise buy. Any new choice also drops the
        // recharge mode left by a failed purchase.
        if (mMountGetter.isMyMountContains(index)){
            mSendBtn.setText(R.string.renew);
        }else
            mSendBtn.setText(R.string.buy);
        isNoMoney = false;
    }

    private void tabChange(int state, boolean anim) {
        mState = state;
        switch (state) {
            case MY_MOUNT:
                mSendBar.setVisibility(View.GONE);
                mSeparateLine.setVisibility(View.GONE);
                mMyMountRb.setChecked(true);
                break;

            case MOUNT_SHOP:
                mSendBar.setVisibility(View.VISIBLE);
                mSeparateLine.setVisibility(View.VISIBLE);
                mMountShopRb.setChecked(true);
                break;

            default:
                break;
        }
        // The page for the tab is looked up in the adapter, so page indices need not equal the
        // state values.
        mPager.setCurrentItem(mAdapter.getIndexItem(state), anim);
    }

    @Override
    public View[] getMonitorViews() {
        // Returns only the root view, or null before the view has been created.
        if (mRoot != null)
            return new View[]{mRoot};
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gift_market_send_count:
                popUpCountWindow(v);
                break;

            case R.id.market_send_btn:
                // After an insufficient-balance result, the same button leads to recharge instead
                // of retrying the purchase.
                if (isNoMoney)
                    RcPayController.getInstance().openPayActivity(getActivity());
                else
                    buyMount();
                break;

            default:
                break;
        }
    }

    private void buyMount() {
        // The selected mount is read from a static getter on the page adapter, not from this
        // fragment's own state.
        MountInfo info = MountPagerItemAdapter.getMountInfo();
        if (info == null) {
            TipHelper.showShort(getResources().getString(R.string.choose_one_mount), Gravity.CENTER);
            return;
        }
        int count = mChooseCountView.getSelect();
        // A count of zero or less shows a hint instead of sending a purchase.
        if (count <= 0) {
            TipHelper.showShort(getResources().getString(R.string.choose_mount_count), Gravity.CENTER);
            return;
        }
        mMountGetter.buyMount(info.id, count);
    }

    private void popUpCountWindow(View v) {
        // Tapping the count control toggles the popup, and the arrow image reflects which way it
        // went.
        if (mPopupWindow.isShowing()) {
            changeWhenDismiss();
            mPopupWindow.dismiss();
        } else {
            //##try to set window width.
            int parentWidth = v.getMeasuredWidth();
            // Once the control has been measured (width above 0), the popup takes the control's
            // width. Otherwise the dimension width stays.
            if (parentWidth > 0 && parentWidth != mPopupWindow.getWidth()) {
                mPopupWindow.setWidth(parentWidth);
            }

            // Example: an offset of 10, a control top of 20 and a height of 40 give y = 70. With
            // BOTTOM gravity this is measured up from the bottom edge, and x is the control's left
            // edge.
            int y = (int) getResources().getDimension(R.dimen.popup_gift_count_offset_y);
            y += v.getTop() + v.getHeight();
            mPopupWindow.showAtLocation(mRoot, Gravity.LEFT | Gravity.BOTTOM, v.getLeft(),
                    y);
            mIndicatorIv.setImageResource(R.drawable.gift_arrow_down);
        }
    }

    @Override
    public void onMountRequest(ArrayList<MountInfo> myList, ArrayList<MountInfo> shopList) {
        // Replaces both lists, refreshes the dot count and moves the pager to the page of the
        // current tab. The indicator is then set to item 0 whatever the tab.
        mAdapter.setData(myList, shopList);
        mIndicator.notifyDataSetChanged();
        mPager.setCurrentItem(mAdapter.getIndexItem(mState));
        mIndicator.setCurrentItem(MY_MOUNT);
    }

    @Override
    public void onBuyResult(int myCoin, String msg, boolean hasMount, ArrayList<MountInfo> mountList) {
        TipHelper.showShort(msg, Gravity.CENTER);
        // A non-negative myCoin is shown as the new balance. A negative one together with hasMount
        // switches the button to recharge and sets isNoMoney.
        if (myCoin >= 0) {
            mMoneyNum.setText(String.valueOf(myCoin));
        }else if (hasMount){
            mSendBtn.setText(R.string.recharge_now);
            isNoMoney = true;
        }
    }

    @Override
    public void onChooseResult(int type, int id, String msg) {
        TipHelper.showShort(msg, Gravity.CENTER);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a button turning checked acts. The unchecked callback from the other button does
        // nothing.
        if (buttonView == mMyMountRb && isChecked){
            tabChange(MY_MOUNT, false);
        }else if (buttonView == mMountShopRb && isChecked){
            tabChange(MOUNT_SHOP, false);
        }
    }
}
