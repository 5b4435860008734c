/*
 * Lists the videos that belong to one event by reusing the parent video list and changing only the
 * request it sends. createIns puts the event id into the arguments, onCreate reads it back, and
 * generateReqUrl adds it to every page request. Tag filtering is turned off, because initTag does
 * nothing and the tag bar is hidden.
 */
package rc.letshow.ui.video;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.http.URL_API;
import rc.letshow.ui.R;
import rc.letshow.util.HttpUtil;

/**
 * 活动详情页 显示本活动的视频列表.
 */

public class EventVideoFragment extends VideoIndexFragment {

    private int mEventId;

    public static EventVideoFragment createIns(int eventId) {
        EventVideoFragment fragment = new EventVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("eventId", eventId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Works only for instances built through createIns; any other instance has no arguments,
        // so getArguments returns null and this line throws.
        mEventId = getArguments().getInt("eventId");
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController simpleRecyclerViewController) {
        super.onSimpleRecyclerViewControllerInit(simpleRecyclerViewController);
        refresh();

        $(R.id.box_tag_bar).setVisibility(View.GONE);
    }

    @Override
    public void refresh() {
        mIsLoadingMore = true;
        // The spinner appears only when the list is empty, so a refresh of a filled list keeps the
        // current items on screen.
        if (mSimpleDataAdapter.getDataCount() == 0){
            mSimpleRecyclerViewController.showLoading();
        }
        loadData(0);
    }

    @Override
    protected void initTag() {

    }

    @Override
    protected String generateReqUrl(int start) {
        // The parameters are joined into one query string, the whole string is base64 encoded, and
        // the result is appended to URL_API.BASE. The page length is fixed at 8; start is the
        // offset given by the caller.
        String reqContent = "";
        reqContent = HttpUtil.addParam(reqContent, "cmd", "PSmallVideoLoadEventPageData");
        reqContent = HttpUtil.addParam(reqContent, "event_id", String.valueOf(mEventId));
        reqContent = HttpUtil.addParam(reqContent, "start", String.valueOf(start));
        reqContent = HttpUtil.addParam(reqContent, "len", String.valueOf(8));
        reqContent = HttpUtil.base64Encode(reqContent);
        return URL_API.BASE + reqContent;
    }

    @Override
    protected int generateTaskId() {
        return 4144;
    }

}
