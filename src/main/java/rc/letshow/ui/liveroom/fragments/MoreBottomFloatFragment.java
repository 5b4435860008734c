/*
 * Builds the "more" panel of the live room: a ViewPager of grids showing eight action icons per
 * page, with a dot indicator below. The item list is filled in onCreateView, adding the report
 * item only when the viewer is not the singer, then split into per-page adapters. Each icon
 * carries its MoreItem as its tag; onClick logs the action, dispatches on the item's icon resource
 * to an activity, dialog, payment screen or a type 2088 ShowEvent naming a fragment class,
 * otherwise opens the item's URL or shows its label as a toast, and then hides the panel.
 */
package rc.letshow.ui.liveroom.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.PluginInfo;
import rc.letshow.controller.RcPayController;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.LiveSettingActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.SingerTaskActivity;
import rc.letshow.ui.adapter.ViewPagerAdapter;
import rc.letshow.ui.component.IconPagerIndicator;
import rc.letshow.ui.fragments.AudienceListFragment;
import rc.letshow.ui.fragments.EggsFragment;
import rc.letshow.ui.fragments.GuardListFragment;
import rc.letshow.ui.fragments.LiveBottomFloatFragment;
import rc.letshow.util.AppUtils;
import rc.letshow.util.ReportUi;
import rc.letshow.util.Util;

public class MoreBottomFloatFragment extends LiveBottomFloatFragment implements View.OnClickListener {

    private View mContainerView;
    private ViewPager mViewPager;
    private IconPagerIndicator mIndicator;
    /**
     * Rebuilt in each onCreateView and cleared in onDestroyView.
     */
    private List<MoreItem> mMoreItemList;

    /**
     * Used only for items without an icon resource, whose icon is loaded from iconUrl and cached
     * in memory and on disk.
     */
    private DisplayImageOptions _imageOptions =  new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_more_bottom_float, container, false);

        mContainerView = root.findViewById(R.id.monitorView);
        mViewPager = (ViewPager) root.findViewById(R.id.more_view_pager);
        mIndicator = (IconPagerIndicator)root.findViewById(R.id.indicator);
        mMoreItemList = new ArrayList<>();
        addDefaultItems();
        initPageView();
        return root;
    }

    /**
     * Insertion order is display order; ten items are always added, so with the report item there
     * are 11, giving two pages.
     */
    private void addDefaultItems(){
        mMoreItemList.add(new MoreItem(R.drawable.more_task, R.string.more_singer_daily_task));
        mMoreItemList.add(new MoreItem(R.drawable.more_guard, R.string.more_guard));
        // Items with a URL and MODE_NEW_ACTIVITY have no own click case and reach the default
        // branch; this constructor also fills taskName, used for the action log and as the web
        // page title.
        mMoreItemList.add(new MoreItem(R.drawable.more_rank, R.string.more_fans_week_rank,
                "https://live.example/appNew/fansRank/index.php?", PluginInfo.MODE_NEW_ACTIVITY));
        mMoreItemList.add(new MoreItem(R.drawable.more_mount, R.string.more_live_mount));
        mMoreItemList.add(new MoreItem(R.drawable.more_gifts_rank, R.string.more_gifts_rank,
                "https://live.example/appNew/giftsRank/index.php?",PluginInfo.MODE_NEW_ACTIVITY));
        mMoreItemList.add(new MoreItem(R.drawable.more_cover_singer, R.string.more_cover_singer,
                "https://live.example/appNew/coverRank/index.php?",PluginInfo.MODE_NEW_ACTIVITY));
        mMoreItemList.add(new MoreItem(R.drawable.more_pay, R.string.store_money));
        mMoreItemList.add(new MoreItem(R.drawable.more_bonus_pool, R.string.more_bonus_pool,
                "https://live.example/appNew/bonusPool/index.php?", PluginInfo.MODE_NEW_ACTIVITY));
        mMoreItemList.add(new MoreItem(R.drawable.more_audience, R.string.more_audience));
        mMoreItemList.add( new MoreItem(R.drawable.more_setting, R.string.more_live_settings));
        // Reporting is offered only when the viewer's uid differs from the singer's uid.
        if(UserInfoManager.getInstance().getMyInfo().getUid() != AppData.getInstance().getShowData().getSingerUid()){
            mMoreItemList.add(new MoreItem(R.drawable.more_report, R.string.report));
        }
    }

    private void initPageView() {
        List<GridView> pageViews = new ArrayList<>();

        // eight items per page
        int pageCount = mMoreItemList.size() / 8;
        // Ceiling division: 11 items give 11 / 8 = 1 plus one for the remainder 3, so 2 pages.
        if (mMoreItemList.size() % 8 > 0) {
            pageCount++;
        }

        for (int i = 0; i < pageCount; i++) {
            GridView moreGridView = (GridView) View.inflate(getActivity(), R.layout.live_more_page_gridview, null);

            int start = i * 8;
            // The last page ends at the list size, so for 11 items page 1 covers indices 8 to 11
            // and holds 3 items.
            int end = (i == (pageCount - 1)) ? mMoreItemList.size() : (start + 8);

            List<MoreItem> pageData = mMoreItemList.subList(start, end);

            MoreAdapter moreAdapter = new MoreAdapter(getActivity());
            // addAll copies the page's items into the adapter's own list, so clearing
            // mMoreItemList later does not empty the grids.
            moreAdapter.addAll(pageData);
            moreGridView.setAdapter(moreAdapter);
            pageViews.add(moreGridView);
        }

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(pageViews);
        mViewPager.setAdapter(viewPagerAdapter);

        mIndicator.setNormalIcon(R.drawable.dot_bottom_float);
        mIndicator.setChosenIcon(R.drawable.dot_bottom_float_selected);
        mIndicator.setSpace(Util.dip2px(getContext(), 7));
        mIndicator.setViewPager(mViewPager, 0);

        // With a single page the dots are hidden but keep their space, since INVISIBLE still takes
        // part in layout.
        if (pageCount == 1) {
            mIndicator.setVisibility(View.INVISIBLE);
        }
    }

    private MoreItem getEggItem() {
        MoreItem item = new MoreItem(R.drawable.more_eggs, R.string.more_eggs);
        item.url = "https://live.example/appNew/egg2/index.php?";
        item.mode = PluginInfo.MODE_CUR_ACTIVITY_BOTTOM;
        item.heightInPercent = 0.62f;
        return item;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here keeps the next onCreateView from appending a second copy of every item.
        mMoreItemList.clear();
    }

    @Override
    public void onClick(View v) {
        // The tag is set in MoreAdapter.getView to the item behind the tapped icon.
        MoreItem item = (MoreItem) v.getTag();
        sendUserAction(item);
        switch (item.iconRes) {
            case R.drawable.more_task:
                Intent intent = new Intent(getActivity().getBaseContext(), SingerTaskActivity.class);
                intent.putExtra("singer_id", AppData.getInstance().getShowData().getSingerUid());
                startActivity(intent);
                break;
            case R.drawable.more_setting:
                startActivity(new Intent(getActivity().getBaseContext(), LiveSettingActivity.class));
                break;
            case R.drawable.more_audience:
                FragmentHolderActivity.showFragment(getActivity(), R.string.more_audience, AudienceListFragment.class, null);
                break;
            case R.drawable.more_eggs:
                EggsFragment.show(UserInfoManager.getInstance().getMyUid());
                break;
            case R.drawable.more_guard:
                FragmentHolderActivity.showFragment(getActivity(), R.string.more_guard, GuardListFragment.class, null);
                break;
            case R.drawable.more_mount:
                // The mount panel is opened by posting an event that carries the fragment class
                // rather than by showing it directly.
                ShowEvent eventShow = new ShowEvent(2088, MountBottomFloatFragment.class);
                EventBus.getDefault().post(eventShow);
                break;
            case R.drawable.more_pay:
                RcPayController.getInstance().openPayActivity(getActivity());
                break;
            case R.drawable.more_report:
                ReportUi.showReportOptionsDialog(AppData.getInstance().getShowData().getSingerUid());
                break;
            default:
                // URL items open in a new web activity for MODE_NEW_ACTIVITY, otherwise the URL
                // and height ratio are posted in a bundle with a type 2088 event; items without a
                // URL only toast their label.
                if (item.url != null) {
                    if (item.mode == PluginInfo.MODE_NEW_ACTIVITY) {
                        AppUtils.openWeb(item.url, item.taskName, true, true);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("URL", item.url);
                        args.putFloat("HEIGHT_RATIO", item.heightInPercent);
                        ShowEvent event = new ShowEvent(2088, WebViewBottomFloatFragment.class, args);
                        EventBus.getDefault().post(event);
                    }
                } else {
                    Toast.makeText(getActivity(), item.taskRes, Toast.LENGTH_SHORT).show();
                }
                break;
        }
        // Every branch, including the toast, ends by hiding the panel without animation.
        hideFragment(false);
    }

    /**
     * A null item produces no log; otherwise the action name is a fixed prefix plus taskName, or
     * the label resource when taskName is empty.
     */
    private void sendUserAction(MoreItem item) {
        if (item == null) {
            return;
        }

        String action;
        if (!TextUtils.isEmpty(item.taskName)) {
            action = "\u66f4\u591a_" + item.taskName;
        } else {
            action = "\u66f4\u591a_" + getString(item.taskRes);
        }

        UserActionTracker.sendAction("\u76f4\u64ad\u95f4\u884c\u4e3a", action);
    }

    @Override
    public View[] getMonitorViews() {
        if (mContainerView != null) {
            return new View[]{mContainerView};
        } else {
            return null;
        }
    }

    /**
     * Items built from resources have iconRes above zero; the URL-only constructor leaves it 0,
     * which makes the adapter load iconUrl instead.
     */
    private class MoreItem {
        public int iconRes;
        public int taskRes;
        public int mode;
        public String url;
        public String taskName;
        public String iconUrl;
        /**
         * Share of the screen height for a bottom web panel; stays 0 unless set explicitly.
         */
        public float heightInPercent;

        public MoreItem(int iconRes, int taskRes) {
            this.iconRes = iconRes;
            this.taskRes = taskRes;
        }

        public MoreItem(int iconRes, int taskRes, String url, int mode) {
            this.iconRes = iconRes;
            this.taskRes = taskRes;
            this.url = url;
            this.mode = mode;
            this.taskName = getString(taskRes);
        }

        public MoreItem(String url, String taskName, String iconUrl, int mode) {
            this.url = url;
            this.taskName = taskName;
            this.iconUrl = iconUrl;
            this.mode = mode;
        }
    }


    class MoreAdapter extends ArrayAdapter<MoreItem> {

        public MoreAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused; a new one is inflated without a parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_live_singer_more, null);
            }

            MoreItem item = getItem(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView task = (TextView) convertView.findViewById(R.id.task);
            // A resource icon is shown directly; otherwise the drawable is cleared first so a
            // recycled cell does not show an old icon while the remote image loads.
            if(item.iconRes > 0) {
                icon.setImageDrawable(getResources().getDrawable(item.iconRes));
                task.setText(getText(item.taskRes));
            }else {
                task.setText(item.taskName);
                icon.setImageDrawable(null);
                ImageLoader.getInstance().displayImage(item.iconUrl, icon, _imageOptions);
            }

            // Only the icon takes clicks, and its tag gives onClick the item for this position.
            icon.setOnClickListener(MoreBottomFloatFragment.this);
            icon.setTag(getItem(position));
            return convertView;
        }
    }


}
