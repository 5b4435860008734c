/*
 * Shows the contribution ranking for one program in a channel. showContributionListFragment packs
 * sid, cid and the program id into the arguments of a holder activity. onViewCreated reads them
 * back, shows the loading state and requests the ranking only for a positive program id. No paging
 * parameters are sent, and each reply ends with notifyLoadFinish(false). The first three ranks
 * show an image, later ranks show their number, and tapping a row opens that contributor's
 * profile.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONObject;

import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.http.URL_API;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.ShowContributor;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.Response;
import rc.letshow.util.UiUtils;

public class ContributionListFragment extends SimpleListFragment<ShowContributor> {
    /**
     * Stays 0 when the arguments lack PROGRAM_ID, which means no request is sent.
     */
    private int mProgramId;
    private long mSid;
    private long mCid;

    public static void showContributionListFragment(Activity activity, long sid, long cid, int programId) {
        Bundle bundle = new Bundle();
        bundle.putLong("SID", sid);
        bundle.putLong("CID", cid);
        bundle.putInt("PROGRAM_ID", programId);
        FragmentHolderActivity.showFragment(activity, R.string.title_contribution_list, ContributionListFragment.class, bundle);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // All three ids are read only when PROGRAM_ID is present.
            if (bundle.containsKey("PROGRAM_ID")) {
                mProgramId = bundle.getInt("PROGRAM_ID", -1);
                mSid = bundle.getLong("SID");
                mCid = bundle.getLong("CID");
            }
        }

        mSimpleRecyclerViewController.showLoading();
        mSimpleDataAdapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View v, int position) {
                ShowContributor shower = mSimpleDataAdapter.getItem(position);
                // Null items are skipped.
                if (null != shower) {
                    IntentHelper.startUserInfoActivity(shower.uid, shower.name);
                }
            }

            @Override
            public boolean onLongClick(View v, int position) {
                return false;
            }
        });
        // With no positive program id no request is made, so the controller keeps showing the
        // loading state.
        if (mProgramId > 0) {
            loadData();
        }
    }

    @Override
    public void onDestroyView() {
        // 4123 is the task id that loadData gives its request, so this removes the ranking request
        // through TaskManager before the view is torn down.
        TaskManager.getInstance().delTask(4123);
        super.onDestroyView();
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
        super.onSimpleRecyclerViewControllerInit(controller);
        controller.setEmptyText(R.string.tip_no_contribution);
        controller.setEmptyImg(R.drawable.tip_no_msg);
        controller.setBackgroundColor(getContext().getResources().getColor(R.color.x_bg_white));
    }

    private void loadData() {
        String params = "";
        // Parameters are appended in order, then the token tail is added. The whole string is
        // base64-encoded and appended to URL_API.BASE. sid and cid are passed as longs.
        params = HttpUtil.addParam(params, "cmd", "PProgramConRanking");
        params = HttpUtil.addParam(params, "program_id", mProgramId + "");
        params = HttpUtil.addParam(params, "sid", mSid);
        params = HttpUtil.addParam(params, "cid", mCid);
        params = HttpUtil.base64Encode(HttpUtil.addUrlTokenTail(params));
        HttpJsonTask task = new HttpJsonTask(4123, URL_API.BASE + params);
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int httpCode, JSONObject json) {
                Response response = new Response(json);

                if (response.isSuccess()) {
                    // Reads the list found at the path data.list in the reply.
                    List<ShowContributor> list = response.getListFrom(ShowContributor.class, "data.list");

                    // A null list leaves the controller as it was. An empty list shows the empty
                    // view.
                    if (list != null) {
                        if (list.size() > 0) {
                            mSimpleDataAdapter.addAll(list);
                            mSimpleDataAdapter.notifyDataSetChanged();

                            mSimpleRecyclerViewController.showList();
                        } else {
                            mSimpleRecyclerViewController.showEmpty();
                        }
                    }
                }

                notifyLoadFinish(false);
            }
        });
        TaskManager.getInstance().addTask(task);
    }

    @Override
    protected int getItemResId() {
        return R.layout.item_simple_contributor;
    }

    @Override
    protected void onBindHolder(BaseRecyclerAdapter<ShowContributor>.Holder holder, ShowContributor info, int pos) {
        ImageView rankIndexImage = (ImageView) holder.getView(R.id.rank_index_image);
        TextView rankIndexText = (TextView) holder.getView(R.id.rank_index_text);
        AvatarView avatar = (AvatarView) holder.getView(R.id.avatar);
        TextView nick = (TextView) holder.getView(R.id.nick);
        TextView contributionTextView = (TextView) holder.getView(R.id.contribution);

        // Any rank below 4, including 0, uses the image contribution_index_N with
        // contribution_index_1 as the default; for example, rank 2 uses contribution_index_2. Rank
        // 4 and up shows the number as text.
        if (info.rank < 4) {
            int index = info.rank;
            rankIndexImage.setImageResource(Utils.getStaticIntValue(R.drawable.class, "contribution_index_" + index,
                    R.drawable.contribution_index_1));
            rankIndexImage.setVisibility(View.VISIBLE);
            rankIndexText.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the image's space, unlike GONE, so the text sits where the image
            // would be.
            rankIndexImage.setVisibility(View.INVISIBLE);
            rankIndexText.setVisibility(View.VISIBLE);
            rankIndexText.setText(String.valueOf(info.rank));
        }

        avatar.loadAvatar(info.face);
        UiUtils.setupNameAndLv(nick, info.name, info.richLevel, -1, -1, -1, null);
        // The score is formatted into the contribution_value string.
        contributionTextView.setText(getString(R.string.contribution_value, info.score));
    }
}
