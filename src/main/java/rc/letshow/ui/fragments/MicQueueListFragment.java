/*
 * The mic queue list: the voice room's mic
 * queue in order, the first user on the mic, followed as the server changes it (ClientEvent 1053
 * for a new queue, 1037 for the next turn); a tap on a user opens the user's card.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import rc.letshow.AppData;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.util.AppUtils;

/**
 * The rows are user ids (Long). The list is rebuilt from the channel data whenever a queue event
 * arrives, and each row is looked up again when bound.
 */
public class MicQueueListFragment extends SimpleListFragment<Long> {

    /**
     * Opens the list over the activity on top; does nothing without one.
     */
    public static void show() {
        // Only the activity in front is used, so the list opens over whatever screen is showing;
        // no arguments are passed.
        Activity activity = ActivityManager.topActivity();
        if (activity != null) {
            FragmentHolderActivity.showFragment(activity, R.string.title_mic_queue, MicQueueListFragment.class, null);
        }
    }

    @Override
    protected int getItemResId() {
        // Layout for one row; onBindHolder fills the avatar, position, name and on-mic views of
        // it.
        return R.layout.item_mic_queue;
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
        // The superclass runs first, so that mSimpleDataAdapter and the controller are ready
        // before the empty text and click listener are set.
        super.onSimpleRecyclerViewControllerInit(controller);
        controller.setEmptyText(R.string.mic_queue_empty);
        mSimpleDataAdapter.setOnItemClickListener(new BaseRecyclerAdapter.SimpleRecyclerItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // The row's item is the uid itself, so the card is opened by id even when the user
                // is not in the channel data.
                AppUtils.showUserCard(mSimpleDataAdapter.getItem(position));
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The current queue is drawn before subscribing, so the page is filled even if no event
        // ever arrives.
        showQueue();
        // Registration follows the view's lifetime and is undone in onDestroyView, so events never
        // reach an adapter whose view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(ClientEvent event) {
        // Every other client event type is ignored.
        if (event.type == 1053 || event.type == 1037) {
            showQueue();
        }
    }

    private void showQueue() {
        // The queue is copied into a new list, so the adapter keeps its own snapshot and later
        // changes to the channel data reach it only through showQueue.
        mSimpleDataAdapter.setData(new ArrayList<>(AppData.getInstance().getChannelData().getMicListQueue()));
        // An empty queue shows the mic_queue_empty text set at init instead of an empty list.
        if (mSimpleDataAdapter.getDataCount() > 0) {
            mSimpleRecyclerViewController.showList();
        } else {
            mSimpleRecyclerViewController.showEmpty();
        }
    }

    @Override
    protected void onBindHolder(BaseRecyclerAdapter<Long>.Holder holder, Long uid, int position) {
        // Null when the uid is not among the channel's users; the row then falls back to the uid
        // for both the avatar and the name.
        ChannelUser user = AppData.getInstance().getChannelData().getUser(uid);
        AvatarView avatar = holder.getView(R.id.mic_queue_avatar);
        if (user != null && !TextUtils.isEmpty(user.face)) {
            avatar.loadAvatar(user.face);
        } else {
            // The avatar is loaded from the id instead, passed as an int.
            avatar.loadAvatarNow(uid.intValue());
        }
        ((TextView) holder.getView(R.id.mic_queue_position)).setText(String.valueOf(position + 1));
        ((TextView) holder.getView(R.id.mic_queue_name)).setText(user != null ? user.getName() : String.valueOf(uid));
        // Position 0 is the user on the mic, so only the first row, labelled "1" above, shows the
        // marker; the others are numbered 2, 3 and so on.
        holder.getView(R.id.mic_queue_on_mic).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }
}
