/*
 * Shows a list of followed singers. On create it builds the views, then makes a MyFollowController
 * and asks it to fetch the follows. onFollowListRefresh fills the list and unfollowResult drops
 * one singer; both are public. Row buttons from MyFollowsAdapter reach onClick, which reads the
 * row's FollowInfo and enters the live room, opens the profile, or unfollows through the
 * controller. The title carries the follow count in parentheses.
 */
package rc.letshow.ui;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import rc.letshow.api.model.SingerSummary;
import rc.letshow.controller.MyFollowController;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.adapter.MyFollowsAdapter;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.FollowInfo;
import rc.letshow.util.ExceptionLogUtil;
import rc.letshow.util.TipHelper;

public class MyFollowActivity extends BaseActivity implements View.OnClickListener{
    public static final int DATA_OK = 1;
    private MyFollowController mController;


    private MyFollowsAdapter mAdapter;

    private View btn_back;
    private View emptyFollows;
    private TextView tv_title;
    private ProgressBar progressBar;
    private ListView lv_myFollows;
    private String titleStr;

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        // requestFeature must run before setContentView, or Android throws, so the no-title flag
        // comes before the layout.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_follow);

        // initView reads titleStr, so it is loaded first.
        titleStr = getString(R.string.my_follow);
        initView();
        bindListener();
        // The controller is created after the views exist, so the result methods below find their
        // views ready.
        mController = new MyFollowController(this);
        mController.fetchFollowsInfos();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        // Shows "(0)" until a fetched list arrives.
        tv_title.setText(titleStr+"(0)");

        btn_back = findViewById(R.id.btn_title_left);
        emptyFollows = findViewById(R.id.empty_follow);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        lv_myFollows= (ListView) findViewById(R.id.lv_follow);
        mAdapter = new MyFollowsAdapter(this,R.layout.item_my_follows,R.id.title,R.id.content);
        mAdapter.setLimit(1);
        mAdapter.setAbsListView(lv_myFollows);
        // The adapter gets this activity as its click listener, so its row buttons land in
        // onClick.
        mAdapter.setOnClickListener(this);
        lv_myFollows.setAdapter(mAdapter);

    }

    private void bindListener() {
        btn_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
           // For the row buttons, the FollowInfo is taken from the clicked view's tag.
           switch (v.getId()){
               case R.id.btn_title_left:
                   exit();
                   break;
               case R.id.btn_forward_live:
                   FollowInfo tmp = (FollowInfo) v.getTag();
                    forwardToRoom(tmp);
                   break;
               case R.id.btn_look_info:
                    tmp = (FollowInfo) v.getTag();
                    lookDetails(tmp);
                   break;
               case R.id.btn_unfollow:
                   tmp = (FollowInfo) v.getTag();
                    cancelFollow(tmp);
                   break;

           }
    }
    @Override
    protected void onActivityDestroy() {
        // Both the adapter and the controller are released here; the controller is also nulled.
        if(mAdapter!=null){
            mAdapter.gc();
        }
        if(mController!=null){
            mController.gc();
            mController = null;
        }
        super.onActivityDestroy();
    }

    private void exit() {
        finish();
    }

    private void cancelFollow(FollowInfo info) {
        mController.unFollowSomeone(info);
    }

    private void forwardToRoom(FollowInfo info) {

        // Copies the follow entry's room and singer fields into a SingerSummary marked as living,
        // with people turned into a string, and hands it to SessionEntryManager.
        SingerSummary song = new SingerSummary();
        song.isLiving = true;
        song.sid = info.sid;
        song.cid = info.cid;
        song.uid = (int)info.uid;
        song.nick = info.nick;
        song.people = String.valueOf(info.people);
        song.live_duration = info.liveTime;
        SessionEntryManager.getInstance().enterShowRoom(song, null);
        UserActionTracker.sendAction("進直播間", "我的关注");
        NewUserTracker.sendAction("進直播間", "我的关注");
    }

    private void lookDetails(FollowInfo tmp) {
        // A null entry yields uid 0, which is logged instead of opening the profile.
        long uid = tmp!=null?tmp.uid:0;
        if(uid>0){
            IntentHelper.startUserInfoActivity((int)uid,tmp.nick);
        }else{
            ExceptionLogUtil.log("在關注列表查看某人的個人信息出錯， 獲取不了了uid \n"+tmp);
        }
    }

    public void unfollowResult(long uid){
        // Non-positive uids are ignored. Otherwise the singer leaves the adapter and the title is
        // rebuilt from the adapter count, so 5 follows become "(4)".
        if(uid>0){
            mAdapter.deleteSinger(uid);
            tv_title.setText(titleStr+"("+mAdapter.getCount()+")");
        }
    }

    public void onFollowListRefresh(ArrayList<FollowInfo> list){
        // A null list shows a network tip and leaves the progress bar and the title unchanged.
        if(list==null){
            TipHelper.showShort(R.string.network_bad_tip);
        }else{
            progressBar.setVisibility(View.GONE);
            int count = 0;
            // An empty list shows the empty placeholder and the title reads "(0)". Otherwise the
            // list goes to the adapter and is shown, so 3 entries give "(3)".
            if(list==null || list.size() ==0){
                emptyFollows.setVisibility(View.VISIBLE);
            }else{
                mAdapter.setFollows(list);
                mAdapter.notifyDataSetChanged();
                lv_myFollows.setVisibility(View.VISIBLE);
                count = list.size();
            }
            tv_title.setText(titleStr+"("+count+")");

        }
    }

}
