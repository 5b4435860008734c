/*
 * Sends chat text and, for users of role 25 or lower, applies the channel's limits: maximum
 * length, a wait after entering and a minimum gap between sends. updateTimeLimit reads the limits
 * from channel data at construction and again on each ClientEvent of type 1065. The constructor
 * registers with EventBus, and gc unregisters. sendText escapes the text with tranformText and
 * checks the text permission. The checks run in order: length, then initial wait, then interval.
 */
package rc.letshow.ui.room;

import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.channel.ChannelDataInfo;
import rc.letshow.api.model.channel.ChannelPermissions;
import rc.letshow.api.model.channel.ChannelUser;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.util.StringUtils;
import rc.letshow.util.TipHelper;

public class TextLimitSenderHelper {

    /**
     * Milliseconds; the initial wait counts from mEnterTimeStamp, and a zero interval or length
     * limit disables its check.
     */
    private long mTimeTextInitWait = 0;
    private long mTimeForSendInterval = 200;
    private int mTextMaxLength;

    private long mMyUid;
    private ChannelDataInfo mChannelDataInfo;
    private long mEnterTimeStamp;
    /**
     * -1 means nothing sent yet, so the first send skips the interval check.
     */
    private long mLastSendTimeStamp = -1;

    public TextLimitSenderHelper() {
        this.mMyUid = UserInfoManager.getInstance().getMyUid();
        this.mChannelDataInfo = AppData.getInstance().getChannelData();
        this.mEnterTimeStamp = System.currentTimeMillis();
        updateTimeLimit();

        EventBus.getDefault().register(this,ClientEvent.class);
    }

    private void updateTimeLimit(){
        // Channel values are in seconds. Example: a text interval of 3 becomes 3000 ms; an
        // interval of 0 or less falls back to 200 ms.
        mTimeTextInitWait = mChannelDataInfo.getTextInitWait() * 1000;
        if (mChannelDataInfo.getTextInterval() > 0) {
            mTimeForSendInterval = mChannelDataInfo.getTextInterval() * 1000;
        } else {
            mTimeForSendInterval = 200;
        }
        mTextMaxLength = mChannelDataInfo.getTextMaxLen();
    }

    public boolean sendText(EditText editText) {
        String sendText = tranformText(editText);
        // Empty covers both empty input and an escaping failure, since tranformText returns "" for
        // either.
        if (TextUtils.isEmpty(sendText)) {
            TipHelper.showShort(R.string.input_empty);
            return false;
        }

        IClientApi clientApi = ClientApi.getInstance();
        if (clientApi == null) {
            return false;
        }

        ChannelDataInfo channelDataInfo = AppData.getInstance().getChannelData();
        ChannelPermissions.TextPerm textPerm = clientApi.checkTextPerm(channelDataInfo.cid);
        if (textPerm == ChannelPermissions.TextPerm.TP_OK) {
            ChannelUser channelUser = mChannelDataInfo.getUser(mMyUid);
            // Only users with role 25 or lower are subject to length and timing limits
            if (channelUser == null || channelUser.getRole() > 25) {
                // Unlimited senders still update the timestamp, so a later drop to a limited role
                // is timed from this send.
                this.mLastSendTimeStamp = System.currentTimeMillis();

                editText.setText("");
                ClientApi.getInstance().PSendText(sendText);
                return true;
            }

            // Measured on the escaped text, so each doubled '/' counts toward the limit.
            int length = StringUtils.calculateLengthWithSmile(sendText);
            if (this.mTextMaxLength > 0 && length > this.mTextMaxLength) {
                TipHelper.showShorts(R.string.tip_room_visitor_text_length_limit, this.mTextMaxLength);
                return false;
            }

            long now = System.currentTimeMillis();
            if (this.mTimeTextInitWait > 0) {
                if (now - this.mEnterTimeStamp < this.mTimeTextInitWait) {
                    // Remaining time is shown in whole seconds, truncated, at least 1. Example:
                    // wait 10000 ms, entered 3500 ms ago, leaves 6500 ms, shown as 6. A remainder
                    // of 400 ms truncates to 0 and is shown as 1.
                    long time = this.mTimeTextInitWait - (now - this.mEnterTimeStamp);
                    time = time / 1000;
                    if (time <= 0) {
                        time = 1;
                    }
                    TipHelper.showShorts(R.string.tip_room_visitor_text_init_limit, time);
                    return false;
                }
            }

            if (this.mLastSendTimeStamp > 0) {
                if (this.mTimeForSendInterval > 0) {
                    if (now - this.mLastSendTimeStamp < this.mTimeForSendInterval) {
                        // Same rounding as above, measured from the last successful send.
                        long time = this.mTimeForSendInterval - (now - this.mLastSendTimeStamp);
                        time = time / 1000;
                        if (time <= 0) {
                            time = 1;
                        }
                        TipHelper.showShorts(R.string.tip_room_visitor_text_interval_limit, time);
                        return false;
                    }
                }
            }

            // Updated only on a successful send, so rejected attempts don't restart the interval.
            this.mLastSendTimeStamp = now;

            editText.setText("");
            ClientApi.getInstance().PSendText(sendText);
            return true;
        }
        TipHelper.showShort(textPerm.getTip());
        return false;
    }

    /**
     * 转义/字符
     */
    private String tranformText(EditText editText) {
        // Same escaping as RoomUtils.sendMessage; empty input or any exception yields "".
        String sourceText = editText.getText().toString();

        String targetText = "";

        if (!TextUtils.isEmpty(sourceText)) {
            try {
                ImageSpan[] imageSpans = RoomUtils.imageSpansInTextOrder(editText.getText());
                if (imageSpans.length > 0) {
                    int lastEndIndex = 0;

                    for (ImageSpan span : imageSpans) {
                        int startIndex = editText.getText().getSpanStart(span);
                        int endIndex = editText.getText().getSpanEnd(span);
                        targetText += sourceText.substring(lastEndIndex, startIndex).replace("/", "//");
                        targetText += sourceText.substring(startIndex, endIndex);
                        lastEndIndex = endIndex;
                    }
                    if (lastEndIndex < sourceText.length()) {
                        targetText += sourceText.substring(lastEndIndex, sourceText.length()).replace("/", "//");
                    }
                } else {
                    targetText = sourceText.replace("/", "//");
                }
            } catch (Exception ex) {
                targetText = "";
            }
        }

        return targetText;
    }

    /**
     * EventBus calls this on the main thread by method-name convention; only type 1065 refreshes
     * the limits.
     */
    public void onEventMainThread(ClientEvent clientEvent) {
        if(clientEvent.type == 1065){
            this.updateTimeLimit();
        }
    }

    public void gc(){
        // Must be called when the helper is no longer used; otherwise EventBus keeps the
        // registration and keeps delivering events to it.
        EventBus.getDefault().unregister(this,ClientEvent.class);
    }
}
