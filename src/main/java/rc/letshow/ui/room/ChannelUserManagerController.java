/*
 * Lets the current user manage another user in the channel: it checks whether management applies,
 * builds a bottom sheet of options from both users' roles, and sends the chosen action to the
 * client API. Both entry points start with ensureUserInfo, which caches the target uid and both
 * ChannelUser records. Everything that follows, including option handling and the dismiss
 * callback, acts on the uid from the latest of those calls. A chosen option is stored in
 * mLastOptionId. Kick-off has no action in handleOptions; it runs only when the options dialog is
 * dismissed, which opens KickOffDialogFragment.
 */
package rc.letshow.ui.room;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.AppData;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.controller.BaseController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.BottomOptionsDialog;
import rc.letshow.util.Alert;

public class ChannelUserManagerController extends BaseController implements DialogInterface.OnDismissListener {

    private static final String TAG = "ChannelUserManagerController";

    /**
     * Channel data read once from AppData in the constructor; every later lookup and API call uses
     * this object's cid and users.
     */
    private ChannelDataInfo mChannelDataInfo;

    /**
     * Target user's and own channel records, refreshed by ensureUserInfo; either may be null, and
     * both public entry points check for that before reading roles.
     */
    private ChannelUser mUserChannelUserInfo;
    private ChannelUser myChannelUserInfo;
    private long userId;

    /**
     * String resource id of the option last handled, or 0 for none; onDismiss reads it to decide
     * whether to open the kick-off screen, then resets it.
     */
    private int mLastOptionId = 0;

    /**
     * Set only by showManagerOption, so the invite alert and kick-off screen use the activity from
     * the latest call; null before the first call.
     */
    private FragmentActivity mActivity;


    public ChannelUserManagerController() {
        mChannelDataInfo = AppData.getInstance().getChannelData();
    }

    /**
     * Looks up the own user by getMyUid and the target by uid, overwriting the previous target so
     * later handlers act on this uid.
     */
    private void ensureUserInfo(long uid) {
        this.userId = uid;
        this.myChannelUserInfo = mChannelDataInfo.getUser(UserInfoManager.getInstance().getMyUid());
        this.mUserChannelUserInfo = mChannelDataInfo.getUser(uid);
    }

    /**
     * Returns false when either user is missing or the target is oneself. Example: own role 200
     * and target 100 gives true; own role 150 and target 150 gives false because the own role must
     * be strictly higher.
     */
    public boolean shouldShowManageFunc(long targetUid) {
        this.ensureUserInfo(targetUid);
        if (this.myChannelUserInfo == null || this.mUserChannelUserInfo == null) {
            return false;
        }

        if(this.myChannelUserInfo.uid == this.mUserChannelUserInfo.uid){
            return false;
        }

        int myRole = this.myChannelUserInfo.getRole();
        int targetRole = this.mUserChannelUserInfo.getRole();

        // Role 300 never manages; others need at least role 150 and a higher role than the target
        return myRole != 300 && myRole >= 150 && myRole > targetRole;
    }

    /** Whether the selected user is banned in this channel. */
    private boolean isDisableText() {
        return _clientApi.PIsDisableText(this.userId, mChannelDataInfo.cid);
    }

    /**
     * Voice counterpart of isDisableText, queried for the cached userId in the channel cid.
     */
    private boolean isDisableVoice() {
        return _clientApi.PisDisableVoice(this.userId, mChannelDataInfo.cid);
    }

    /**
     * Either ban alone counts as muted, so a user with only a text ban is offered the enable
     * option, which lifts whichever bans exist.
     */
    private boolean isDisableTalking() {
        return isDisableText() || isDisableVoice();
    }

    /**
     * Issues each disable call only for a ban not already in place; enableTalking below mirrors
     * this for lifting bans.
     */
    private void disableTalking() {
        if (!this.isDisableText()) {
            _clientApi.PDisableText(this.userId, mChannelDataInfo.cid);
        }
        if (!this.isDisableVoice()) {
            _clientApi.disableVoice(this.userId, mChannelDataInfo.cid);
        }
    }

    private void enableTalking() {
        if (this.isDisableText()) {
            _clientApi.PEnableText(this.userId, mChannelDataInfo.cid);
        }
        if (this.isDisableVoice()) {
            _clientApi.enableVoice(this.userId, mChannelDataInfo.cid);
        }
    }

    public void showManagerOption(FragmentActivity activity, long targetUid) {
        this.ensureUserInfo(targetUid);
        this.mActivity = activity;


        // Logs which record was missing and shows nothing; the role gate of shouldShowManageFunc
        // is not repeated here, and roles only choose which options appear.
        if (this.myChannelUserInfo == null || this.mUserChannelUserInfo == null) {
            LogUtil.e(TAG, "showOptionDialog error," +
                    "myChannelUserInfo:%b,mUserChannelUserInfo:%b", this.myChannelUserInfo != null, this.mUserChannelUserInfo != null);
            return;
        }

        int myRole = this.myChannelUserInfo.getRole();
        int targetRole = this.mUserChannelUserInfo.getRole();

        // Order shown: talking toggle first, then role-dependent options, and kick-off last.
        List<Integer> dialogStringRes = new ArrayList<>();

        if (this.isDisableTalking()) {
            dialogStringRes.add(R.string.channel_user_option_enable_talking);
        } else {
            dialogStringRes.add(R.string.channel_user_option_disable_talking);
        }

        // Example: target 100 and own role 200 adds remove member and add channel manager; own
        // role 255 also adds add session manager. Targets 150 or 175 get remove channel manager
        // instead. Target 200 offers removal only when own role is at least 255. Other roles of
        // 100 or more match no case and get only the toggle and kick-off.
        if (targetRole < 100) {
            if (myRole >= 200) {
                dialogStringRes.add(R.string.channel_user_option_invite_member);
            }
        } else {
            switch (targetRole) {
                case 100:
                    if (myRole >= 200) {
                        dialogStringRes.add(R.string.channel_user_option_remove_member);
                        dialogStringRes.add(R.string.channel_user_option_add_channel_manager);
                    }
                    if (myRole > 200) {
                        dialogStringRes.add(R.string.channel_user_option_add_session_manager);
                    }
                    break;
                case 150:
                case 175:
                    if (myRole >= 200) {
                        dialogStringRes.add(R.string.channel_user_option_remove_member);
                        dialogStringRes.add(R.string.channel_user_option_remove_channel_manager);
                    }
                    if (myRole > 200) {
                        dialogStringRes.add(R.string.channel_user_option_add_session_manager);
                    }
                    break;
                case 200:
                    if (myRole >= 255) {
                        dialogStringRes.add(R.string.channel_user_option_remove_session_manager);
                    }
                    break;
            }
        }

        dialogStringRes.add(R.string.channel_user_option_kick_off);

        // BottomOptionsDialog.newInstance takes an int array, so the list is copied out element by
        // element.
        int[] options = new int[dialogStringRes.size()];
        for (int i = 0; i < options.length; i++) {
            options[i] = dialogStringRes.get(i);
        }
        BottomOptionsDialog.newInstance(options, true, new BottomOptionsDialog.OnOptionsClickListener() {
            @Override
            public void onOptionsClick(int option, int stringResId, String optionText) {
                // Passes the string resource id rather than the position, because the option list
                // varies with the roles and handleOptions switches on the ids.
                handleOptions(stringResId);
            }
        }).setOnDismissListener(this).show(mActivity, "ChannelUserOptionDialog");
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Opens the kick-off screen only after the options sheet has closed; every other option
        // has already run in handleOptions.
        if (mLastOptionId == R.string.channel_user_option_kick_off) {
            KickOffDialogFragment.newInstance(userId).show(mActivity, "KickOffDialogFragment");
        }

        mLastOptionId = 0;
    }

    private void handleOptions(int option) {

        // userId comes from the last ensureUserInfo call; a non-positive id stops here before
        // mLastOptionId is set, so onDismiss does nothing.
        if (this.userId <= 0) {
            LogUtil.e(TAG, "handleOptions error:userId<=0");
            return;
        }

        // Recorded before the switch so kick-off, which has no case below, is picked up by
        // onDismiss.
        mLastOptionId = option;

        switch (option) {
            case R.string.channel_user_option_disable_talking:
                this.disableTalking();
                break;
            case R.string.channel_user_option_enable_talking:
                this.enableTalking();
                break;
            case R.string.channel_user_option_invite_member:
                // The invite is sent only from the confirm button's listener; cancel just closes
                // the alert.
                new Alert.Builder(mActivity).autoDismiss(true)
                        .title(R.string.alert_title_text)
                        .content(R.string.room_member_invite_tips)
                        .leftBtnText(R.string.cancel)
                        .rightBtnText(R.string.confirm)
                        .rightListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                _clientApi.PInviteMember(userId, "");
                            }
                        })
                        .showDialog();
                break;
            case R.string.channel_user_option_add_channel_manager:
                // 150 and 200 are the target roles that showManagerOption's switch treats as
                // channel manager and session manager.
                _clientApi.addManager(userId, 150);
                break;
            case R.string.channel_user_option_add_session_manager:
                _clientApi.addManager(userId, 200);
                break;
            case R.string.channel_user_option_remove_channel_manager:
                // Both remove-manager options make the same call; the API takes only the uid.
                _clientApi.removeManager(userId);
                break;
            case R.string.channel_user_option_remove_session_manager:
                _clientApi.removeManager(userId);
                break;
            case R.string.channel_user_option_remove_member:
                _clientApi.removeMemberByUid(userId);
                break;
        }
    }
}
