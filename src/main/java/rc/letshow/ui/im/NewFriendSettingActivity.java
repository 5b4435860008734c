/*
 * Screen for accepting a friend request. It reads the requester's uid from the launching intent,
 * lets the user type a remark and pick a contact group through a second screen, then on confirm
 * sends the acceptance with that remark and group and closes. The chosen group comes back through
 * onActivityResult under request code 4660 and is held in group and groupId until confirm.
 */
package rc.letshow.ui.im;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rc.letshow.api.WidgetApp;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;

public class NewFriendSettingActivity extends ParentActivity implements View.OnClickListener {
    private int uid;
    private String group = "";
    /**
     * 9999 stands for no group chosen; a result carrying it resets the label to the default text
     * and sends an empty group name.
     */
    private int groupId = 9999;
    private EditText edtRemark;
    private TextView tvGroup;

    public static void start(Activity activity, int uid) {
        Intent intent = new Intent(activity, NewFriendSettingActivity.class);
        intent.putExtra("uid", uid);
        activity.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);

        setContentView(R.layout.im_validate_layout);
        gone(R.id.im_validate_search_part);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.confirm);
        tvRight.setOnClickListener(this);
        setTitle(R.string.add_friends);
        edtRemark = $(R.id.edt_remark);
        tvGroup = $(R.id.tv_group);
        this.uid = getIntent().getIntExtra("uid", 0);
        // A missing extra reads as 0, so an absent or non-positive uid closes the screen before
        // anything can be sent.
        if (uid <= 0) {
            TipHelper.showShort(R.string.uid_empty);
            finish();
            return;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_title_right:
                acceptFriend();
                break;
            case R.id.box_select_group: {
                // The current groupId goes to the picker, and the request code 4660 must match the
                // one checked in onActivityResult.
                GroupMoveActivity.startForGetGroup(this, groupId, 4660);
            }
            break;

        }
    }

    private void acceptFriend() {
        String remark = edtRemark.getText().toString();
        // group stays "" unless a named, non-9999 group was returned, and the last argument is
        // always empty here.
        WidgetApp.getInstance().getApiCore().getImApi().acceptFriendRequest(uid, remark, group, "");
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 4660 && resultCode == RESULT_OK && data != null) {
            group = data.getStringExtra("groupName");
            groupId = data.getIntExtra("groupId", 9999);
            // Either a missing name or the 9999 id falls back to an empty group, so a half-filled
            // result is never sent as a group.
            if (AppUtils.isEmpty(group) || groupId == 9999) {
                group = "";
                tvGroup.setText(R.string.contact_my_friend);
            } else {
                tvGroup.setText(group);
            }
        }
    }

}
