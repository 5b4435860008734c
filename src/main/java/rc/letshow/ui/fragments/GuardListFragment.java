/*
 * The guard list: the guards of the singer
 * of the live room, closest first, as the show plug-in keeps them (ShowPlugin.RGetSingerGuard
 * fills the singer's guard list and posts ShowEvent 2013), shown at once and asked for again on
 * opening.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import rc.letshow.AppData;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.GuardInfo;
import rc.letshow.api.model.Singer;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.common.utils.Utils;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.component.AvatarView;
import rc.letshow.ui.im.utils.IntentHelper;

/**
 * Adds to SimpleListFragment the guard data source, a refresh on ShowEvent 2013, and the binding
 * of one guard row.
 */
public class GuardListFragment extends SimpleListFragment<GuardInfo> {

    @Override
    protected int getItemResId() {
        return R.layout.item_guard;
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
        super.onSimpleRecyclerViewControllerInit(controller);
        // The text shown when the current singer has no guards.
        controller.setEmptyText(R.string.guard_list_empty);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the list from the show data already held, so the rows appear before any answer
        // comes back.
        showGuards();
        // Registered here and unregistered in onDestroyView, so events reach this fragment only
        // while its views exist.
        EventBus.getDefault().register(this);
        ShowPlugin showPlugin = WidgetApp.getInstance().getShowPlugin();
        // Without the plug-in or its protoApi no request goes out, and the list keeps what the
        // show data already held.
        if (showPlugin != null && showPlugin.protoApi != null) {
            showPlugin.protoApi.PGetSingerGuard();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    public void onEventMainThread(ShowEvent event) {
        // Every other ShowEvent type is ignored.
        if (event.type == 2013) {
            showGuards();
        }
    }

    private void showGuards() {
        Singer singer = AppData.getInstance().getShowData().getCurrentSinger();
        // The adapter gets a new list copied from guardList, so its list is not the singer's own.
        // With no current singer it gets null.
        mSimpleDataAdapter.setData(singer == null ? null : new ArrayList<>(singer.guardList));
        if (mSimpleDataAdapter.getDataCount() > 0) {
            mSimpleRecyclerViewController.showList();
        } else {
            mSimpleRecyclerViewController.showEmpty();
        }
    }

    @Override
    protected void onBindHolder(BaseRecyclerAdapter<GuardInfo>.Holder holder, final GuardInfo guard, int position) {
        // Each row shows the avatar, nick, close level and value, days left and a rich-level icon.
        // The icon drawable is looked up by the name treasure_icon plus richManLevel (level 3
        // gives treasure_icon3), with treasure_icon50 passed as the fallback.
        AvatarView avatar = holder.getView(R.id.guard_avatar);
        avatar.loadAvatarNow(guard.uid);
        ((TextView) holder.getView(R.id.guard_name)).setText(guard.nick);
        ((TextView) holder.getView(R.id.guard_close_level)).setText(getString(R.string.guard_close_level, guard.closeLevel, guard.closeValue));
        ((TextView) holder.getView(R.id.guard_days_left)).setText(getString(R.string.guard_days_left, guard.dayLeft));
        ((ImageView) holder.getView(R.id.guard_rich_level)).setImageResource(
                Utils.getStaticIntValue(R.drawable.class, "treasure_icon" + guard.richManLevel, R.drawable.treasure_icon50));
        // Tapping the avatar opens that guard's user info by uid and nick.
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentHelper.startUserInfoActivity(guard.uid, guard.nick, true);
            }
        });
    }
}
