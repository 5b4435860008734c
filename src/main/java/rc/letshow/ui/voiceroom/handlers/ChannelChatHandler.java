/*
 * Drives the voice room's chat input bar: text entry with a length cap, a send button, and an
 * emoji/keyboard controller. When the keyboard or emoji page opens, the controller subclass
 * registers this handler with the OuterView so taps outside the bottom bar close the panels. It
 * also slides the room info and mic queue panels off screen and swaps the mic controls for the
 * send button. Closing the emoji page reverses all three. Sending goes through
 * TextLimitSenderHelper, and the usage trackers are notified only when the helper reports a send.
 */
package rc.letshow.ui.voiceroom.handlers;

import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.R;
import rc.letshow.ui.component.OuterView;
import rc.letshow.ui.im.controller.EmojiController;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.room.TextLimitSenderHelper;
import rc.letshow.ui.voiceroom.fragments.VoiceRoomGroupChatFragment;

public class ChannelChatHandler extends SimpleBaseRoomHandler implements OuterView.OuterMonitor, View.OnClickListener {

    /**
     * Maximum number of characters the input field accepts; the LengthFilter drops typed or pasted
     * text beyond 2000.
     */
    private static final int LIMITED_WORDS = 2000;
    private EditText mInputEdit;
    private View mSendBtn;
    private VoiceRoomGroupChatFragment mChatFragment;
    private View mRoomMicQueueLayout;
    private View mViewMicFunctionContainer;
    private OuterView mOuterView;
    private View mBottomView;
    private EmojiController mEmojiController;
    private View mRoomInfoLayout;
    private TextLimitSenderHelper mTextLimitSenderHelper;

    @Override
    public void onCreate(final BaseRoomActivity activity) {
        super.onCreate(activity);
        mOuterView = (OuterView) activity.$(R.id.outerView);
        mRoomInfoLayout = activity.$(R.id.room_info_layout);
        mRoomMicQueueLayout = activity.$(R.id.voice_room_mic_queue_layout);
        mBottomView = activity.$(R.id.voice_room_bottom_layout);
        mInputEdit = (EditText) activity.$(R.id.inputField);
        mSendBtn = activity.$(R.id.live_chat_send_msg, this);
        mViewMicFunctionContainer = activity.$(R.id.mic_function_container);

        // Looked up by tag and null if no fragment with that tag is attached, hence the null check
        // before scrolling.
        mChatFragment = (VoiceRoomGroupChatFragment) activity.getSupportFragmentManager().findFragmentByTag("voice_room_chat_fragment");

        mTextLimitSenderHelper = new TextLimitSenderHelper();
        mEmojiController = new EmojiController(activity, mBottomView, mBottomView.findViewById(R.id.emoji_layout)) {

            @Override
            public void onSoftKeyboardOpened(int keyboardHeight) {
                // Registering before super means outside taps are monitored from the moment the
                // panel appears.
                mOuterView.setOuterMonitor(ChannelChatHandler.this);
                super.onSoftKeyboardOpened(keyboardHeight);
                // These layout changes mirror showEmojiPage, so the keyboard and the emoji page
                // leave the screen in the same state.
                hideExtraLayout();
                setSendButtonVisible(true);
                if (null != mChatFragment) {
                    // Keeps the newest message visible once the keyboard shrinks the room.
                    mChatFragment.scrollToBottom(false);
                }
            }

            @Override
            public void showEmojiPage(boolean anim) {
                mOuterView.setOuterMonitor(ChannelChatHandler.this);
                super.showEmojiPage(anim);
                hideExtraLayout();
                setSendButtonVisible(true);
            }

            @Override
            public void hideEmojiPage() {
                // Clearing the monitor stops outside taps from being intercepted while no panel is
                // open.
                mOuterView.setOuterMonitor(null);
                super.hideEmojiPage();
                showExtraLayout();
                setSendButtonVisible(false);
            }
        };

        mInputEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(LIMITED_WORDS)});

        mInputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled only while the field holds at least one character.
                if (s.length() > 0) {
                    mSendBtn.setEnabled(true);
                } else {
                    mSendBtn.setEnabled(false);
                }
            }
        });

        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the keyboard's send action; any other action returns
                // false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    return true;
                }
                return false;
            }
        });
    }

    private void sendMessage() {
        // The trackers fire only when the helper reports that the text was sent.
        if (null != mTextLimitSenderHelper && mTextLimitSenderHelper.sendText(mInputEdit)) {
            UserActionTracker.sendAction("發送消息", "語音房公屏");
            NewUserTracker.sendAction("语音房行为", "發送消息");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_chat_send_msg:
                sendMessage();
                break;
        }

    }

    /**
     * true shows the send button and hides the mic controls; false does the reverse, so exactly
     * one of the two is visible.
     */
    private void setSendButtonVisible(boolean v) {
        if (v) {
            mSendBtn.setVisibility(View.VISIBLE);
            mViewMicFunctionContainer.setVisibility(View.GONE);
        } else {
            mSendBtn.setVisibility(View.GONE);
            mViewMicFunctionContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Both helpers are released before the base handler's teardown.
        if (null != mEmojiController) {
            mEmojiController.gc();
        }

        if (null != mTextLimitSenderHelper) {
            mTextLimitSenderHelper.gc();
        }
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // When the controller exists, its answer is final and the base handler's back handling is
        // never consulted.
        if (null != mEmojiController) {
            return mEmojiController.onBackPress();
        }
        return super.onBackPressed();
    }

    @Override
    public View[] getMonitorViews() {
        // Only taps outside the bottom bar count as outer clicks, so taps on the input field or
        // emoji keys keep the panels open.
        return new View[]{mBottomView};
    }

    /**
     * Closes both the emoji page and the keyboard; returning true reports the tap as handled.
     */
    @Override
    public boolean onOuterClick() {
        if (null != mEmojiController) {
            mEmojiController.hideEmojiPage();
            mEmojiController.hideInputPanel();
        }
        return true;
    }

    @Override
    public boolean isNeed2Monitor() {
        // The room info panel becomes GONE only when hideExtraLayout's animation ends, so
        // monitoring applies while the input panels are up; during the 150 ms slide the panel is
        // still shown and this returns false.
        return !mRoomInfoLayout.isShown();
    }

    /**
     * Slides the info panel left and the mic queue right by their own widths (a 320 px wide info
     * panel ends at translationX -320), then sets both GONE once the 150 ms animation ends.
     */
    private void hideExtraLayout() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(mRoomInfoLayout, "translationX", -mRoomInfoLayout.getWidth());
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(mRoomMicQueueLayout, "translationX", mRoomMicQueueLayout.getWidth());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mRoomInfoLayout.setVisibility(View.GONE);
                mRoomMicQueueLayout.setVisibility(View.GONE);
            }
        });
        animatorSet.playTogether(animator1, animator2);
        animatorSet.setDuration(150);
        animatorSet.start();
    }

    private void showExtraLayout() {
        // The isShown guard makes repeat calls do nothing once the panels are visible; visibility
        // is restored before animating so the slide back to translationX 0 can be seen.
        if (!mRoomInfoLayout.isShown()) {
            mRoomInfoLayout.setVisibility(View.VISIBLE);
            mRoomMicQueueLayout.setVisibility(View.VISIBLE);
            AnimatorSet animatorSet = new AnimatorSet();
            ObjectAnimator animator1 = ObjectAnimator.ofFloat(mRoomInfoLayout, "translationX", 0f);
            ObjectAnimator animator2 = ObjectAnimator.ofFloat(mRoomMicQueueLayout, "translationX", 0f);
            animatorSet.playTogether(animator1, animator2);
            animatorSet.setDuration(150);
            animatorSet.start();
        }
    }

}
