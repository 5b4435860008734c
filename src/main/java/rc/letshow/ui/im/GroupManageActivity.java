/*
 * Lets the user add, rename and remove contact groups, mirroring each change into the shared
 * ContactListManager. The manager's groups are loaded into the groups list and the groupNames set
 * and shown through the inner adapter. Taps lead either to a slide-in InputFragment for add or
 * rename, or to a confirm alert for remove. The isAdd and renamePosition fields carry the mode
 * from showInputDialog to the input callback, so each callback reads the values of the call that
 * opened it. The two fixed groups are listed but cannot be edited or deleted.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.fragments.InputFragment;
import rc.letshow.ui.im.model.GroupInfo;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.util.Alert;
import rc.letshow.util.TipHelper;

public class GroupManageActivity extends ParentActivity implements View.OnClickListener {
    private ContactListManager contactListManager;

    /**
     * Names of the loaded groups, used to reject a name that already exists; add and rename insert
     * the new name, while rename and remove drop the old one.
     */
    private Set<String> groupNames = new HashSet<>();
    private List<GroupInfo> groups = new ArrayList<>();
    private GroupsAdapter adapter;
    private InputFragment inputFragment;
    private boolean isAdd = false;
    /**
     * Index in groups of the entry being renamed; only read when isAdd is false.
     */
    private int renamePosition;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.act_group_manager);
        setTitle(R.string.group_manager);
        contactListManager = ContactListManager.ins();
        initView();

    }

    private void initView() {

        $(R.id.btn_add_group).setOnClickListener(this);
        RecyclerView rcv_groups = (RecyclerView) $(R.id.rcv_groups);
        adapter = new GroupsAdapter();
        adapter.setData(getGroups());
        rcv_groups.setAdapter(adapter);
        rcv_groups.setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * Replaces the groups field with the manager's list and records each name in groupNames; the
     * set is not cleared first.
     */
    private List<GroupInfo> getGroups() {
        groups = contactListManager.getGroups();
        for (GroupInfo groupInfo : groups) {
            groupNames.add(groupInfo.group);
        }
        return groups;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_group) {
            // The position argument is not used in add mode.
            showInputDialog(true, 0);
        }

    }

    public class GroupsAdapter extends BaseRecyclerAdapter<GroupInfo> implements View.OnClickListener {
        @Override
        public int getItemResId(int position) {
            return R.layout.item_group_manger;
        }

        @Override
        public void onBindHolder(Holder holder, GroupInfo data, int position) {
            ImageButton delBtn = (ImageButton) holder.getView(R.id.ibtn_del);
            TextView tvGroup = (TextView) holder.getView(R.id.tv_group);
            tvGroup.setText(data.group);
            // the two fixed groups (ids 9999 and -9999) can be neither renamed nor removed
            if (data.groupId == 9999
                    || data.groupId == -9999) {
                tvGroup.setEnabled(false);
                delBtn.setEnabled(false);
                delBtn.setVisibility(View.INVISIBLE);
            } else {
                tvGroup.setEnabled(true);
                delBtn.setEnabled(true);
                delBtn.setVisibility(View.VISIBLE);
            }
            // The holder is stored as the tag so the shared onClick below can look up the row's
            // current position.
            tvGroup.setTag(holder);
            tvGroup.setOnClickListener(this);
            delBtn.setTag(holder);
            delBtn.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A negative position is ignored, and a tap on either fixed group returns here too,
            // repeating the bind-time rule.
            int position = getPosition((Holder) v.getTag());
            if (position < 0) {
                return;
            }
            GroupInfo gi = getItem(position);
            if (gi.groupId == 9999
                    || gi.groupId == -9999) {
                return;
            }

            int id = v.getId();
            if (id == R.id.ibtn_del) {
                showRemoveConfirmDialog(position);

            } else if (id == R.id.tv_group) {
                showInputDialog(false, position);

            }

        }
    }

    /**
     * Each call builds a new InputFragment over the activity content. The fragment goes on the
     * back stack so finishMe can close it with popBackStack.
     */
    public void showInputDialog(boolean isAdd, int renamePosition) {
        this.isAdd = isAdd;
        this.renamePosition = renamePosition;
        inputFragment = InputFragment.createIns(R.string.add_group);
        inputFragment.setCallBack(new InputFragment.CallBack() {
            @Override
            public void onInitView(EditText et_content, TextView tv_title) {
                // The fragment was created with the add title, so rename mode swaps it here.
                tv_title.setText(GroupManageActivity.this.isAdd ? R.string.add_group : R.string.rename_group);
                et_content.setHint(R.string.input_group_name);
            }

            @Override
            public boolean doneInput(String s) {
                // Empty input changes nothing and returns true; a name already in groupNames shows
                // a tip and returns false. The check is an exact, case-sensitive match.
                if (s.length() == 0) return true;
                if (groupNames.contains(s)) {
                    TipHelper.showShort(R.string.group_exist);
                    return false;
                }

                if (GroupManageActivity.this.isAdd) {
                    GroupInfo newGroup = new GroupInfo();
                    newGroup.group = s;
                    // keep the list sorted between the first and the last fixed group
                    int index = 1;
                    int lastIndex = groups.size() - 1;
                    // Finds the first entry from index 1 whose name is not less than s. Example:
                    // with [fixedA, b, d, fixedZ], lastIndex is 3; adding c passes b, stops at d
                    // and inserts at 2. If no name compares greater, index ends at lastIndex, just
                    // before the last entry.
                    for (; index < lastIndex; index++) {
                        if (s.compareTo(groups.get(index).group) <= 0) {
                            break;
                        }
                    }
                    groups.add(index, newGroup);
                    adapter.notifyItemInserted(index);
                    contactListManager.addGroup(newGroup);
                } else if (GroupManageActivity.this.renamePosition > 0) {
                    GroupInfo group = groups.get(GroupManageActivity.this.renamePosition);
                    String oldName = group.group;
                    group.group = s;
                    Collections.sort(groups);
                    contactListManager.renameGroup(oldName, s, group.getMemberIds());
                    adapter.notifyDataSetChanged();
                    groupNames.remove(oldName);
                }
                // Runs in both modes so the new name cannot be used again.
                groupNames.add(s);
                return true;
            }

            @Override
            public void finishMe() {
                getSupportFragmentManager().popBackStack();
            }

            @Override
            public void onDestroy() {

            }
        });

        // The custom animations slide the input screen in and out, and commitAllowingStateLoss
        // lets the transaction run even after the activity state has been saved.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(
                        R.anim.slide_left_in,
                        R.anim.slide_right_out,
                        R.anim.slide_left_in,
                        R.anim.slide_right_out
                )
                .add(android.R.id.content, inputFragment, "inputFragment")
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * The position is fixed when the alert is built and used when the right button is pressed; the
     * group leaves the adapter and the manager, and its name becomes free again.
     */
    public void showRemoveConfirmDialog(final int position) {
        new Alert.Builder(context).autoDismiss(true).content(R.string.group_remove_warning)
                .rightListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GroupInfo group = adapter.getItem(position);
                        adapter.remove(position);
                        contactListManager.removeGroup(group);
                        groupNames.remove(group.group);
                    }
                }).showDialog();
    }

    @Override
    public void onBackPressed() {
        // While the input screen is attached, Back closes it through the fragment instead of
        // leaving the activity.
        if (inputFragment != null && inputFragment.isAdded()) {
            inputFragment.finish();
        } else {
            super.onBackPressed();
        }
    }
}
