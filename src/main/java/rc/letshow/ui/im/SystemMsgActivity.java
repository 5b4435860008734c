/*
 * Shows the signed-in user's system notices, read first from a per-user local table and then
 * topped up from the server. loadData queries the table on a background task, newest id first,
 * fills the adapter on the UI thread, then calls getData. getData asks the server for notices
 * after lastId, puts new ones in front, saves them and stores the new highest id in Configure.
 * Single delete, clear-all and the 2104 event keep the list, the table and the latest-notice
 * preview sent through ChatMsgManager in step. While open, the screen registers as reading the
 * system conversation; on destroy it undoes that and zeroes the system entry's unread count.
 */
package rc.letshow.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import rc.letshow.Configure;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.db.DaoManager;
import rc.letshow.ui.db.SystemMsgInfoDao;
import rc.letshow.ui.dialog.ListDialogFragment;
import rc.letshow.ui.im.model.RecordListInfo;
import rc.letshow.ui.im.model.SystemMsgInfo;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.util.AppUtils;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.ResourceUtils;
import rc.letshow.util.Response;
import rc.letshow.util.TipHelper;

public class SystemMsgActivity extends ParentActivity {

    private SimpleRecyclerViewController recCtr;
    private SystemMsgAdapter adapter;
    /**
     * Highest notice id known so far: -1 until read from Configure, then sent as notifyLastId and
     * used to drop notices already held.
     */
    private long lastId = -1;

    private DaoManager daoManager;

    private ListDialogFragment mDialogFragment;
    /**
     * Selects the per-user notice table in every DAO call, so it must be positive; otherwise the
     * screen closes during create.
     */
    private long myUid = 0;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.simple_recyclerview);
        setTitle(R.string.system_msg);

        EventBus.getDefault().register(this);
        // Marks the system conversation as the one being read; onActivityDestroy resets it to -1.
        ChatMsgManager.ins().setReadingWith(ChatMsgManager.UID_SYSTEM);
        // Starts from the persisted id, so the server is asked only for newer notices even if the
        // local table turns out empty.
        lastId = Configure.ins().getLastSysMsgId();
        myUid = UserInfoManager.getInstance().getMyUid();
        // Returning here skips initView, so recCtr and adapter stay unset.
        if (myUid <= 0) {
            LogUtil.d("FCM","myuid empty");
            TipHelper.showAppErrorTip();
            finish();
            return;
        }

        Intent intent = getIntent();
        // A launching intent that carries a url opens that page with its title and token flag;
        // onNewIntent does the same when this activity is reused.
        if (intent != null && AppUtils.isNotEmpty(intent.getStringExtra("url"))) {
            AppUtils.openWeb(intent.getStringExtra("url"), intent.getStringExtra("title"),
                    intent.getBooleanExtra("isNeedToken", false));
        }
        daoManager = DaoManager.ins();
        initView();

        loadData();
        tvRight.setText(R.string.clear);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The table delete runs on a background task while the list empties at once on the
                // UI thread. Sending "" clears the latest-notice preview.
                TaskManager.getInstance().submit(new Runnable() {
                    @Override
                    public void run() {
                        daoManager.getDaoSession().getSystemMsgInfoDao(myUid).deleteAll();
                    }
                });
                adapter.clear();
                adapter.notifyDataSetChanged();
                recCtr.showEmpty();
                tvRight.setEnabled(false);
                ChatMsgManager.ins().notifyNewSysMsg("");
            }
        });
        tvRight.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && AppUtils.isNotEmpty(intent.getStringExtra("url"))) {
            AppUtils.openWeb(intent.getStringExtra("url"), intent.getStringExtra("title"),
                    intent.getBooleanExtra("isNeedToken", false));
        }
    }

    public void onEventMainThread(ShowEvent event) {
        // Event 2104 forces a full reload: the adapter is emptied, the table reread and the server
        // asked again.
        if (event.type == 2104) {
            adapter.clear();
            loadData();
        }
    }

    private void loadData() {
        recCtr.showLoading();
        tvRight.setEnabled(false);

        TaskManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                // Ordering by id descending puts the newest notice at index 0, which is why its id
                // becomes lastId below.
                final List<SystemMsgInfo> msgInfos = daoManager.getDaoSession().getSystemMsgInfoDao(myUid).queryBuilder()
                        .orderDesc(SystemMsgInfoDao.Properties.Id)
                        .list();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AppUtils.isNotEmpty(msgInfos)) {
                            // Stored notices are always shown without the new badge; only those
                            // fetched in this session are marked new.
                            lastId = msgInfos.get(0).id;
                            for (SystemMsgInfo info : msgInfos) {
                                info.isNew = false;
                            }
                            adapter.addAll(msgInfos);
                            adapter.notifyDataSetChanged();
                        }
                        // The server is queried only after local rows are in the adapter and
                        // lastId is raised, so fetched notices go in front of them without
                        // duplicates.
                        getData();
                    }
                });
            }
        });
    }

    private void saveToDb(final List<SystemMsgInfo> msgList) {
        TaskManager.getInstance().submit(new Runnable() {
            @Override
            public void run() {
                SystemMsgInfoDao daoSystemMsgInfo = daoManager.getDaoSession().getSystemMsgInfoDao(myUid);
                // insertOrReplace lets a notice with an existing id overwrite its row, and the
                // table's new row count is then recorded through updateTableInfo.
                daoSystemMsgInfo.insertOrReplaceInTx(msgList);
                daoManager.updateTableInfo(daoSystemMsgInfo.getTablename(), (int) daoSystemMsgInfo.count());
            }
        });
    }

    private void initView() {
        recCtr = new SimpleRecyclerViewController(contentView);
        recCtr.setBackground(R.color.x_bg_white);
        recCtr.setLayoutManager(new LinearLayoutManager(this));
        recCtr.setLinearDivider(R.drawable.divider_a,false,true);
        recCtr.setEmptyText(R.string.tip_no_msg);
        recCtr.setEmptyImg(R.drawable.tip_no_msg);
        // Retry from the error view only refetches from the server; it does not reread the local
        // table.
        recCtr.setErrorClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recCtr.showLoading();
                getData();
            }
        });

        adapter = new SystemMsgAdapter();
        recCtr.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                SystemMsgInfo info = adapter.getItem(position);
                // isNeedToken equal to 1 asks openWeb to pass the login token. Rows without a
                // detail_url only lose their badge.
                if (AppUtils.isNotEmpty(info.detail_url)) {
                    AppUtils.openWeb(info.detail_url, info.title, info.isNeedToken == 1);
                }
                if (info.isNew) {
                    info.isNew = false;
                    adapter.notifyItemChanged(position);
                }
            }

            @Override
            public boolean onLongClick(View view, int position) {
                // The dialog is built once. Later long presses only move it to the new row with
                // setPosition, and the click callback uses subPos as the adapter index of the row
                // to delete.
                if (mDialogFragment == null) {
                    mDialogFragment = ListDialogFragment.newFragment(new String[]{
                            ResourceUtils.getString(R.string.delete)
                    }, position, new ListDialogFragment.OnListItemListener() {
                        @Override
                        public void onClick(View v, int position, int subPos) {
                            SystemMsgInfo entity = adapter.getItem(subPos);
                            adapter.remove(subPos);
                            // Unlike clear-all, this delete runs on the calling thread rather than
                            // on a background task.
                            daoManager.getDaoSession().getSystemMsgInfoDao(myUid).delete(entity);
                            if (adapter.getDataCount() == 0) {
                                recCtr.showEmpty();
                                ChatMsgManager.ins().notifyNewSysMsg("");
                            } else if (subPos == 0) {
                                ChatMsgManager.ins().notifyNewSysMsg(adapter.getItem(0).text);
                            }
                        }
                    });
                } else {
                    mDialogFragment.setPosition(position);
                }
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(mDialogFragment, "ListDialogFragment");
                ft.commitAllowingStateLoss();
                return true;
            }
        });
    }

    private void getData() {
        String params = "";
        params = HttpUtil.addParam(params, "cmd", "PGetRcNotify");
        // The token tail is appended before base64 encoding, so the whole query, including
        // notifyLastId, is encoded into the URL path.
        params = HttpUtil.addParam(params, "notifyLastId", "" + lastId);
        params = HttpUtil.base64Encode(ClientApi.addUrlTokenTail(params));
        String url = URL_API.BASE + params;
        HttpJsonTask sysTask = new HttpJsonTask(4113, url);
        sysTask.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int requestId, JSONObject jResult) {
                Response response = new Response(jResult);
                LogUtil.d("SystemMsgActivity", "HttpResponse_PGetRcNotify: %s", response.result);
                if (response.isSuccess()) {
                    List<SystemMsgInfo> newList = response.getListFrom(SystemMsgInfo.class, "data.list");
                    if (AppUtils.isNotEmpty(newList)) {
                        LinkedList<SystemMsgInfo> needToSaveDb = new LinkedList<>();
                        for (SystemMsgInfo info : newList) {
                            // The loop expects the server list newest first and stops at the first
                            // id not above lastId. For example, with lastId 40 and ids 43, 42, 40,
                            // 39, it keeps 43 and 42, and lastId becomes 43.
                            if (info.id <= lastId) {
                                break;
                            }
                            info.isNew = true;
                            needToSaveDb.add(info);
                        }
                        if (needToSaveDb.size() > 0) {
                            // Inserting at 0 keeps the newest notices on top, matching the
                            // descending order of the stored rows.
                            adapter.addAll(0, needToSaveDb);
                            adapter.notifyDataSetChanged();
                            // The first element of the kept list is the highest new id, because
                            // the loop preserves the server's newest-first order.
                            lastId = needToSaveDb.peek().id;
                            saveToDb(needToSaveDb);
                        }
                    }
                    // Saved on every successful response, even when nothing new arrived, so the
                    // next open starts from the same point.
                    Configure.ins().setLastSysMsgId(lastId);
                    if (adapter.getDataCount() == 0) {
                        recCtr.showEmpty();
                        ChatMsgManager.ins().notifyNewSysMsg("");
                        tvRight.setEnabled(false);
                    } else {
                        recCtr.showList();
                        // Scrolls to the top so the newest notice is visible after new items are
                        // prepended.
                        recCtr.getRecyclerView().scrollToPosition(0);
                        tvRight.setEnabled(true);
                        ChatMsgManager.ins().notifyNewSysMsg(adapter.getItem(0).text);
                    }
                } else {
                    tvRight.setEnabled(false);
                    // With nothing on screen the error view offers a retry; with rows already
                    // shown they stay, and only a toast with the response code appears.
                    if (adapter.getDataCount() == 0) {
                        recCtr.showError();
                    } else {
                        TipHelper.showShort(getString(R.string.get_new_sys_msg_err, response.code));
                    }
                }
            }
        });
        TaskManager.getInstance().addTask(sysTask);
    }

    @Override
    protected void onActivityDestroy() {
        // Removing task 4113 keeps a pending fetch from answering into a destroyed screen.
        TaskManager.getInstance().delTask(4113);
        EventBus.getDefault().unregister(this);
        ChatMsgManager.ins().setReadingWith(-1);
        clearSysMsgUnread();
        super.onActivityDestroy();
    }

    private void clearSysMsgUnread() {
        // Only the first list entry with the system uid is updated. Event 2068 is posted so other
        // screens can refresh the unread count.
        for (RecordListInfo item : ChatMsgManager.ins().getMsgList()) {
            if (item.uid == ChatMsgManager.UID_SYSTEM) {
                item.unRead = 0;
                ChatMsgManager.ins().updateUnreadInDb(item.uid, 0);
                EventBus.getDefault().post(new ShowEvent(2068, null));
                break;
            }
        }
    }

    /**
     * Binds one notice per row. It falls back to the default icon and title when those are empty,
     * shows the new badge from isNew, and shows the go marker only when a detail_url exists.
     */
    public class SystemMsgAdapter extends BaseRecyclerAdapter<SystemMsgInfo> {

        @Override
        public void onBindHolder(Holder holder, SystemMsgInfo systemMsgInfo, int position) {
            ImageView ivIcon = holder.getView(R.id.iv_icon);
            TextView tvTitle = holder.getView(R.id.tv_title);
            TextView tvText = holder.getView(R.id.tv_text);
            TextView tvTime = holder.getView(R.id.tv_time);
            TextView tvNew = holder.getView(R.id.tv_new);
            TextView tvGo = holder.getView(R.id.tv_go);

            if (AppUtils.isEmpty(systemMsgInfo.icon)) {
                ivIcon.setImageResource(R.drawable.ic_sys_msg);
            } else {
                ImageLoader.getInstance().displayImage(systemMsgInfo.icon, ivIcon);
            }
            if (AppUtils.isEmpty(systemMsgInfo.title)) {
                tvTitle.setText(R.string.system_msg);
            } else {
                tvTitle.setText(systemMsgInfo.title);
            }
            tvText.setText(systemMsgInfo.text);

            tvTime.setText(formatTime(systemMsgInfo.record_time));

            if (systemMsgInfo.isNew) {
                tvNew.setVisibility(View.VISIBLE);
            } else {
                tvNew.setVisibility(View.GONE);
            }

            if (AppUtils.isNotEmpty(systemMsgInfo.detail_url)) {
                tvGo.setVisibility(View.VISIBLE);
            } else {
                tvGo.setVisibility(View.GONE);
            }
        }

        private String formatTime(String time) {
            try {
                // record_time is seconds since the epoch, multiplied by 1000 for Calendar. A null
                // or non-numeric value throws, is caught below, and shows an empty time.
                long millis = Long.parseLong(time) * 1000;
                Calendar date = Calendar.getInstance();
                date.setTimeInMillis(millis);

                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(System.currentTimeMillis());

                // Within the same year the day-of-year gap picks the format: 0 gives time only, 1
                // gives the yesterday prefix, and anything else gives month/day. For example,
                // today day 100 and notice day 99 give the yesterday form. A notice from another
                // year, even the previous day across New Year, shows the full date.
                if (today.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
                    switch (today.get(Calendar.DAY_OF_YEAR) - date.get(Calendar.DAY_OF_YEAR)) {
                        case 0:
                            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date.getTime());
                        case 1:
                            return new SimpleDateFormat(getString(R.string.yesterday) + "  HH:mm", Locale.getDefault()).format(date.getTime());
                        default:
                            return new SimpleDateFormat("M/d  HH:mm", Locale.getDefault()).format(date.getTime());
                    }
                } else {
                    return new SimpleDateFormat("yyyy/M/d  HH:mm", Locale.getDefault()).format(date.getTime());
                }
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        public int getItemResId(int viewType) {
            // Every row uses the same item layout, so viewType is ignored.
            return R.layout.im_system_msg_item;
        }
    }
}
