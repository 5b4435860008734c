/*
 * A dialog that lets the user view and change the current channel's mic mode and, in queue mode,
 * two queue switches. It reads the settings once from AppData's channel data when the view is
 * created and mirrors them into a radio group and two SwitchButtons. On confirm it sends through
 * the client API only the values that differ from the stored ones. Confirm and cancel both close
 * the dialog, and nothing is sent before confirm.
 */
package rc.letshow.ui.voiceroom.fragments;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.component.SwitchButton;

public class ChannelManageDialogFragment extends DialogFragment implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private View mMicQueueFunctionLayout;
    private RadioGroup mRgQueueMode;
    private SwitchButton mBtnDisableQueue;
    private SwitchButton mBtnMuteQueue;
    private ChannelDataInfo mChannelDataInfo;

    /**
     * Showing is wrapped so that a failure, such as an IllegalStateException after the activity
     * has saved its state, only prints a stack trace instead of crashing.
     */
    public static void show(FragmentActivity activity) {
        ChannelManageDialogFragment dialog = new ChannelManageDialogFragment();
        try {
            dialog.show(activity.getSupportFragmentManager(), "ChannelManageDialogFragment");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_channel_manage, container, false);
        mChannelDataInfo = AppData.getInstance().getChannelData();
        mMicQueueFunctionLayout = view.findViewById(R.id.dialog_mic_queue_mode_function_layout);
        mRgQueueMode = (RadioGroup) view.findViewById(R.id.dialog_voice_room_mic_mode_layout);
        // Style 0 selects free and style 1 manager, while any other value selects queue, e.g. 2 or
        // 5; only queue mode shows the queue switch layout.
        int micStyle = mChannelDataInfo.getMicStyle();
        int radioBtnId;
        if(micStyle == 0){
            radioBtnId = R.id.dialog_voice_room_mic_mode_free;
            mMicQueueFunctionLayout.setVisibility(View.GONE);
        } else if(micStyle == 1){
            radioBtnId = R.id.dialog_voice_room_mic_mode_manager;
            mMicQueueFunctionLayout.setVisibility(View.GONE);
        } else{
            radioBtnId = R.id.dialog_voice_room_mic_mode_queue;
            mMicQueueFunctionLayout.setVisibility(View.VISIBLE);
        }
        // 模拟点击选中当前模式，此时监听器尚未设置
        mRgQueueMode.findViewById(radioBtnId).performClick();
        // Attaching the listener after the initial click matters: if it were attached earlier,
        // selecting the queue button would reach onCheckedChanged and resetQueueBtn would
        // dereference switch fields that are still null.
        mRgQueueMode.setOnCheckedChangeListener(this);
        mBtnDisableQueue = (SwitchButton) view.findViewById(R.id.btn_disable_queue);
        mBtnMuteQueue = (SwitchButton) view.findViewById(R.id.btn_mute_queue);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Switches start from the stored channel settings, whatever mode is selected.
        resetQueueBtn();
        return view;
    }

    private void resetQueueBtn(){
        mBtnDisableQueue.setChecked(mChannelDataInfo.isDisableQueue());
        mBtnMuteQueue.setChecked(mChannelDataInfo.isMuteQueue());
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        switch (checkedId){
            case R.id.dialog_voice_room_mic_mode_free:
            case R.id.dialog_voice_room_mic_mode_manager:
                mMicQueueFunctionLayout.setVisibility(View.GONE);
                break;
            case R.id.dialog_voice_room_mic_mode_queue:
                // Reselecting queue mode resets both switches to the stored values, so toggles
                // made before leaving queue mode are dropped.
                resetQueueBtn();
                mMicQueueFunctionLayout.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Skips the call when the style is unchanged, and does nothing if ClientApi has no instance;
     * disableQueue and muteQueue follow the same pattern for their flags.
     */
    private void changeRoomMicStyle(int style){
        if(style == mChannelDataInfo.getMicStyle()){
            return;
        }
        IClientApi clientApi = ClientApi.getInstance();
        if(clientApi != null){
            clientApi.changeStyle(style);
        }
    }

    private void disableQueue(boolean disable){
        if(disable == mChannelDataInfo.isDisableQueue()){
            return;
        }
        IClientApi clientApi = ClientApi.getInstance();
        if(clientApi != null){
            clientApi.PDisableQueue(disable);
        }
    }

    private void muteQueue(boolean mute){
        if(mute == mChannelDataInfo.isMuteQueue()){
            return;
        }
        IClientApi clientApi = ClientApi.getInstance();
        if(clientApi != null){
            clientApi.PMuteQueue(mute);
        }
    }

    private void applyConfig() {
        // Free and manager modes send only the style, so switch changes take effect only when
        // queue mode is selected; in that case the style goes first, then disable, then mute.
        int radioBtnId = mRgQueueMode.getCheckedRadioButtonId();
        switch (radioBtnId){
            case R.id.dialog_voice_room_mic_mode_free:
                changeRoomMicStyle(0);
                break;
            case R.id.dialog_voice_room_mic_mode_manager:
                changeRoomMicStyle(1);
                break;
            case R.id.dialog_voice_room_mic_mode_queue:
                changeRoomMicStyle(2);
                disableQueue(mBtnDisableQueue.isChecked());
                muteQueue(mBtnMuteQueue.isChecked());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Any other click, i.e. cancel, closes without applying; dismissAllowingStateLoss avoids
        // an exception if the state was already saved.
        if(v.getId() == R.id.btn_confirm){
            applyConfig();
        }
        dismissAllowingStateLoss();
    }
}
