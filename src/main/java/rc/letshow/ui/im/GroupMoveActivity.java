/*
 * Shows the contact groups as a single-choice list and then either moves one user into the chosen
 * group or returns the chosen group to the caller. start opens move mode for a user id, and
 * startForGetGroup opens pick mode with a preselected group id and expects a result. curGroupId
 * holds the group the screen opened with. finish compares the current selection against it to
 * decide whether to just close, return a result, or ask whether to save the move.
 */
package rc.letshow.ui.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.model.UserInfo;
import rc.letshow.controller.SimpleRecyclerViewController;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.adapter.SimpleChooseAdapter;
import rc.letshow.ui.im.model.GroupInfo;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.util.Alert;
import rc.letshow.util.TipHelper;

public class GroupMoveActivity extends ParentActivity implements View.OnClickListener {
    private ContactListManager contactListManager;
    /**
     * Starting group; stays 9999 in pick mode when the caller passes no groupId extra.
     */
    private int curGroupId = 9999;
    private UserInfo userInfo;
    private SimpleChooseAdapter<GroupInfo> adapter;
    private boolean isJustGetGroupName = false;

    public static void start(int userId, Activity context) {
        Intent intent = new Intent(context, GroupMoveActivity.class);
        intent.putExtra("uid", userId);
        context.startActivity(intent);
    }

    public static void startForGetGroup(Activity context, int groupId, int requestCode) {
        Intent intent = new Intent(context, GroupMoveActivity.class);
        intent.putExtra("isJustGetGroupName", true);
        intent.putExtra("groupId", groupId);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.simple_recyclerview);
        setTitle(R.string.group_move);
        isJustGetGroupName = getIntent().getBooleanExtra("isJustGetGroupName", false);
        contactListManager = ContactListManager.ins();
        showRight(true);
        if (isJustGetGroupName) {
            setRightText(R.string.confirm);
            curGroupId = getIntent().getIntExtra("groupId", curGroupId);
        } else {
            setRightText(R.string.save);
            int userId = getIntent().getIntExtra("uid", 0);
            userInfo = contactListManager.getUserInfoByUid(userId);
            // Without a matching user there is nothing to move. The adapter is still null here, so
            // the overridden finish throws inside its try and falls back to a plain close.
            if (userInfo == null) {
                TipHelper.showShort(R.string.uid_empty);
                finish();
                return;
            } else {
                curGroupId = userInfo.groupId;
            }

        }
        initView();
    }

    private void initView() {
        SimpleRecyclerViewController c = new SimpleRecyclerViewController(contentView);
        // The adapter must exist before getGroups runs, because getGroups marks the preselected
        // row on it.
        adapter = new SimpleChooseAdapter<>();
        adapter.setData(getGroups());
        c.setAdapter(adapter);
        c.setLayoutManager(new LinearLayoutManager(context));
        c.showList();
        tvRight.setOnClickListener(this);
    }

    private List<GroupInfo> getGroups() {
        // Copies into a new list, so dropping the last entry leaves the manager's list as it was.
        List<GroupInfo> groups = new ArrayList<>();
        groups.addAll(contactListManager.getGroups());
        // the trailing group with id -9999 is not offered as a target
        if (groups.size() > 1 && groups.get(groups.size() - 1).groupId == -9999) {
            groups.remove(groups.size() - 1);
        }

        // Selects the first group whose id equals curGroupId; if none matches, no row is
        // preselected.
        for (int i = 0, size = groups.size(); i < size; i++) {
            if (groups.get(i).groupId == curGroupId) {
                adapter.setSelected(i);
                break;
            }
        }

        return groups;
    }


    @Override
    public void onClick(View v) {
        if (isJustGetGroupName) {
            setGroupResult();
        } else {
            moveToSelectedGroup();
        }
    }

    public void setGroupResult() {
        GroupInfo groupInfo = adapter.getSelectedItem();
        Intent intent = new Intent();
        // The 9999 group is returned with an empty name, though its id is still returned.
        if (groupInfo.groupId == 9999) {
            intent.putExtra("groupName", "");
        } else {
            intent.putExtra("groupName", groupInfo.group);
        }
        intent.putExtra("groupId", groupInfo.groupId);
        setResult(RESULT_OK, intent);
        // super.finish skips the overridden finish, which would otherwise compare the selection
        // again.
        super.finish();
    }

    public void moveToSelectedGroup() {
        GroupInfo groupInfo = adapter.getSelectedItem();
        contactListManager.setToGroup(userInfo, groupInfo);
        super.finish();
    }

    @Override
    public void finish() {
        try {
            // An unchanged selection just closes. In pick mode a changed selection is returned as
            // if confirmed. In move mode the user is asked whether to save: yes moves the user, no
            // closes without moving. Any exception, such as a null selection or adapter, closes
            // the screen directly.
            if (adapter.getSelectedItem().groupId == curGroupId) {
                super.finish();
            } else {
                if (isJustGetGroupName) {
                    setGroupResult();
                    return;
                }
                new Alert.Builder(this).autoDismiss(true).content(R.string.info_is_dirty)
                        .leftBtnText(R.string.no).rightBtnText(R.string.yes)
                        .rightListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                moveToSelectedGroup();
                            }
                        }).leftListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupMoveActivity.super.finish();
                    }
                }).showDialog();
            }
        } catch (Exception e) {
            super.finish();
        }
    }
}
