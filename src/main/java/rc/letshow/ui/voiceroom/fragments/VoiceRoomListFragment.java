/*
 * Shows one of three voice room lists (the user's own and joined rooms, recent rooms, or
 * favourites), picked by the "listType" argument that show puts in the bundle. loadData builds
 * title and session rows from VoiceRoomManager or the per-user session table and replaces the
 * adapter's content. For the MINE and FAVOR types, syncSessList asks the manager to sync, and
 * VoiceRoomEvent messages then trigger the reload. Tapping a row enters that session behind a
 * loading state, and pressing back while entry is pending cancels it. A long press on a RECENT row
 * offers deletion, and each FAVOR row's more icon offers removal from favourites.
 */
package rc.letshow.ui.voiceroom.fragments;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.model.channel.SessionInfo;
import rc.letshow.api.model.channel.UserSessionInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.manager.SessionEntryManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.response.NResponse;
import rc.letshow.response.RcCallback;
import rc.letshow.response.RcException;
import rc.letshow.ui.FragmentHolderActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.component.CircleImageView;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.db.SessionInfoDao;
import rc.letshow.ui.dialog.BottomOptionsDialog;
import rc.letshow.ui.dialog.ListDialogFragment;
import rc.letshow.ui.fragments.SimpleViewTypeListFragment;
import rc.letshow.ui.model.ViewDataType;
import rc.letshow.ui.room.RoomUtils;
import rc.letshow.ui.voiceroom.VoiceRoomEvent;
import rc.letshow.ui.voiceroom.VoiceRoomManager;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.UiUtils;

/**
 * Rows are ViewDataType items holding either String group titles or SessionInfo beans, and the
 * fragment is its own adapter's click and long-click listener.
 */
public class VoiceRoomListFragment extends SimpleViewTypeListFragment<String, SessionInfo> implements OnRecyclerItemClickListener {
    private final String TAG = "VoiceRoomListFragment";

    private ListDialogFragment mDialogFragment;
    /**
     * MINE is only a default, because onCreate overwrites it from the "listType" argument, so the
     * fragment expects arguments built the way show builds them.
     */
    private TYPE mListType = TYPE.MINE;
    private VoiceRoomManager mVoiceRoomManager;
    private BottomOptionsDialog bottomOptionsDialog;
    /**
     * Holds the session chosen in showRemoveFavorDialog until removeFavor runs; the reused
     * dialog's listener reads this field instead of a captured value.
     */
    private SessionInfo sessionInfoRemoving;
    /**
     * True while an enterSession request is pending; either callback or onBackPressed clears it,
     * and onBackPressed checks it to decide whether back cancels the entry.
     */
    private boolean isEnteringSession = false;

    /**
     * Each constant carries the string resource that show uses as the screen title.
     */
    public enum TYPE {
        MINE(R.string.voice_room_mine), RECENT(R.string.voice_room_recent), FAVOR(R.string.voice_room_favor);

        private int titleId;

        public int getTitleId() {
            return titleId;
        }

        TYPE(int titleId) {
            this.titleId = titleId;
        }
    }

    /**
     * Stores the type under "listType", the key onCreate reads, and opens this fragment in a
     * holder activity titled with the type's title.
     */
    public static void show(Activity activity, TYPE type) {
        Bundle args = new Bundle();
        args.putSerializable("listType", type);
        FragmentHolderActivity.showFragment(activity, type.getTitleId(), VoiceRoomListFragment.class, args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVoiceRoomManager = VoiceRoomManager.getInstance();
        mListType = (TYPE) getArguments().getSerializable("listType");
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setAutoLoadMoreEnable(false);
        // Fills the list from data already held locally before the sync below runs. The EventBus
        // registration made here is undone in onDestroyView.
        loadData();
        mSimpleDataAdapter.setOnItemClickListener(this);
        EventBus.getDefault().register(this);
        syncSessList();
    }

    /**
     * RECENT data is only local, so it is reloaded straight from the database; MINE and FAVOR ask
     * the manager to sync and wait for a later VoiceRoomEvent to call loadData.
     */
    private void syncSessList() {
        switch (mListType) {
            case RECENT:
                loadData();
                break;
            case MINE:
                mVoiceRoomManager.getUserSessInfo(1000000004L);
                // falls through: the session list is synced as well
            case FAVOR:
                mVoiceRoomManager.syncSessionList();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    protected int getItemResId(int viewType) {
        if (viewType == ViewDataType.TYPE_TITLE) {
            return R.layout.item_group_title;
        }
        return R.layout.item_voice_room;
    }

    @Override
    public void onClick(View view, int position) {
        ViewDataType type = mSimpleDataAdapter.getItem(position);
        // Only bean rows react to a tap; title rows are ignored.
        if (type.type == ViewDataType.TYPE_BEAN) {
            final SessionInfo sessionInfo = (SessionInfo) type.getBean();
            if (sessionInfo != null) {
                // Shows a loading state and marks entry as pending. Both success and error restore
                // the list and clear the flag, so the loading state ends with the request's
                // callback.
                mSimpleRecyclerViewController.showLoadingOnTarget();
                isEnteringSession = true;
                SessionEntryManager.getInstance().enterSession(sessionInfo.getSid(), new RcCallback<NResponse>() {
                    @Override
                    public void onSuccess(NResponse nResponse) {
                        isEnteringSession = false;
                        mSimpleRecyclerViewController.showTarget();
                    }

                    @Override
                    public void onError(RcException e) {
                        isEnteringSession = false;
                        mSimpleRecyclerViewController.showTarget();
                    }
                });
            }
        }
    }

    @Override
    public boolean onLongClick(View view, int position) {
        ViewDataType type = mSimpleDataAdapter.getItem(position);
        final SessionInfo sessionInfo;
        // Title rows return false at once, so the long press is not consumed.
        if (type.type == ViewDataType.TYPE_BEAN) {
            sessionInfo = (SessionInfo) type.getBean();
            LogUtil.e(TAG, "onLongClick sessionInfo:" + sessionInfo.getName());
        } else {
            return false;
        }
        // Only RECENT offers a menu; MINE and FAVOR return false so the press falls through.
        switch (mListType) {
            case MINE:
                return false;
            case RECENT:
                // The dialog is built once, with the first pressed position. Later presses only
                // update its position, and the listener looks up the row from the position passed
                // back to it.
                if (mDialogFragment == null) {
                    this.mDialogFragment = ListDialogFragment
                            .newFragment(new String[]{ResourceUtils.getString(R.string.delete)}, position,
                                    new ListDialogFragment.OnListItemListener() {
                                        @Override
                                        public void onClick(View view, int which, int position) {
                                            ViewDataType type = mSimpleDataAdapter.getItem(position);
                                            final SessionInfo sessionInfo;
                                            if (type.type == ViewDataType.TYPE_BEAN) {
                                                sessionInfo = (SessionInfo) type.getBean();
                                                LogUtil.e(TAG, "delete sessionInfo:" + sessionInfo.getName());
                                                // Deletes the row from the current user's session
                                                // table, then syncSessList reloads RECENT from that
                                                // same table so the row disappears.
                                                DaoManager.ins().getDaoSession()
                                                        .getSessionInfoDao(UserInfoManager.getInstance().getMyUid())
                                                        .delete(sessionInfo);
                                                syncSessList();
                                            }
                                        }
                                    });
                } else {
                    this.mDialogFragment.setPosition(position);
                }
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.add(mDialogFragment, "ListDialogFragment");
                // commitAllowingStateLoss lets the dialog be added even after the activity's state
                // has been saved.
                ft.commitAllowingStateLoss();
                return true;
            case FAVOR:
                return false;
        }
        return false;
    }

    /**
     * Builds the rows for the current type and replaces the adapter's content as a whole. When no
     * rows result, the old adapter content stays and the empty view is shown instead.
     */
    private void loadData() {
        List<ViewDataType> lists = new ArrayList<>();
        switch (mListType) {
            case MINE:
                List<SessionInfo> list = VoiceRoomManager.getInstance().getSessionJoinedList();
                // Splits joined sessions by owner. For example, with myUid 7, sessions owned by 7
                // go under the "mine" title and all others under the "joined" title, each group
                // added through joinGroupToList.
                if (list.size() > 0) {
                    long myUid = UserInfoManager.getInstance().getMyUid();
                    List<SessionInfo> sessionInfoListMine = new ArrayList<>();
                    List<SessionInfo> sessionInfoListJoined = new ArrayList<>();
                    for (SessionInfo sessionInfo : list) {
                        if (sessionInfo.getOwner() == myUid) {
                            sessionInfoListMine.add(sessionInfo);
                        } else {
                            sessionInfoListJoined.add(sessionInfo);
                        }
                    }
                    joinGroupToList(lists, sessionInfoListMine, getString(R.string.session_group_title_mine));
                    joinGroupToList(lists, sessionInfoListJoined, getString(R.string.session_group_title_join));
                }
                break;
            case FAVOR:
                List<SessionInfo> sessionInfoList = VoiceRoomManager.getInstance().getSessionFavorList();
                joinGroupToList(lists, sessionInfoList, null);
                break;
            case RECENT:
                // Reads at most 10 rows from the current user's table, ordered newest timestamp
                // first.
                List<SessionInfo> recentSessionList = DaoManager.ins().getDaoSession()
                        .getSessionInfoDao(UserInfoManager.getInstance().getMyUid()).queryBuilder().limit(10)
                        .orderDesc(SessionInfoDao.Properties.Timestamp).list();
                joinGroupToList(lists, recentSessionList, null);
                break;
        }
        // Example: a MINE list whose manager returns no sessions leaves lists empty, so showEmpty
        // displays the MINE empty text set in onSimpleRecyclerViewControllerInit.
        if (lists.size() > 0) {
            mSimpleDataAdapter.clear();
            mSimpleDataAdapter.addAllAndNotify(lists);
            mSimpleRecyclerViewController.showList();
        } else {
            mSimpleRecyclerViewController.showEmpty();
        }
    }

    @Override
    protected void onSimpleRecyclerViewControllerInit(SimpleRecyclerViewController controller) {
        super.onSimpleRecyclerViewControllerInit(controller);
        // The empty text follows the list type: MINE, then RECENT, and any other type gets the
        // favourites text.
        controller.setEmptyText(
                mListType == TYPE.MINE ? R.string.tip_no_voice_room_mine : (mListType == TYPE.RECENT ? R.string.tip_no_voice_room_recent
                        : R.string.tip_no_voice_room_favor));
        controller.setEmptyImg(R.drawable.tip_no_msg);

        controller.setBackgroundColor(getContext().getResources().getColor(R.color.x_bg_light_gray));
        controller.setLinearDivider(new ColorDrawable(getResources().getColor(R.color.x_line_a)), 0.5f, false, false);
    }

    /**
     * The greenrobot EventBus calls this on the main thread. Codes 30, 31 and 32 each reload only
     * MINE, RECENT or FAVOR respectively. Code 38 only redraws the existing MINE rows, which
     * re-reads the role info used in onBindGroupBean.
     */
    public void onEventMainThread(VoiceRoomEvent voiceRoomEvent) {
        switch (voiceRoomEvent.type) {
            case 30:
                if (mListType == TYPE.MINE) {
                    loadData();
                }
                break;
            case 31:
                if (mListType == TYPE.RECENT) {
                    loadData();
                }
                break;
            case 32:
                if (mListType == TYPE.FAVOR) {
                    loadData();
                }
                break;
            case 38:
                if(mListType == TYPE.MINE) {
                    mSimpleDataAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    protected void onBindGroupTitle(BaseRecyclerAdapter<ViewDataType>.Holder holder, ViewDataType viewDataType, String s,
            int position) {
        ((TextView) holder.getView(R.id.item_group_title)).setText(s);
    }

    @Override
    protected void onBindGroupBean(BaseRecyclerAdapter<ViewDataType>.Holder holder, ViewDataType viewDataType,
            final SessionInfo sessionInfo, int i) {
        CircleImageView ImgRoomIcon = (CircleImageView) holder.getView(R.id.room_icon);
        TextView txtRoomName = (TextView) holder.getView(R.id.room_name);
        TextView txtRoomId = (TextView) holder.getView(R.id.room_id);
        ImageView iconMore = (ImageView) holder.getView(R.id.icon_more);
        ImageView iconRole = (ImageView) holder.getView(R.id.icon_role);
        // Every type shows the icon, name and display id; the switch below only decides which
        // trailing icon appears.
        RoomUtils.displaySessionImage(ImgRoomIcon, sessionInfo.getSid());
        txtRoomName.setText(sessionInfo.getName());
        txtRoomId.setText(sessionInfo.getDisplayId());
        switch (mListType) {
            case MINE:
                iconMore.setVisibility(View.GONE);
                iconRole.setVisibility(View.VISIBLE);
                // Prefers the role from the manager's user session info. When none is cached, the
                // owner gets 0xff and anyone else gets 100, and either value goes to getRoleLvId.
                UserSessionInfo userSessionInfo = mVoiceRoomManager.getUserSessionInfo(sessionInfo.getSid());
                if (userSessionInfo != null) {
                    iconRole.setImageResource(UiUtils.getRoleLvId(userSessionInfo.getRole()));
                } else {
                    iconRole.setImageResource(UiUtils.getRoleLvId(
                            sessionInfo.getOwner() == UserInfoManager.getInstance().getMyUid() ? 0xff : 100));
                }
                break;
            case FAVOR:
                iconRole.setVisibility(View.GONE);
                iconMore.setVisibility(View.VISIBLE);
                // The session is kept in the view's tag and read back on click, so a recycled view
                // acts on the row most recently bound to it.
                iconMore.setTag(sessionInfo);
                iconMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRemoveFavorDialog((SessionInfo) view.getTag());
                    }
                });
                break;
            case RECENT:
                iconMore.setVisibility(View.GONE);
                iconRole.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Does nothing when no row is pending. Clearing the field after the manager call means a
     * repeated option click cannot remove the same favourite twice.
     */
    private void removeFavor() {
        if (sessionInfoRemoving == null) {
            return;
        }
        LogUtil.d(TAG, "cancelFav: " + sessionInfoRemoving.getName());
        mVoiceRoomManager.removeFavor(sessionInfoRemoving.getSid());
        sessionInfoRemoving = null;
    }

    private void showRemoveFavorDialog(SessionInfo sessionInfo) {
        sessionInfoRemoving = sessionInfo;
        // The dialog and its listener are built once, and removeFavor acts on whatever
        // sessionInfoRemoving was set to most recently.
        if (bottomOptionsDialog == null) {
            bottomOptionsDialog = BottomOptionsDialog.newInstance(new int[]{R.string.cancel_collect}, true,
                    new BottomOptionsDialog.OnOptionsClickListener() {
                        @Override
                        public void onOptionsClick(int i, int optionId, String s) {
                            if (optionId == R.string.cancel_collect) {
                                removeFavor();
                            }
                        }
                    });
        }
        // The isAdded check keeps a dialog that is already shown from being shown again.
        if (!bottomOptionsDialog.isAdded()) {
            bottomOptionsDialog.show(getActivity(), "bottomOptionsDialog");
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back during a pending entry cancels it: it leaves the session, restores the list and
        // consumes the back press. Otherwise the parent handles back.
        if (isEnteringSession) {
            isEnteringSession = false;
            SessionEntryManager.getInstance().leaveSession();
            mSimpleRecyclerViewController.showTarget();
            return true;
        } else {
            return super.onBackPressed();
        }
    }
}
