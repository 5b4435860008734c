/*
 * Shows a two-column grid of short videos filtered by a tag, which the user picks from a
 * horizontal tag bar or from a popup listing every tag. After the view is created, initTag wires
 * up the header bar and popup and fetches the tag list with request 4135; each tag gets two
 * CheckedTextViews, one in the bar and one in the popup, both carrying the same VideoTagInfo.
 * Picking a tag in either place sets mTagID and mTagCate, which generateReqUrl reads when it
 * builds each page request of 8 items. dealData then records whether a full page came back and
 * sets the empty-state text, which depends on whether the follow list is showing. Tag changes are
 * ignored while mIsLoadingMore is set.
 */
package rc.letshow.ui.video;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import org.json.JSONObject;

import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.http.URL_API;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.HomeActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.RecomFollowActivity;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.component.GridItemDecoration;
import rc.letshow.ui.fragments.HomeListFragment;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;
import rc.letshow.util.TimeUtil;
import rc.letshow.util.Util;

public class VideoIndexFragment extends HomeListFragment<VideoIndexInfo> implements View.OnClickListener {

    /**
     * Together with DEFAULT_CATE this is the preselected tag; getVideoTag checks the tag whose id
     * and cate both match these values.
     */
    public static final int DEFAULT_ID = 1;
    public static final int DEFAULT_CATE = 0;

    /**
     * Puts the title, list type and page index into the fragment arguments under the keys
     * "pageTitle", "listType" and "pageIndex".
     */
    public static VideoIndexFragment createIns(String title, HomeActivity.LIST_TYPE type, int pageIndex) {
        VideoIndexFragment fragment = new VideoIndexFragment();
        Bundle bundle = new Bundle();
        bundle.putString("pageTitle", title);
        bundle.putSerializable("listType", type);
        bundle.putInt("pageIndex", pageIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    private HorizontalScrollView hScrollView;
    protected View mHeaderView;
    private ViewGroup boxTag;
    /**
     * Popup holding a second copy of every tag; selections made in the bar are mirrored into it
     * through check().
     */
    private PopupVideoTag popAllTag;
    private int mTagID = DEFAULT_ID;
    private int mTagCate = DEFAULT_CATE;
    /**
     * Bar tag that is currently checked; it stays null until the default tag arrives or the user
     * picks one, and scrollCheck centres on it.
     */
    private CheckedTextView lastCheck;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initTag looks up views in the inflated layout, so it must run after super.onViewCreated.
        initTag();
    }

    protected void initTag() {
        mHeaderView = $(R.id.box_tag_bar);
        // The header stays hidden until getVideoTag has added at least one tag.
        mHeaderView.setVisibility(View.GONE);
        mHeaderView.findViewById(R.id.iv_tag_expand).setOnClickListener(this);
        boxTag = (ViewGroup) mHeaderView.findViewById(R.id.box_video_tag);
        hScrollView = (HorizontalScrollView) mHeaderView.findViewById(R.id.h_tag_sv);
        popAllTag = new PopupVideoTag(getActivity());
        popAllTag.setListener(new PopupVideoTag.OnTagClickListener() {
            @Override
            public void onTagClick(VideoTagInfo tag) {
                // Ignored while a page is loading, so the tag fields do not change in the middle
                // of a request.
                if (mIsLoadingMore) {
                    return;
                }
                // Finds the bar tag equal to the chosen popup tag (VideoTagInfo.equals compares id
                // and cate), checks it in place of the previous one and scrolls it into view.
                int count = boxTag.getChildCount();
                for (int i = 0; i < count; ++i) {
                    CheckedTextView ctv = (CheckedTextView) boxTag.getChildAt(i);
                    VideoTagInfo item = (VideoTagInfo) ctv.getTag();
                    if (item.equals(tag)) {
                        // lastCheck is still null here if the default tag did not arrive in the
                        // list.
                        if (lastCheck != null) lastCheck.setChecked(false);
                        lastCheck = ctv;
                        lastCheck.setChecked(true);
                        scrollCheck();
                        break;
                    }
                }
                // The fields are set even when no bar tag matched; generateReqUrl reads them for
                // the reload started below.
                mTagID = tag.id;
                mTagCate = tag.cate;
                dragTopLayout.setRefreshing();
                popAllTag.dismiss();
            }
        });
        getVideoTag();
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
        super.onSimpleRecyclerViewControllerInit(controller);
        // Removes the background and swaps the parent's item decoration for a 2-column grid
        // decoration with 4dp spacing.
        recyclerView.setBackgroundResource(0);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(new GridItemDecoration(2, Util.dip2px(getActivity(), 4), false));
    }

    protected void getVideoTag() {
        // The command parameter is added to an empty query, Base64-encoded through HttpUtil and
        // appended to URL_API.BASE; generateReqUrl builds its URLs the same way.
        String url = HttpUtil.addParam("", "cmd", "PGetSmallVideoClassify");
        url = HttpUtil.base64Encode(url);
        url = URL_API.BASE + url;


        // Request id 4135 is also used in onDestroyView to remove this task, so both places must
        // change together.
        HttpJsonTask task = new HttpJsonTask(4135, url);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int requestId, int httpStatus, JSONObject data) {
                try {
                    Response response = new Response(data);
                    LogUtil.d(TAG, "HttpResponse_" + "PGetSmallVideoClassify" + ": %s", response.result);
                    // Tags are read from "data.list"; if none come back, the bar and the header
                    // are left as they were.
                    List<VideoTagInfo> tags = response.getListFrom(VideoTagInfo.class, "data.list");
                    if (AppUtils.isNotEmpty(tags)) {
                        boxTag.removeAllViews();
                        for (int i = 0, size = tags.size(); i < size; ++i) {
                            VideoTagInfo item = tags.get(i);
                            // Two separate views are needed because an Android view can have only
                            // one parent: one goes to the bar and one to the popup.
                            CheckedTextView tag = createTag(item.title);
                            CheckedTextView popTag = createTag(item.title);
                            // Example: an item with id 1 and cate 0 matches DEFAULT_ID and
                            // DEFAULT_CATE, so it starts checked in both places and becomes
                            // lastCheck.
                            if (item.id == DEFAULT_ID && item.cate == DEFAULT_CATE) {
                                tag.setChecked(true);
                                popTag.setChecked(true);
                                lastCheck = tag;
                            }
                            tag.setTag(item);
                            popTag.setTag(item);
                            tag.setOnClickListener(new View.OnClickListener() {
                                @Override public void onClick(View v) {
                                    // Clicking the tag that is already checked, or clicking during
                                    // a load, does nothing, which avoids a second reload.
                                    if (mIsLoadingMore || lastCheck == v) return;
                                    VideoTagInfo info = (VideoTagInfo) v.getTag();
                                    if (lastCheck != null) lastCheck.setChecked(false);
                                    lastCheck = (CheckedTextView) v;
                                    lastCheck.setChecked(true);
                                    scrollCheck();
                                    // Mirrors the selection into the popup, then stores the tag
                                    // and reloads, as the popup listener does.
                                    popAllTag.check(info);
                                    mTagID = info.id;
                                    mTagCate = info.cate;
                                    dragTopLayout.setRefreshing();
                                }
                            });
                            boxTag.addView(tag);
                            popAllTag.addTag(popTag);
                        }
                        // Shown only once at least one tag has been added.
                        mHeaderView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, e);
                }
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    private CheckedTextView createTag(String tagName) {
        Context context = getActivity();
        // 18dp horizontal padding, a fixed height of 29dp and a width that wraps the text; the
        // text colour comes from a colour state list, so checked and unchecked tags can differ.
        int ph = Util.dip2px(context, 18);
        ViewGroup.LayoutParams lps = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Util.dip2px(context, 29));
        CheckedTextView tag = new CheckedTextView(context);
        tag.setLayoutParams(lps);
        tag.setBackgroundResource(R.drawable.bg_video_tag);
        tag.setTextColor(getResources().getColorStateList(R.color.video_tag_color));
        tag.setText(tagName);
        tag.setGravity(Gravity.CENTER);
        tag.setPadding(ph, 0, ph, 0);
        return tag;
    }

    /**
     * 使选中tag居中
     */
    private void scrollCheck() {
        // Returns early if no tag is checked yet or the scroll view is not set up.
        if (lastCheck == null || hScrollView == null) return;
        // Example: a tag with left 300 and width 100 has its centre at 350; in a scroll view 400
        // wide, centerX is 200, so it scrolls to 150 and the tag's centre lands mid-view. Tags
        // whose centre lies left of the middle scroll to 0.
        int tagCenter = lastCheck.getLeft() + lastCheck.getWidth() / 2;
        int centerX = hScrollView.getWidth() / 2;
        if (tagCenter <= centerX) {
            hScrollView.smoothScrollTo(0, 0);
        } else {
            hScrollView.smoothScrollTo(tagCenter - centerX, 0);
        }
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_tag_expand:
                if (mIsLoadingMore) {
                    return;
                }
                // Anchored to the header and shifted up by the header's measured height, so the
                // popup opens over the tag bar.
                popAllTag.showAsDropDown(mHeaderView, 0, -mHeaderView.getMeasuredHeight());
                break;
        }
    }

    /**
     * classify_id and cate come from the selected tag and start from the caller, with a fixed
     * length of 8; the token tail is added only for the follow list.
     */
    @Override protected String generateReqUrl(int start) {
        String url = HttpUtil.addParam("", "cmd", "PSmallVideoLoadPageData");
        url = HttpUtil.addParam(url, "classify_id", String.valueOf(mTagID));
        url = HttpUtil.addParam(url, "cate", String.valueOf(mTagCate));
        url = HttpUtil.addParam(url, "start", String.valueOf(start));
        // This page size of 8 must match the check in dealData that decides hasMore.
        url = HttpUtil.addParam(url, "len", String.valueOf(8));
        if (isFollowList()) {
            url = ClientApi.addUrlTokenTail(url);
        }
        url = HttpUtil.base64Encode(url);
        url = URL_API.BASE + url;
        return url;
    }

    @Override public boolean isFollowList() {
        // The follow list is the tag with id 2 in cate 0.
        return mTagCate == 0 && mTagID == 2;
    }

    /**
     * Set by dealData from the size of the last page and returned by hasMore().
     */
    private boolean hasMore = false;

    @Override
    protected List<VideoIndexInfo> dealData(int reqStart, Response response) throws Exception {
        List<VideoIndexInfo> list = response.getListFrom(VideoIndexInfo.class, "data.list");
        // A full page means there may be more to load. Example: 5 items gives false and paging
        // stops; 8 gives true.
        hasMore = list.size() >= 8;
        // For an empty result, the follow list points the user to RecomFollowActivity; other lists
        // show the error text and retry when clicked.
        if (list.size() == 0) {
            if (isFollowList()) {
                mSimpleRecyclerViewController.setEmptyText(R.string.empty_follow_tips);
                mSimpleRecyclerViewController.setEmptyImg(R.drawable.tip_no_friend);
                mSimpleRecyclerViewController.setEmptyClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        AppUtils.startActivity(getActivity(), RecomFollowActivity.class);
                    }
                });
            } else {
                mSimpleRecyclerViewController.setEmptyText(R.string.load_singerlist_error);
                mSimpleRecyclerViewController.setEmptyImg(R.drawable.nolist);
                mSimpleRecyclerViewController.setEmptyClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The retry is ignored while loading; otherwise it also refreshes the home
                        // banner when the host is HomeActivity.
                        if (mIsLoadingMore) {
                            return;
                        }
                        if (getActivity() instanceof HomeActivity) {
                            ((HomeActivity) getActivity()).refreshBanner();
                        }
                        refresh();
                    }
                });
            }
        }
        return list;
    }

    @Override
    protected int getItemResId() {
        return R.layout.item_video_idex;
    }

    @Override
    protected void onBindHolder(BaseRecyclerAdapter<VideoIndexInfo>.Holder holder, VideoIndexInfo data, int position) {
        ImageView iv_face = (ImageView) holder.getView(R.id.iv_face);
        TextView tv_name = (TextView) holder.getView(R.id.tv_name);
        TextView tv_duration = (TextView) holder.getView(R.id.tv_duration);
        TextView tv_play_nums = (TextView) holder.getView(R.id.tv_play_nums);
        TextView tv_dm_nums = (TextView) holder.getView(R.id.tv_dm_nums);
        // event == 1 marks an event entry, which shows the event image and title and hides the
        // counts and duration; the else branch makes them visible again because holders are
        // reused.
        if (data.event == 1) {
            ImageLoader.getInstance().displayImage(data.event_img, iv_face, options2);
            tv_name.setText(data.event_title);
            tv_dm_nums.setVisibility(View.GONE);
            tv_play_nums.setVisibility(View.GONE);
            tv_duration.setVisibility(View.GONE);
        } else {
            ImageLoader.getInstance().displayImage(data.face, iv_face, options2);
            tv_name.setText(data.name);
            tv_dm_nums.setVisibility(View.VISIBLE);
            // dmNums comes from "comment_count" and playNums from "play_count"; the duration is
            // formatted by TimeUtil.formatTimeMMSS.
            tv_dm_nums.setText(String.valueOf(data.dmNums));
            tv_play_nums.setVisibility(View.VISIBLE);
            tv_play_nums.setText(String.valueOf(data.playNums));
            tv_duration.setVisibility(View.VISIBLE);
            tv_duration.setText(TimeUtil.formatTimeMMSS(data.duration));
        }
    }

    @Override
    public boolean isEnableMultiRow() {
        return true;
    }

    /**
     * Left empty because isEnableMultiRow always returns true; requests to change it have no
     * effect.
     */
    @Override
    public void enableMultiRow(boolean enable) {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_video_index;
    }

    @Override
    protected void onItemClick(View view, int position) {
        VideoIndexInfo data = mSimpleDataAdapter.getItem(position);
        // A normal entry opens VideoActivity with its path, id and uid; an event entry opens
        // EventVideoFragment in FragmentHolderActivity with its eventId and title.
        if (data.event != 1) {
            VideoActivity.start(getActivity(), data.path, data.id, data.uid);
        } else {
            Bundle args = new Bundle();
            args.putInt("eventId", data.event_id);
            FragmentHolderActivity.showFragment(getActivity(), data.event_title, EventVideoFragment.class, args);
        }
    }

    @Override
    protected boolean shouldIntercept() {
        return false;
    }

    @Override
    protected boolean hasMore() {
        return hasMore;
    }

    @Override public void refresh() {
        // Loads the tags again if none were added earlier, for example after a failed or empty
        // response, then refreshes the list.
        if (boxTag.getChildCount() == 0) {
            getVideoTag();
        }
        super.refresh();
    }

    @Override public void onDestroyView() {
        // Removes the tag request by its id 4135 from TaskManager before the view is destroyed.
        TaskManager.getInstance().delTask(4135);
        super.onDestroyView();
    }
}
