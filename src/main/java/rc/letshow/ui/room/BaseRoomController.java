/*
 * Coordinates a room's handlers and its room-level dialogs. The constructor registers with
 * LifeCycle and EventBus, and onDestroy undoes both, so onDestroy must run once for each instance.
 * init stores the activity and the handler array. Lifecycle calls then go to each non-null handler
 * in array order, while back presses and activity results stop at the first handler that consumes
 * them. Bus events trigger an exit, an exit confirmation, a kick-off notice or an invite prompt.
 * Kick-off and invite dialogs requested between onSaveInstanceState and onResumeFragments are
 * stored and shown on resume.
 */
package rc.letshow.ui.room;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;

import rc.letshow.AppData;
import rc.letshow.LifeCycle;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.model.InviteInfo;
import rc.letshow.api.model.channel.KickoffInfo;
import rc.letshow.controller.BaseController;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.util.Alert;

public class BaseRoomController extends BaseController {
    public static final String TAG = "BaseRoomController";

    /**
     * Set in init and cleared in onDestroy; the kick-off and invite dialogs return early while it
     * is null.
     */
    protected BaseRoomActivity mBaseRoomActivity;

    /**
     * SubViewHandler数组集合
     */
    protected IBaseRoomHandler[] mSimpleLifeCycleHandlers;
    /**
     * True from onSaveInstanceState until onResumeFragments; while true, kick-off and invite
     * requests are stored instead of shown.
     */
    protected boolean isOnSaveInstanceState = false;

    private AlertDialog mKickoffDialog = null;
    private AlertDialog mInviteDialog = null;
    private AlertDialog exitAlert;

    /**
     * Pending requests held while state is saved. A second request before resume overwrites the
     * first, so only the latest of each kind is shown.
     */
    private KickoffInfo mKickoffInfo;
    private InviteInfo mInviteInfo;


    public BaseRoomController() {
        // Event delivery starts here, before init, so events can arrive while mBaseRoomActivity is
        // still null.
        LifeCycle.Track(TAG, this);
        EventBus.getDefault().register(this);
    }


    /**
     * roomHandlers may be a null array, and null entries are skipped. Each handler's onCreate is
     * called in array order.
     */
    public void init(BaseRoomActivity baseRoomActivity, Bundle savedInstanceState, IBaseRoomHandler... roomHandlers) {

        mBaseRoomActivity = baseRoomActivity;
        mSimpleLifeCycleHandlers = roomHandlers;
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                if (null != roomViewHandler) {
                    roomViewHandler.onCreate(baseRoomActivity);
                }
            }
        }
    }

    /**
     * 根据clazz返回具体handler
     *
     * @param clazz handler class类
     * @return IBaseRoomHandler 返回clazz注册的Handler
     */
    public <T> T getRoomHandler(Class<T> clazz) {
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                // Uses exact class equality, not instanceof, so subclasses of clazz are not
                // matched; the unchecked cast relies on this.
                if (roomViewHandler != null && roomViewHandler.getClass().equals(clazz)) {
                    return (T) roomViewHandler;
                }
            }
        }
        return null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                if (null != roomViewHandler) {
                    roomViewHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

    public boolean onBackPressed() {
        boolean consumed = false;
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                // The first handler returning true wins, and later handlers are not asked.
                if ((null != roomViewHandler) && roomViewHandler.onBackPressed()) {
                    consumed = true;
                    break;
                }
            }
        }
        return consumed;
    }

    public void exitRoom() {
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                if (null != roomViewHandler) {
                    // Handlers are told about the exit before the channel is left and the activity
                    // finishes.
                    roomViewHandler.onExitRoom();
                }
            }
        }

        _clientApi.PLeaveChannel();
        mBaseRoomActivity.finish();
    }

    public void accepteInviteMember() {
        // Uses the sid of the current channel at the time of the call.
        _clientApi.PAccepteInviteMember(AppData.getInstance().getChannelData().sid);
    }

    public void rejectInviteMember() {
        _clientApi.PRejectInviteMember(AppData.getInstance().getChannelData().sid);
    }


    public void onEventMainThread(UIEvent event) {
        // Type 5001 exits at once. Type 5012 shows the exit confirmation, and event.data must be a
        // String message.
        if (5001 == event.type) {
            exitRoom();
        } else if (5012 == event.type) {
            showExitRoomDialog((String) event.data);
        }
    }

    public void onEventMainThread(ClientEvent clientEvent) {
        // For 1017, data is a uid and tag the KickoffInfo, and only a kick aimed at the current
        // user shows the dialog. For 1043, data is an InviteInfo, and only an invite for the
        // current channel's sid is shown.
        if (clientEvent.type == 1017) {
            long uid = (long) clientEvent.data;
            if (uid == UserInfoManager.getInstance().getMyUid()) {
                showKickoffDialog((KickoffInfo) clientEvent.tag);
            }
        } else if (clientEvent.type == 1043) {
            InviteInfo info = (InviteInfo) clientEvent.data;
            if (info.sid == AppData.getInstance().getChannelData().sid) {
                showInviteDialog(info);
            }
        }
    }


    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean consumed = false;
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                // Same first-consumer-wins rule as onBackPressed; false lets the activity fall
                // back to its base handling.
                if (null != roomViewHandler && roomViewHandler.onActivityResult(requestCode, resultCode, data)) {
                    consumed = true;
                    break;
                }
            }
        }
        return consumed;
    }

    public void resume() {
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                if (null != roomViewHandler) {
                    roomViewHandler.onResume();
                }
            }
        }
    }

    public void onPause() {
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                if (null != roomViewHandler) {
                    roomViewHandler.onPause();
                }
            }
        }
    }

    public void onStop() {
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                if (null != roomViewHandler) {
                    roomViewHandler.onStop();
                }
            }
        }
    }

    public void onDestroy() {
        // Unregistering first stops bus events before the handlers are destroyed and the activity
        // reference is dropped.
        LifeCycle.UnTrack(this);
        EventBus.getDefault().unregister(this);
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                if (null != roomViewHandler) {
                    roomViewHandler.onDestroy();
                }
            }
        }

        mBaseRoomActivity = null;
    }


    public void onSaveInstanceState(Bundle outState) {
        // Only the flag is recorded; no controller state is written to outState.
        isOnSaveInstanceState = true;
    }

    public void onResumeFragments() {
        // The flag is cleared before replaying, so the replayed show calls display the dialogs
        // instead of storing them again.
        isOnSaveInstanceState = false;

        if (null != mKickoffInfo) {
            showKickoffDialog(mKickoffInfo);
            mKickoffInfo = null;
        }
        if (null != mInviteInfo) {
            showInviteDialog(mInviteInfo);
            mInviteInfo = null;
        }
    }


    public void onConfigurationChanged(Configuration newConfig) {
        if (null != mSimpleLifeCycleHandlers) {
            for (IBaseRoomHandler roomViewHandler : mSimpleLifeCycleHandlers) {
                if (null != roomViewHandler) {
                    roomViewHandler.onConfigurationChanged(newConfig);
                }
            }
        }
    }

    private void showKickoffDialog(final KickoffInfo kickoff) {
        if (mBaseRoomActivity == null) {
            return;
        }
        if (isOnSaveInstanceState) {
            mKickoffInfo = kickoff;
            return;
        }
        String msg = "";
        // Zero admin, zero secs and no reason select the account message stamped with the current
        // time. Anything else is a room kick, where an empty reason falls back to a generic text.
        if (kickoff.admin == 0 && kickoff.secs == 0 && TextUtils.isEmpty(kickoff.reason)) {
            // 账号在其他人那里登陆，强制下线
            String time = new SimpleDateFormat("HH:mm").format(new Date());
            msg = mBaseRoomActivity.getString(R.string.account_kick_off, time);


        } else {
            // 在群聊里被踢
            String reason = TextUtils.isEmpty(kickoff.reason) ? mBaseRoomActivity.getString(R.string.kickoff_group_reason_other) : kickoff.reason;
            SimpleDateFormat df = new SimpleDateFormat("HH:mm");
            long cur = System.currentTimeMillis();
            // The 1000L literal makes the product long arithmetic. For example, secs = 600 at
            // 14:05 gives an end time shown as 14:15.
            long untilTime = cur + kickoff.secs * 1000L;
            Date untilDate = new Date(untilTime);
            String end = df.format(untilDate);
            msg = mBaseRoomActivity.getString(R.string.kickoff_group_on_me_tips, reason, end);
        }

        // Only a confirm button is passed; tapping it dismisses with state loss allowed and leaves
        // the room.
        mKickoffDialog = Alert.show(mBaseRoomActivity, mBaseRoomActivity.getString(R.string.alert_title_text),
                msg, mBaseRoomActivity.getString(R.string.confirm), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mKickoffDialog != null) {
                            mKickoffDialog.dismissAllowingStateLoss();
                        }
                        exitRoom();
                    }
                }, null, false);
    }

    private void showInviteDialog(InviteInfo inviteInfo) {
        if (mBaseRoomActivity == null) {
            return;
        }
        if (isOnSaveInstanceState) {
            mInviteInfo = inviteInfo;
            return;
        }
        // Each button dismisses and clears the dialog, then answers using the sid read from
        // AppData at click time, not inviteInfo.sid.
        mInviteDialog = Alert.show(mBaseRoomActivity, mBaseRoomActivity.getString(R.string.alert_title_text),
                mBaseRoomActivity.getString(R.string.room_member_invite_info_tips, inviteInfo.sname), mBaseRoomActivity.getString(R.string.confirm), mBaseRoomActivity.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInviteDialog != null) {
                            mInviteDialog.dismiss();
                            mInviteDialog = null;
                        }
                        accepteInviteMember();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mInviteDialog != null) {
                            mInviteDialog.dismiss();
                            mInviteDialog = null;
                        }
                        rejectInviteMember();
                    }
                });
    }

    /**
     * Shown immediately, without the saved-state deferral used by the other two dialogs. Confirm
     * leaves the room, and cancel only dismisses.
     */
    public void showExitRoomDialog(String message) {
        exitAlert = Alert.show(mBaseRoomActivity, mBaseRoomActivity.getString(R.string.alert_title_text),
                message, mBaseRoomActivity.getString(R.string.confirm), mBaseRoomActivity.getString(R.string.cancel),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (exitAlert != null) {
                            exitAlert.dismissAllowingStateLoss();
                            exitAlert = null;
                        }
                        exitRoom();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (exitAlert != null) {
                            exitAlert.dismissAllowingStateLoss();
                            exitAlert = null;
                        }
                    }
                });
    }
}
