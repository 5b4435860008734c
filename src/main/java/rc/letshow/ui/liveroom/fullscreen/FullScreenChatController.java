/*
 * Runs chat input for a full-screen room. It puts the activity's group chat fragment into
 * chat_frame_layout, toggles the input bar and keyboard or emoji panel, and sends text through
 * TextLimitSenderHelper. In landscape the bar is shown directly. In portrait, showing and hiding
 * go through ShowEvents whose completion callbacks reveal the bar and swap the bottom bar. isLand
 * is set in onCreate and on each configuration change, and it picks both the path and whether a
 * hidden bar is GONE or INVISIBLE. The controller is registered on the EventBus from onCreate
 * until onDestroy. It reacts to ClientEvent 1033 and lazily builds MountEntranceHelper for mount
 * events.
 */
package rc.letshow.ui.liveroom.fullscreen;

import android.content.res.Configuration;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.LifeCycle;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.model.MountInfo;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.NewUserTracker;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.R;
import rc.letshow.ui.im.controller.EmojiController;
import rc.letshow.ui.liveroom.base.MountEntranceHelper;
import rc.letshow.ui.liveroom.fragments.BaseLiveGroupChatFragment;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.ui.room.TextLimitSenderHelper;
import rc.letshow.util.GroupChatUtils;

/**
 * 视频全屏聊天控制器
 *
 */

public class FullScreenChatController extends SimpleBaseRoomHandler implements View.OnClickListener{

    public final static String TAG = FullScreenChatController.class.getSimpleName();

    /**
     * Input longer than this many characters is cut back in the text watcher below.
     */
    public static final int LIMITE_WORDS = 2000;

    private EventBus bus;
    protected IClientApi _clientApi;
    private RelativeLayout mHoldView;

    private View mChatLayoutContainer;
    private View mInputView;  //输入框父类
    private EditText mInputEdit; //输入框

    private boolean isLand = false;

    private Button mSendBtn;

    private BaseLiveGroupChatFragment mBaseLiveGroupChatFragment;

    private TextLimitSenderHelper mTextLimitSenderHelper;
    private EmojiController emojiController;

    private MountEntranceHelper mMountEntranceHelper;

    public FullScreenChatController() {
        LifeCycle.Track(TAG, this);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The activity returns a separate fragment per orientation, so the fragment is fetched
        // again and swapped in. commitAllowingStateLoss lets the commit go through even if state
        // has already been saved.
        isLand = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        FragmentManager fm = mBaseRoomActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        mBaseLiveGroupChatFragment = (BaseLiveGroupChatFragment)mBaseRoomActivity.getGroupChatFragment();

        ft.replace(R.id.chat_frame_layout, mBaseLiveGroupChatFragment);
        ft.commitAllowingStateLoss();
        mBaseRoomActivity.findViewById(R.id.btn_icon_chat).setOnClickListener(this);

        // The bar is closed on every rotation, and its hidden form follows the new isLand.
        hideInputView();

        // The input may show at most 3 lines in landscape and 5 in portrait.
        mInputEdit.setMaxLines(isLand?3:5);
    }



    @Override
    public void onCreate(final BaseRoomActivity activity) {
        super.onCreate(activity);

        GroupChatUtils.ins().clearCache();
        bus = EventBus.getDefault();
        _clientApi = WidgetApp.getInstance().getClientApi();
        mTextLimitSenderHelper = new TextLimitSenderHelper();

        FragmentManager fm = mBaseRoomActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mBaseLiveGroupChatFragment = (BaseLiveGroupChatFragment) mBaseRoomActivity.getGroupChatFragment();

        ft.replace(R.id.chat_frame_layout, mBaseLiveGroupChatFragment);
        ft.commitAllowingStateLoss();

        mHoldView = (RelativeLayout) activity.findViewById(R.id.fullscreen_chat_layout);
        // A down touch anywhere on the holder closes an open input bar. The touch is consumed only
        // when onBackPressed actually closed it.
        mHoldView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    return onBackPressed();
                }
                return false;
            }
        });
        // Hooks into the emoji controller. An opened soft keyboard shows the input bar, the emoji
        // page tells the fragment the keyboard is up, and hiding the page closes the bar and tells
        // the fragment it is down.
        emojiController = new EmojiController(activity, mHoldView, mHoldView.findViewById(R.id.emoji_layout)) {
            @Override
            public void onSoftKeyboardOpened(int keyboardHeight) {
                super.onSoftKeyboardOpened(keyboardHeight);
                setInputViewVisible(true);
            }

            @Override
            public void showEmojiPage(boolean show) {
                super.showEmojiPage(show);
                mBaseLiveGroupChatFragment.onSoftKeybordStateChanged(true);
            }

            @Override
            public void hideEmojiPage() {
                super.hideEmojiPage();
                setInputViewVisible(false);
                mBaseLiveGroupChatFragment.onSoftKeybordStateChanged(false);
            }
        };

        mChatLayoutContainer = mHoldView.findViewById(R.id.chat_layout_container);
        mInputView = mHoldView.findViewById(R.id.chat_input_layout);

        // hideInputView needs isLand and mInputView but not mInputEdit, so it can run before the
        // edit field is looked up.
        isLand = isLand();
        hideInputView();

        mInputEdit = (EditText) mHoldView.findViewById(R.id.inputField);
        activity.findViewById(R.id.btn_icon_chat).setOnClickListener(this);

        mSendBtn = (Button) mInputView.findViewById(R.id.live_chat_send_msg);
        mSendBtn.setVisibility(View.VISIBLE);
        mSendBtn.setOnClickListener(this);
        // This room sends text only: the send button is shown and the image send button is removed
        // from the layout.
        mInputView.findViewById(R.id.live_chat_send_img).setVisibility(View.GONE);


        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Example: with 1990 characters, pasting 50 at the end gives start 1990 and count
                // 50. The length of 2040 is cut to 2000, and newStart 2040 puts the cursor at
                // 2000. Pasting 30 at position 100 into 1980 characters gives 2010 characters, cut
                // to 2000, with the cursor at 130. The nested onTextChanged from setText sees
                // exactly 2000 characters and skips the cut.
                if (s.length() > LIMITE_WORDS) {
                    mInputEdit.setText(s.subSequence(0, LIMITE_WORDS));
                    int newStart = start + count;
                    if (newStart < LIMITE_WORDS){
                        mInputEdit.setSelection(newStart);
                    }else {
                        mInputEdit.setSelection(LIMITE_WORDS);
                    }
                }
                checkContentEmpty(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send action behaves like the send button. Other actions are left
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    sendMsgOver();
                    return true;
                }
                return false;
            }
        });

        bus.register(this);
    }

    private void sendMsgOver(){
        // Posts ClientEvent 1048 after every send attempt, whether or not the helper actually
        // sent.
        EventBus.getDefault().post(new ClientEvent(1048));
    }

    @Override
    public void onDestroy() {

        // Unregistering first stops further bus events from reaching helpers that are released
        // below.
        bus.unregister(this);

        if(null != mMountEntranceHelper){
            mMountEntranceHelper.gc();
        }

        if(null != mTextLimitSenderHelper){
            mTextLimitSenderHelper.gc();
        }

        LifeCycle.UnTrack(this);

        if (emojiController != null) {
            emojiController.gc();
            emojiController = null;
        }

        GroupChatUtils.gc();
    }
    /**
     * 显示输入框和键盘
     */
    private void showInputPanel() {
        emojiController.showInputPanel();
    }

    private void hideInputPanel() {
        emojiController.hideInputPanel();
    }


    private void checkContentEmpty(CharSequence text) {
        // The send button is enabled only while the field holds at least one character. Null and
        // empty text both disable it.
        if (text == null || text.length() == 0) {
            mSendBtn.setEnabled(false);

        } else {
            mSendBtn.setEnabled(true);
        }
    }

    private void sendMessage() {
        // Tracking runs only when sendText reports that the text was sent.
        if(null != mTextLimitSenderHelper && mTextLimitSenderHelper.sendText(mInputEdit)){
            UserActionTracker.sendAction("發送聊天消息", "直播间公屏");
            NewUserTracker.sendAction("直播间行为", "發送聊天消息");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_icon_chat: {
                setInputViewVisible(true);
            }
            break;
            case R.id.live_chat_send_msg:
                sendMessage();
                sendMsgOver();
                break;
            default:
                break;
        }
    }

    private void hideInputView(){
        // GONE in landscape frees the bar's space. INVISIBLE in portrait keeps its space in the
        // layout.
        if (isLand) {
            mInputView.setVisibility(View.GONE);
        } else {
            mInputView.setVisibility(View.INVISIBLE);
        }
    }

    private void setInputViewVisible(boolean visible) {
        // isShown is also false when an ancestor is hidden. Repeated calls in the same state
        // return early, which avoids posting duplicate show or hide events.
        if (mInputView.isShown() == visible) {
            return;
        }

        if (visible) {
            if (isLand) {
                mInputView.setVisibility(View.VISIBLE);
                // Waits 20 ms after making the bar visible before opening the input panel.
                mInputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showInputPanel();
                    }
                }, 20);
            } else {
                // In portrait the bar is revealed only when ShowEvent 2076 completes. That
                // completion then opens the panel and posts ShowEvent 2094 through
                // onBottomBarHide.
                ShowEvent showEvent = new ShowEvent(2076, true) {
                    @Override
                    public void onEventComplete() {
                        super.onEventComplete();
                        mInputView.setVisibility(View.VISIBLE);
                        mInputView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showInputPanel();
                            }
                        }, 20);
                        onBottomBarHide();
                    }
                };
                EventBus.getDefault().post(showEvent);
            }
        } else {
            // The bar is hidden at once. In landscape ClientEvent 1033 follows immediately. In
            // portrait it follows only after ShowEvent 2075 completes and ShowEvent 2093 has been
            // posted.
            hideInputView();
            if (isLand) {
                bus.post(new ClientEvent(1033));
            } else {
                ShowEvent showEvent = new ShowEvent(2075, true) {
                    @Override
                    public void onEventComplete() {
                        super.onEventComplete();
                        onBottomBarShow();
                        bus.post(new ClientEvent(1033));
                    }
                };

                EventBus.getDefault().post(showEvent);
            }

        }
    }

    private void onBottomBarShow(){
        ShowEvent showEvent = new ShowEvent(2093);
        EventBus.getDefault().post(showEvent);
    }

    private void onBottomBarHide(){
        ShowEvent showEvent = new ShowEvent(2094);
        EventBus.getDefault().post(showEvent);
    }

    public void onEventMainThread(ClientEvent event) {
        // By the time 1033 arrives, setInputViewVisible(false) has already hidden the bar. The
        // resulting onBackPressed finds it not shown and returns without posting again.
        if (event.type == 1033) {
            onBackPressed();
        }
    }

    public void onEventMainThread(EventData event) {

        // The event carries an Integer in data and a String in tag, and these are passed on to the
        // mount helper.
        if (2107 == event.type) {
            tryInitMountEntranceHelper();
            mMountEntranceHelper.showFloatMsg((Integer) event.data, (String) event.tag);
        }
    }

    public void onEventMainThread(ShowEvent event) {
        if (2033 == event.type) {
            tryInitMountEntranceHelper();
            mMountEntranceHelper.entranceMount((MountInfo) event.data);
        }
    }

    private void tryInitMountEntranceHelper(){
        // The helper and its view are created on the first mount event only. Later events reuse
        // them, so the ViewStub is inflated once.
        if(null == mMountEntranceHelper){
            mMountEntranceHelper = new MountEntranceHelper();
            ViewStub vs = (ViewStub)mBaseRoomActivity.$(R.id.live_mount_view_stub);
            mMountEntranceHelper.init(mBaseRoomActivity, vs.inflate());
        }
    }

    @Override
    public boolean onBackPressed() {
        LogUtil.d(TAG, "onBackPressed");
        boolean bConsume = false;
        // Back is consumed only while the bar is shown. The emoji controller handles its own back
        // state first, and then the bar is closed.
        if (mInputView.isShown()) {
            if (emojiController != null) {
                emojiController.onBackPress();
            }
            setInputViewVisible(false);
            bConsume = true;
        }
        return bConsume;
    }
}
