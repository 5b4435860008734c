/*
 * Shows connection progress and rolling status tips in the voice room. ClientEvents from EventBus
 * drive a loading overlay: type 1024 shows the retry text, 1025 hides it, and 1013 hides it and
 * opens a dialog that cannot be cancelled and whose confirm button exits the room.
 * VoiceRoomStatusTipsLogic receives this handler as its timer listener and drives the status line
 * through onTriggerStart, onTriggerDataBegin and onTriggerStop. It is released in onDestroy.
 */
package rc.letshow.ui.voiceroom.handlers;

import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.voiceroom.VoiceRoomStatusTipsLogic;
import rc.letshow.util.Alert;
import rc.letshow.util.TimerQueueHandler;

/**
 * Listens with String entries, so each queued item is the text shown in the status line.
 */
public class StatusTipsHandler extends SimpleBaseRoomHandler implements TimerQueueHandler.TimerTriggerEventListener<String> {
    private TextView mTvStatus;
    private View mViewLoadingLayout;
    private TextView mTvLoadingTips;
    /**
     * Kept so the dialog's own click listener can dismiss it; each type 1013 event replaces the
     * reference with a new dialog.
     */
    private AlertDialog mConnectErrorDialog = null;
    private VoiceRoomStatusTipsLogic mVoiceRoomStatusTipsLogic;

    @Override
    public void onCreate(BaseRoomActivity roomActivity) {
        super.onCreate(roomActivity);

        // The views are looked up once here, and every handler below assumes onCreate has already
        // run.
        mTvStatus = (TextView) roomActivity.$(R.id.tv_room_status_text);
        mViewLoadingLayout = roomActivity.$(R.id.voice_room_loading_layout);
        mTvLoadingTips = (TextView) roomActivity.$(R.id.loading_text_tips);

        // This handler is passed as the listener, so the logic object calls back into the trigger
        // methods below.
        mVoiceRoomStatusTipsLogic = new VoiceRoomStatusTipsLogic(mBaseRoomActivity, this);

        EventBus.getDefault().register(this);
    }

    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case 1024:
                showLoadingText(R.string.room_try_connect);
                break;
            case 1025:
                hideLoadingText();
                break;
            case 1013:
                hideLoadingText();
                // Auto-dismiss and cancelling are turned off, so the confirm listener must dismiss
                // the dialog itself after exiting the room.
                mConnectErrorDialog = new Alert.Builder(mBaseRoomActivity)
                        .autoDismiss(false)
                        .cancelable(false)
                        .title(R.string.alert_title_text)
                        .content(R.string.room_try_connect_error)
                        .leftBtnText(R.string.cancel)
                        .rightBtnText(R.string.confirm)
                        .rightListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mBaseRoomActivity.getBaseRoomController().exitRoom();
                                if (mConnectErrorDialog != null) {
                                    mConnectErrorDialog.dismiss();
                                }
                            }
                        })
                        .showDialog();
                break;
        }
    }

    private void showLoadingText(int resId) {
        mViewLoadingLayout.setVisibility(View.VISIBLE);
        // The same overlay is reused; each call replaces its text.
        mTvLoadingTips.setText(resId);
    }

    private void hideLoadingText() {
        mViewLoadingLayout.setVisibility(View.GONE);
    }

    @Override
    public boolean onTriggerDataBegin(String tips, long sometips) {
        mTvStatus.setText(tips);

        return true;
    }

    @Override
    public void onTriggerStart() {
        // The status line is visible only while the timer queue runs and is hidden again in
        // onTriggerStop.
        mTvStatus.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTriggerStop() {
        mTvStatus.setVisibility(View.GONE);
    }

    @Override
    public void onTriggerDataEnd(String tips) {

    }

    @Override
    public void onDestroy() {
        // Unregistering before release means no event reaches the handler during or after
        // teardown.
        EventBus.getDefault().unregister(this);

        mVoiceRoomStatusTipsLogic.release();

        super.onDestroy();
    }
}
