/*
 * Shows the current channel's audience as a paged list, fetching up to 50 users per request with
 * the PGetViewerList command. onViewCreated shows the loading state and requests offset 0. Each
 * load-more request passes the number of users already held as the next offset. Replies are
 * appended to the shared adapter. A page of exactly PAGE_SIZE users calls notifyLoadFinish(true),
 * and a shorter page calls it with false. Tapping an avatar opens that user's profile.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.http.URL_API;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;

public class AudienceListFragment extends SimpleListFragment<ChannelUser> {
    /**
     * Sent as the size parameter and compared with the reply length. For example, 50 users in a
     * reply leads to notifyLoadFinish(true), while 37 leads to false.
     */
    private static final int PAGE_SIZE = 50;

    @Override
    protected int getItemResId() {
        return R.layout.item_simple_audience;
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
        super.onSimpleRecyclerViewControllerInit(controller);
        controller.setEmptyText(R.string.tip_no_audience);
        controller.setEmptyImg(R.drawable.tip_no_msg);
        controller.setBackgroundColor(getContext().getResources().getColor(R.color.x_bg_white));
    }

    @Override
    protected void onBindHolder(BaseRecyclerAdapter<ChannelUser>.Holder holder, final ChannelUser info, int pos) {
        AvatarView avatarView = (AvatarView) holder.getView(R.id.audience_avatar);
        TextView tvName = (TextView) holder.getView(R.id.audience_name);
        ImageView treasureView = (ImageView) holder.getView(R.id.audience_rich_level);

        final int rich = info.richLevel;
        // Looks up the drawable named treasure_icon plus the rich level, with treasure_icon50
        // passed as the default. For example, level 12 asks for treasure_icon12.
        treasureView.setImageResource(Utils.getStaticIntValue(R.drawable.class, "treasure_icon" + rich, R.drawable.treasure_icon50));

        avatarView.loadAvatar(info.face);
        tvName.setText(info.getName());
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.startUserInfoActivity(info.uid, info.getName(), true);
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The loading state stays until a successful reply with data calls showList.
        mSimpleRecyclerViewController.showLoading();

        setAutoLoadMoreEnable(true);
        loadData(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the held users when the view goes away, because onViewCreated reloads from offset
        // 0 and would otherwise append to the old list.
        mSimpleDataAdapter.clear();
    }

    @Override
    protected View initLoadMoreView() {
        // The footer is inflated without a parent, so RecyclerView layout params are set by hand
        // to make it span the list width.
        View loadMoreView = View.inflate(getContext(), R.layout.load_more_footer, null);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        loadMoreView.setLayoutParams(layoutParams);
        return loadMoreView;
    }

    @Override
    protected void onLoadMore(View loadMoreView) {
        super.onLoadMore(loadMoreView);
        loadingView();
        // The offset is the count already loaded, so after two full pages the next request starts
        // at 100.
        loadData(mSimpleDataAdapter.getDataCount());
    }

    /**
     * Shows the spinner and hides the no-data text inside the footer held in mLoadMoreView.
     */
    private void loadingView() {
        mLoadMoreView.findViewById(R.id.load_more_progressBar).setVisibility(View.VISIBLE);
        mLoadMoreView.findViewById(R.id.tv_no_data).setVisibility(View.GONE);
    }

    private void loadData(int start) {
        ChannelDataInfo channelData = AppData.getInstance().getChannelData();
        // Builds the query one parameter at a time, appends the token tail, base64-encodes the
        // whole string, and appends the result to URL_API.BASE. The sid and cid come from the
        // channel currently stored in AppData.
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PGetViewerList");
        params = HttpUtil.addParam(params, "sid", channelData.sid + "");
        params = HttpUtil.addParam(params, "cid", channelData.cid + "");
        params = HttpUtil.addParam(params, "start", start + "");
        params = HttpUtil.addParam(params, "size", PAGE_SIZE + "");

        params = HttpUtil.base64Encode(ClientApi.addUrlTokenTail(params));

        HttpJsonTask task = new HttpJsonTask(4073, URL_API.BASE + params);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int httpCode, JSONObject json) {
                Response response = new Response(json);
                // A successful reply with a data list appends the list and reveals it. A failed
                // reply, or one without data, falls through to notifyLoadFinish(true).
                if (response.isSuccess()) {
                    ChannelUserWrap dataContainer = response.getBeanFromResult(ChannelUserWrap.class);

                    if (dataContainer != null && dataContainer.data != null) {
                        mSimpleDataAdapter.addAll(dataContainer.data);
                        mSimpleDataAdapter.notifyDataSetChanged();
                        mSimpleRecyclerViewController.showList();

                        if (dataContainer.data.size() == PAGE_SIZE) {
                            notifyLoadFinish(true);
                        } else {
                            notifyLoadFinish(false);
                        }

                        return;
                    }
                }

                notifyLoadFinish(true);
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Shape of the result object read by getBeanFromResult; only its data list is used.
     */
    private class ChannelUserWrap {
        public List<ChannelUser> data;
    }
}
