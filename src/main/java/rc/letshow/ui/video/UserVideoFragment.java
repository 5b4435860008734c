/*
 * Shows a paged list of the videos one user has published. The uid comes from the arguments, or
 * from the signed-in user after update(). loadData asks TaskTools for pages of PAGE_SIZE from an
 * offset. Page 0 replaces the list, later pages are appended, and a short page turns auto
 * load-more off. Each row has a more button that opens a popup menu: the list's owner gets
 * stick-top and delete, everyone else gets report. tempInfo carries the chosen row from the menu
 * to the action, and topInfo tracks the pinned row. A scroll listener tells an optional
 * DragTopLayout whether it should intercept touches.
 */
package rc.letshow.ui.video;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Collections;
import java.util.List;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.component.DragTopLayout;
import rc.letshow.ui.fragments.SimpleListFragment;
import rc.letshow.util.AttachUtil;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.Response;
import rc.letshow.util.TaskTools;
import rc.letshow.util.TimeUtil;
import rc.letshow.util.TipHelper;
import rc.letshow.util.Util;

/**
 * 用户个人视频列表.
 */

public class UserVideoFragment extends SimpleListFragment<VideoIndexInfo> implements View.OnClickListener {

    public static final String TAG = "UserVideoFragment";

    /**
     * A response with fewer items than this marks the end of the list and stops auto load-more.
     */
    public static final int PAGE_SIZE = 20;
    //获取用户发布视频列表
    public static final String CMD_LoadPersonVideo = "PSmallVideoPersonList";
    //删除用户的视频
    public static final String CMD_DelSmallVideo = "PDelSmallVideo";

    //置顶视频
    public static final String CMD_UpdateTop = "PUpdateTopSmallVideo";

    /**
     * The user whose videos are listed; it is also compared with the signed-in uid to pick the
     * menu buttons.
     */
    private int mUid;
    /**
     * Created in controller init and set to null in onDestroyView; loadData, delete and stickTop
     * need it to be non-null.
     */
    private TaskTools mTaskTools;
    /**
     * The same placeholder is shown while loading, on failure and for an empty URI. RGB_565 uses
     * half the memory per pixel of ARGB_8888.
     */
    protected DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.default_singer)
            .showImageOnFail(R.drawable.default_singer)        //加载失败时显示的图片
            .showImageOnLoading(R.drawable.default_singer)    //设置图片在下载期间显示的图片
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Built on the first showMenu and reused afterwards; its buttons are chosen at that moment.
     */
    private PopupWindow menu;
    /**
     * The row whose menu was opened last; it is set to null after each action finishes or fails.
     */
    private VideoIndexInfo tempInfo;
    /**
     * The pinned row, recorded while rows are bound and updated after a successful stick-top.
     */
    private VideoIndexInfo topInfo;
    private View loading;
    private RecyclerView recyclerView;

    public static UserVideoFragment createIns(int uid) {
        UserVideoFragment fragment = new UserVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUid = getArguments().getInt("uid");
    }

    @Override
    public void onShowed() {
        // When the header is expanded, the list scrolls to the top and the layout intercepts;
        // otherwise interception follows AttachUtil.isRecyclerViewAttach for the list's current
        // position.
        if (dragTopLayout != null && recyclerView != null) {
            if (dragTopLayout.getState() == DragTopLayout.PanelState.EXPANDED) {
                recyclerView.scrollToPosition(0);
                dragTopLayout.setShouldIntercept(true);
            } else {
                dragTopLayout.setShouldIntercept(AttachUtil.isRecyclerViewAttach(recyclerView));
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loading = view.findViewById(R.id.loading);
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController simpleRecyclerViewController) {
        super.onSimpleRecyclerViewControllerInit(simpleRecyclerViewController);
        simpleRecyclerViewController.getRecyclerView().setPadding(0, Util.dip2px(getActivity(), 4), 0, 0);
        simpleRecyclerViewController.setLinearDivider(R.drawable.divider_a,false,false);
        recyclerView = simpleRecyclerViewController.getRecyclerView();

        // Checked again on every scroll, so the drag layout's interception keeps up with the list
        // position.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dragTopLayout != null) {
                    dragTopLayout.setShouldIntercept(AttachUtil.isRecyclerViewAttach(recyclerView));
                }
            }
        });

        mSimpleDataAdapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                VideoIndexInfo videoIndexInfo = mSimpleDataAdapter.getItem(position);
                VideoActivity.start(getActivity(), videoIndexInfo.path, videoIndexInfo.id, videoIndexInfo.uid);
            }

            @Override
            public boolean onLongClick(View v, int position) {
                return false;
            }
        });

        simpleRecyclerViewController.showLoading();
        // The error view retries from offset 0.
        simpleRecyclerViewController.setErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(0);
            }
        });

        // Must be created before the loadData call below, which uses it.
        mTaskTools = TaskTools.create();
        loadData(0);
    }

    /**
     * Switches the list to the signed-in user, clears the rows and loads the first page again; a
     * uid outside the int range is cut down by the cast.
     */
    public void update(){
        long uid = UserInfoManager.getInstance().getMyInfo().getUid();
        mUid = (int) uid;
        mSimpleDataAdapter.clear();
        loadData(0);
    }

    /**
     * start is the item offset: 0 for the first page, or the current row count when loading more.
     */
    private void loadData(final int start) {
        int taskId = mTaskTools.addParams("cmd", CMD_LoadPersonVideo)
                .addParams("singerUid", mUid)
                .addParams("start", start)
                .addParams("len", PAGE_SIZE)
                .taskId(4136)
                .get(new TaskTools.OnResponseHandler() {
                    @Override
                    public void onSuccess(int origin, Response response) {
                        try {
                            // Reads the array at data.list; a parse failure is caught below and
                            // reported through onError.
                            List<VideoIndexInfo> list = response.getListFrom(VideoIndexInfo.class, "data.list");
                            // Example: start 0 with 20 items clears the list, adds all 20 and
                            // keeps load-more on. The next request uses start 20; if it returns 5
                            // items, they are appended and load-more is turned off.
                            if (list.size() > 0) {
                                if (start == 0) {
                                    mSimpleDataAdapter.clear();
                                    setAutoLoadMoreEnable(true);
                                }
                                mSimpleDataAdapter.addAllAndNotify(list);
                                mSimpleRecyclerViewController.showList();
                            } else if (start == 0) {
                                mSimpleRecyclerViewController.showEmpty();
                            }
                            if (list.size() >= PAGE_SIZE) {
                                mIsAutoLoadMoreEnable = true;
                            } else {
                                setAutoLoadMoreEnable(false);
                            }

                        } catch (Exception e) {
                            LogUtil.e(TAG, e);
                            onError(start, response.code);
                        }
                        // Cleared after success or a parse failure so that another load can start.
                        mIsLoadingMore = false;
                    }

                    @Override
                    public void onFaild(int origin, Response response) {
                        onError(start, response.code);
                        mIsLoadingMore = false;
                    }
                });
        // Treats the load as running only when TaskTools returned a positive task id.
        mIsLoadingMore = taskId > 0;
    }

    /**
     * On the first page the full error view shows the code, e.g. code 500 gives the error text
     * followed by "(500)". Later pages show a toast and keep the rows already loaded.
     */
    private void onError(int start, int code) {
        if (start == 0) {
            mSimpleRecyclerViewController.setErrorText(ResourceUtils.getString(R.string.load_data_error) + "(" + code + ")");
            mSimpleRecyclerViewController.showError();
        } else {
            TipHelper.showShort(ResourceUtils.getString(R.string.load_more_singerlist_error, code));
        }
    }

    /**
     * May stay null; every use checks for that first.
     */
    private DragTopLayout dragTopLayout;

    public void setDragTopLayout(DragTopLayout dragTopLayout) {
        this.dragTopLayout = dragTopLayout;
    }

    @Override
    protected int getItemResId() {
        return R.layout.item_user_video;
    }

    @Override
    protected void onBindHolder(BaseRecyclerAdapter<VideoIndexInfo>.Holder holder, VideoIndexInfo item, int position) {
        ImageView ivFace = holder.getView(R.id.iv_face);
        TextView tvName = holder.getView(R.id.tv_name);
        TextView tvDuration = holder.getView(R.id.tv_duration);
        TextView tvTime = holder.getView(R.id.tv_time);
        TextView tvPlayNums = holder.getView(R.id.tv_play_nums);
        TextView tvDmNums = holder.getView(R.id.tv_dm_nums);
        ImageView ivMore = holder.getView(R.id.iv_more);
        ImageView ivTagTop = holder.getView(R.id.iv_tag_top);

        ImageLoader.getInstance().displayImage(item.face, ivFace, options);
        tvName.setText(item.name);
        tvDmNums.setText(String.valueOf(item.dmNums));
        tvPlayNums.setText(String.valueOf(item.playNums));
        tvDuration.setText(TimeUtil.formatTimeMMSS(item.duration));
        tvTime.setText(TimeUtil.getTimePass(item.publicTime));
        // Any row bound with is_top 1 becomes topInfo.
        if (item.is_top == 1) {
            ivTagTop.setVisibility(View.VISIBLE);
            topInfo = item;
        } else {
            ivTagTop.setVisibility(View.GONE);
        }

        // The bound item is kept in the view tag, so the click handler reads the row it was bound
        // to.
        ivMore.setTag(item);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tempInfo = (VideoIndexInfo) v.getTag();
                showMenu(v);
            }
        });
    }

    private void showMenu(View v) {
        if (menu == null) {
            menu = new PopupWindow(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_video_item_menu, null);
            // The list owner gets pin and delete, and other users get report.
            if (mUid == UserInfoManager.getInstance().getMyUid()) {
                Button btnStickTop = (Button) view.findViewById(R.id.btn_stick_top);
                btnStickTop.setVisibility(View.VISIBLE);
                btnStickTop.setOnClickListener(this);
                Button btnDelete = (Button) view.findViewById(R.id.btn_delete);
                btnDelete.setVisibility(View.VISIBLE);
                btnDelete.setOnClickListener(this);
            } else {
                Button btnReport = (Button) view.findViewById(R.id.btn_report);
                btnReport.setVisibility(View.VISIBLE);
                btnReport.setOnClickListener(this);
            }

            menu.setContentView(view);
            menu.setBackgroundDrawable(new ColorDrawable());
            menu.setFocusable(true);
            menu.setOutsideTouchable(true);
            menu.update();
        }
        // Anchors the menu just below the more button that was tapped.
        menu.showAsDropDown(v);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_delete:
                delete();
                menu.dismiss();
                break;
            case R.id.btn_report:
                if (tempInfo != null) {
                    // Sent with a null handler, and the success toast appears at once whatever the
                    // server replies.
                    mTaskTools.cmd("PSmallVideoReport")
                            .id(tempInfo.id)
                            .addTokenInfo()
                            .taskId(4139)
                            .get(null);
                    TipHelper.showShort(R.string.report_result_success);
                    tempInfo = null;
                }
                menu.dismiss();
                break;
            case R.id.btn_stick_top:
                stickTop();
                menu.dismiss();
                break;
        }
    }

    /**
     * Deletes the row in tempInfo; it does nothing when no row is selected.
     */
    private void delete() {
        if (tempInfo == null) {
            return;
        }

        loading.setVisibility(View.VISIBLE);
        mTaskTools.addParams("cmd", CMD_DelSmallVideo)
                .addParams("id", tempInfo.id)
                .addTokenInfo()
                .taskId(4138)
                .get(new TaskTools.OnResponseHandler() {
                    @Override
                    public void onSuccess(int origin, Response response) {
                        loading.setVisibility(View.GONE);
                        // Removes the item with List.remove(Object), which matches by equals, then
                        // redraws the whole list.
                        mSimpleDataAdapter.getDatas().remove(tempInfo);
                        mSimpleDataAdapter.notifyDataSetChanged();
                        tempInfo = null;
                    }

                    @Override
                    public void onFaild(int origin, Response response) {
                        loading.setVisibility(View.GONE);
                        tempInfo = null;
                        response.showMessage();
                    }
                });
    }

    private void stickTop() {
        // Does nothing when no row is selected or the row is already pinned.
        if (tempInfo == null || tempInfo == topInfo) {
            return;
        }

        loading.setVisibility(View.VISIBLE);
        mTaskTools.addParams("cmd", CMD_UpdateTop)
                .addParams("id", tempInfo.id)
                .addTokenInfo()
                .taskId(4137)
                .get(new TaskTools.OnResponseHandler() {
                    @Override
                    public void onSuccess(int origin, Response response) {
                        loading.setVisibility(View.GONE);
                        // The previous pinned row is unpinned before the new one is pinned, so at
                        // most one row is marked. The data is then sorted by VideoIndexInfo's
                        // natural order.
                        if (topInfo != null) {
                            topInfo.is_top = 0;
                        }
                        tempInfo.is_top = 1;
                        topInfo = tempInfo;
                        tempInfo = null;
                        Collections.sort(mSimpleDataAdapter.getDatas());
                        mSimpleDataAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFaild(int origin, Response response) {
                        loading.setVisibility(View.GONE);
                        tempInfo = null;
                        response.showMessage();
                    }
                });
    }

    @Override
    protected void onLoadMore(View footer) {
        // Example: with 20 rows loaded, the next page is requested from offset 20.
        loadData(mSimpleDataAdapter.getDataCount());
    }

    @Override
    protected View initLoadMoreView() {
        // Inflated with the RecyclerView as parent so its layout params resolve, without attaching
        // it.
        View footer = LayoutInflater.from(getContext()).inflate(R.layout.rc_load_more_footer, recyclerView, false);
        footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return footer;
    }

    @Override
    public void onDestroyView() {
        if (mTaskTools != null) {
            // Clears TaskTools before the view is destroyed; the next controller init creates a
            // new one.
            mTaskTools.clear();
            mTaskTools = null;
        }
        super.onDestroyView();
    }

}
