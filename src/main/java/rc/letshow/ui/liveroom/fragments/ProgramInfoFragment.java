/*
 * Shows the details page of one live program: the room id, cover, title and announcement, the top
 * three contributors and the list of singers with follow buttons. Arguments from show() are read
 * in onViewCreated, and each onResume with a positive program id queues one HTTP request under
 * task id 4122. The response handler fills the header, then initRanks and initProgramList, then
 * hides the loading view. Follow clicks go to FollowController, but the button state changes only
 * when EventBus later delivers a ShowEvent that onEventMainThread applies to the adapter.
 */
package rc.letshow.ui.liveroom.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.controller.FollowController;
import rc.letshow.http.URL_API;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.AbstractListAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.fragments.ContributionListFragment;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.UiUtils;

/**
 * 节目信息
 */
public class ProgramInfoFragment extends BaseFragment implements OnClickListener {

    private ImageView mIvShowIcon;
    private TextView mTvRoomTitle;
    private TextView mTvRoomID;
    private TextView mTvAnnouncement;
    private ListView mLvSingerList;
    private PrivateDataAdapter mAdapter;
    private View mLoadingView;
    private ScrollView scrollView;

    private static final String PROGRAM_ID = "PROGRAM_ID";
    private static final String SID = "SID";
    private static final String CID = "CID";

    private int mProgramId;
    private long mSid;
    private long mCid;

    private FollowController mFollowController;

    /**
     * Packs sid, cid and the program id under the same keys onViewCreated reads back, and hosts
     * this fragment in FragmentHolderActivity.
     */
    public static void show(Activity activity, long sid, long cid, int pid) {
        Bundle args = new Bundle();
        args.putLong(SID, sid);
        args.putLong(CID, cid);
        args.putInt(PROGRAM_ID, pid);
        FragmentHolderActivity.showFragment(activity, false, null, null, ProgramInfoFragment.class, args);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_program_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The two-argument $ is used for the views whose ids onClick handles: back, contribution
        // list and rank box.
        $(R.id.btn_back, this);
        mLoadingView = $(R.id.loading_layout);

        mIvShowIcon = (ImageView) $(R.id.show_icon);
        mTvRoomTitle = (TextView) $(R.id.tv_room_title);
        mTvRoomID = (TextView) $(R.id.tv_room_id);
        mTvAnnouncement = (TextView) $(R.id.tv_announcement);
        mLvSingerList = (ListView) $(R.id.singer_list);
        scrollView = (ScrollView) $(R.id.scrollView);
        $(R.id.contribution_list, this);
        $(R.id.box_rank, this);

        /** 初始化贡献值排行 */
        mRankItemViews = new RankItemView[RANK_VIEW_COUNT];
        mRankItemViews[0] = new RankItemView(R.id.rank_1_layout, R.id.rank_1_avatar, R.id.rank_1_nick, R.id.rank_1_coin);
        mRankItemViews[1] = new RankItemView(R.id.rank_2_layout, R.id.rank_2_avatar, R.id.rank_2_nick, R.id.rank_2_coin);
        mRankItemViews[2] = new RankItemView(R.id.rank_3_layout, R.id.rank_3_avatar, R.id.rank_3_nick, R.id.rank_3_coin);

        mAdapter = new PrivateDataAdapter(getContext());
        mLvSingerList.setAdapter(mAdapter);
        mFollowController = new FollowController(this);

        // Without arguments or without PROGRAM_ID, mProgramId stays 0 and onResume never loads;
        // sid and cid are read only when PROGRAM_ID is present.
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(PROGRAM_ID)) {
            mProgramId = bundle.getInt(PROGRAM_ID, -1);
            mSid = bundle.getLong(SID);
            mCid = bundle.getLong(CID);
        }
        // Shows the argument sid at once; the response may replace it with its own room id.
        mTvRoomID.setText(getString(R.string.live_room_id, mSid));
        // Needed for onEventMainThread to receive follow changes; it must stay paired with the
        // unregister in onDestroyView.
        EventBus.getDefault().register(this);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so ranks and follow states are refreshed after returning from
        // another screen; zero or negative ids are never requested.
        if (mProgramId > 0) {
            loadData();
        }
    }


    @Override
    public void onDestroyView() {
        // Removes the request queued by loadData, which uses the same id, before the views it
        // fills are torn down.
        TaskManager.getInstance().delTask(4122);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                Activity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                break;
            case R.id.box_rank:
            case R.id.contribution_list:
                // Both the rank box and the list entry open the same full contribution list with
                // this page's sid, cid and program id.
                ContributionListFragment.showContributionListFragment(getActivity(), mSid, mCid, mProgramId);
                break;
        }
    }


    private void loadData() {

        // Removes any earlier request with this id first, so repeated resumes do not leave several
        // requests queued.
        TaskManager.getInstance().delTask(4122);

        // Parameters are appended to an empty string, given the token tail, base64-encoded as a
        // whole and appended to the API base URL.
        String param = "";
        param = HttpUtil.addParam(param, "cmd", "PProgramInfo");
        param = HttpUtil.addParam(param, "program_id", mProgramId);
        param = HttpUtil.addParam(param, "sid", mSid);
        param = HttpUtil.addParam(param, "cid", mCid);

        param = HttpUtil.base64Encode(HttpUtil.addUrlTokenTail(param));

        HttpJsonTask task = new HttpJsonTask(4122, URL_API.BASE + param);

        task.setHandler(new HttpJsonTask.HttpResponseHandler() {

            @Override
            public void onHttpTaskResponse(int taskId, int statusCode, JSONObject json) {

                // Only HTTP 200 with result 0 is handled; any other answer leaves the loading view
                // showing and displays no error.
                if (statusCode == 200 && json != null && json.optInt("result", -1) == 0) {
                    try {
                        // getJSONObject and getString throw on a missing key; the catch only logs,
                        // so fields set before the failure stay and the loading view is not
                        // hidden, since hiding it is the last step.
                        JSONObject data = json.getJSONObject("data");
                        // Falls back to the sid from the arguments when the response has no asid.
                        mTvRoomID.setText(getString(R.string.live_room_id, data.optLong("asid", mSid)));
                        ImageLoader.getInstance().displayImage(data.getString("program_img"), mIvShowIcon);
                        mTvRoomTitle.setText(data.getString("title"));
                        mTvAnnouncement.setText(data.getString("content"));
                        initRanks(data);
                        initProgramList(data);

                        // Posted with a 50 ms delay rather than called directly, so the scroll to
                        // the top happens after the rows and ranks just filled in have been added.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, 0);
                            }
                        }, 50);

                        mLoadingView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        TaskManager.getInstance().addTask(task);
    }

    /**
     * Builds a fresh list each time and replaces the adapter's data, so a response without
     * programList empties the singer list.
     */
    private void initProgramList(JSONObject data) {
        List<SingerItem> mSingerList = new ArrayList<SingerItem>();

        if (data != null && data.has("programList")) {
            JSONArray programList = data.optJSONArray("programList");
            int size = programList.length();
            for (int i = 0; i < size; i++) {
                mSingerList.add(new SingerItem(programList.optJSONObject(i)));
            }
        }
        mAdapter.setDataList(mSingerList);
    }

    private static final int RANK_VIEW_COUNT = 3;
    private RankItemView[] mRankItemViews;

    /**
     * Fills the three slots in ranking order; for example two entries set up slots 0 and 1 and
     * mark slot 2 empty, while entries beyond the third are ignored.
     */
    private void initRanks(JSONObject response) {
        List<JSONObject> rankingList = new ArrayList<JSONObject>();
        if (response != null && response.has("conRanking")) {
            JSONArray coinRanking = response.optJSONArray("conRanking");
            int count = coinRanking.length();
            for (int i = 0; i < count; ++i) {
                rankingList.add(coinRanking.optJSONObject(i));
            }
        }
        for (int i = 0; i < RANK_VIEW_COUNT; ++i) {
            if (i < rankingList.size()) {
                mRankItemViews[i].setup(rankingList.get(i));
            } else {
                mRankItemViews[i].setEmpty();
            }
        }
    }

    /**
     * Holds the four views of one rank slot, found by id in the fragment's layout.
     */
    private class RankItemView {
        private View vLayout;
        private ImageView ivAvatar;
        private TextView tvNick;
        private TextView tvCoin;

        public RankItemView(int layoutId, int avatarId, int nickId, int coinId) {
            vLayout = $(layoutId);
            ivAvatar = (ImageView) $(avatarId);
            tvNick = (TextView) $(nickId);
            tvCoin = (TextView) $(coinId);
        }

        /**
         * A missing face or name leaves the slot's previous image or text in place; avatar and
         * nick both open the user page with uid, which is 0 when absent, and the score shows 0
         * when absent.
         */
        public void setup(JSONObject obj) {
            final String face = obj.optString("face", null);
            final String name = obj.optString("name", null);
            final int rich_level = obj.optInt("richLevel", 0);
            int score = obj.optInt("score", 0);
            final int uid = obj.optInt("uid");

            if (ivAvatar != null) {
                if (!TextUtils.isEmpty(face)) {
                    ImageLoader.getInstance().displayImage(face, ivAvatar);
                }
                ivAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.startUserInfoActivity(uid, name);
                    }
                });
            }

            if (tvNick != null) {
                if (!TextUtils.isEmpty(name)) {
                    UiUtils.setupNameAndLv(tvNick, name, rich_level, -1, -1, -1, null);
                }
                tvNick.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IntentHelper.startUserInfoActivity(uid, name);
                    }
                });
            }

            if (tvCoin != null) {
                tvCoin.setText(String.valueOf(score));
            }
        }

        /**
         * Unlike setup, this does not check for null views, so all four ids must be present in the
         * layout.
         */
        public void setEmpty() {
            ivAvatar.setImageResource(R.drawable.ic_contribution_empty);
            tvNick.setText(R.string.contribution_empty);
            tvNick.setTextColor(getResources().getColor(R.color.x_font_gray_orange));
            tvCoin.setCompoundDrawables(null, null, null, null);
            tvCoin.setCompoundDrawablePadding(0);
            tvCoin.setText("......");
            tvCoin.setTextColor(getResources().getColor(R.color.x_font_gray_orange));
        }
    }

    /**
     * Singer rows; follow state lives in each SingerItem's isFan and is changed only through
     * updateFollow.
     */
    private class PrivateDataAdapter extends AbstractListAdapter<SingerItem> {

        public PrivateDataAdapter(Context context) {
            super(context);
        }

        class Holder extends ViewHolder {
            public AvatarView ivAvatar;
            public TextView tvShowTime;
            public TextView tvName;
            public TextView tvSignature;
            public TextView btnFollow;
            public View ll_nick_signature;
        }

        /**
         * Changes every item whose uid matches, with the int uid widened to long; the caller must
         * call notifyDataSetChanged to redraw.
         */
        public void updateFollow(long uid, boolean follow) {
            for (SingerItem item : mData) {
                if (item.uid == uid) {
                    item.isFan = follow;
                }
            }
        }

        @Override
        protected ViewHolder createItemHolder(View view, int index) {
            Holder holder = new Holder();
            holder.ivAvatar = (AvatarView) view.findViewById(R.id.iv_avatar);
            holder.tvShowTime = (TextView) view.findViewById(R.id.tv_show_time);
            holder.tvName = (TextView) view.findViewById(R.id.tv_nick);
            holder.tvSignature = (TextView) view.findViewById(R.id.tv_signature);
            holder.btnFollow = (TextView) view.findViewById(R.id.btn_follow);
            holder.ll_nick_signature = view.findViewById(R.id.ll_nick_signature);
            return holder;
        }

        @Override
        protected void bindData(final SingerItem data, int position, View view, ViewGroup parent,
                                ViewHolder _holder) {
            final Holder holder = (Holder) _holder;

            // Every field and listener is set on each bind because row views are reused for other
            // items.
            holder.ivAvatar.loadAvatar(data.face);
            holder.tvShowTime.setText(data.time);
            holder.tvName.setText(data.nick);
            holder.tvSignature.setText(data.sign);

            if (data.isFan) {
                holder.btnFollow.setText(R.string.had_focus);
                holder.btnFollow.setBackgroundResource(R.drawable.round_rect_gray);
            } else {
                holder.btnFollow.setText(R.string.focus);
                holder.btnFollow.setBackgroundResource(R.drawable.round_rect_orange);
            }

            // Chooses follow or unfollow from the current isFan but does not change it; the button
            // updates only when the matching event arrives.
            holder.btnFollow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!data.isFan) {
                        mFollowController.followSinger(data.uid);
                    } else {
                        mFollowController.unFollowSinger(data.uid);
                    }
                }
            });

            OnClickListener userInfo = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.startUserInfoActivity(data.uid, data.nick);
                }
            };

            holder.ivAvatar.setOnClickListener(userInfo);
            holder.ll_nick_signature.setOnClickListener(userInfo);
        }

        @Override
        public View createItemView(Context context, int groupId) {
            return View.inflate(context, R.layout.item_show_details_singer, null);
        }
    }

    /**
     * One singer row parsed from a programList entry, with the display time formatted once at
     * construction.
     */
    private class SingerItem {
        public String face;
        public String nick;
        public String sign;
        public String time;
        public int uid;
        public boolean isFan;
        public long statTime;

        public SingerItem(JSONObject obj) {
            // start_time is in seconds and is converted to milliseconds, for example 1500000000
            // becomes 1500000000000; a missing value gives 0.
            statTime = obj.optLong("start_time") * 1000;
            nick = obj.optString("nick", "");
            sign = obj.optString("sign", "");
            uid = obj.optInt("uid");
            face = obj.optString("face");
            isFan = obj.optBoolean("isFan", false);

            Date date = new Date(statTime);
            // The resource string is used as the date pattern: today's times use the today pattern
            // and every other day, past ones included, uses the tomorrow pattern.
            int res = DateUtils.isToday(statTime) ? R.string.today_hour_min : R.string.tomorrow_hour_min;
            SimpleDateFormat sdFormat = new SimpleDateFormat(getString(res), Locale.getDefault());
            time = sdFormat.format(date);
        }
    }

    /**
     * Runs on the main thread through EventBus; the event data must be a Long or the cast throws.
     */
    public void onEventMainThread(ShowEvent sEvent) {
        switch (sEvent.type) {
            case 2005: { // 关注 ,需要更新关注按钮状态
                mAdapter.updateFollow((Long) sEvent.data, true);
                mAdapter.notifyDataSetChanged();
            }
            break;

            case 2007: { // 取消关注 ,需要更新关注按钮状态
                mAdapter.updateFollow((Long) sEvent.data, false);
                mAdapter.notifyDataSetChanged();
            }
            break;
        }
    }
}
