/*
 * Lets the user send a friend validation request to the person in the InviteInfo passed as the
 * "info" extra, with a message, a remark and an optional group. The Send button in the title bar
 * calls validateFriend, which refuses the user's own uid, passes all fields to IMMsgManager and
 * closes the screen. onClick opens GroupMoveActivity to pick a group, and onActivityResult stores
 * the chosen name and id, which the next send uses.
 */
package rc.letshow.ui.im;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.ParentActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.im.model.InviteInfo;
import rc.letshow.ui.im.utils.IMMsgManager;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.TipHelper;

public class ValidateFriends extends ParentActivity {
    private InviteInfo mInviteInfo;
    private EditText mEt ;
    private EditText edtRemark;
    private TextView tvGroup;
    /**
     * Group name sent with the request; it stays empty for the default group and is changed only
     * in onActivityResult.
     */
    private String group = "";
    /**
     * Passed to the group picker as the current selection and reset from its result; stays 9999
     * until another group is picked.
     */
    private int groupId = 9999;
    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.im_validate_layout);
        mInviteInfo = getIntent().getParcelableExtra("info");
        // Without an invite there is no target, so the screen closes; the return skips all view
        // setup, so the Send button is never wired.
        if(mInviteInfo==null){
            finish();
            return ;
        }
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.send);
        tvRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				validateFriend();
			}
		});
        mEt = (EditText) findViewById(R.id.im_validate_friends_et);
        setTitle(R.string.validate_friend);
        edtRemark = $(R.id.edt_remark);
        tvGroup = $(R.id.tv_group);
    }

    private void validateFriend() {
        PersonInfo myInfo = UserInfoManager.getInstance().getMyInfo();
        if(myInfo!=null){
            // Sending a request to one's own uid is refused with a tip and the screen stays open.
            if(myInfo.getUid()==mInviteInfo.uid){
                TipHelper.showShort(R.string.search_forbid_me, Gravity.CENTER);
                return ;
            }
            String remark = edtRemark.getText().toString();
            // Arguments in order: target uid, remark, group name (empty for the default group),
            // target account and nick, own account and nick, then the validation message typed in
            // mEt.
            IMMsgManager.getInstance().validateFriend(mInviteInfo.uid,remark,group,mInviteInfo.account,mInviteInfo.nick,myInfo.getAccount(),myInfo.getNick(),mEt.getText().toString());
            TipHelper.showShort(R.string.send_validate_friends_info, Gravity.CENTER);
            // RESULT_OK tells the caller that a request was sent.
            setResult(RESULT_OK);
            finish();
            return ;
        }
        // Reached only when no own profile is loaded; nothing is sent and the screen stays open.
        TipHelper.showShort(R.string.uinfo_empty, Gravity.CENTER);
    }

    public void onClick(View view) {
        // The request code 0x1234 must match the case in onActivityResult, or the picked group is
        // ignored.
        GroupMoveActivity.startForGetGroup(this, groupId, 0x1234);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0x1234:
                // A cancelled pick or missing data keeps the previous group.
                if (resultCode == RESULT_OK && data != null) {
                    group = data.getStringExtra("groupName");
                    // A missing "groupId" extra falls back to 9999, which then resets the choice
                    // to the default group.
                    groupId = data.getIntExtra("groupId", 9999);
                    // 9999 marks the default friend group
                    if (AppUtils.isEmpty(group) || groupId == 9999) {
                        group = "";
                        tvGroup.setText(R.string.contact_my_friend);
                    } else {
                        tvGroup.setText(group);
                    }
                }
                break;
        }
    }
}
