/*
 * Hosts a one-to-one chat with the user whose uid comes from the arguments, run either alone in an
 * activity or embedded through an ActionCallBack that handles closing and supplies the emoji
 * panel. onCreate checks the uid and registers on EventBus. onActivityCreated resolves the title,
 * builds the ChatController and EmojiController over the inflated root, and marks this uid as the
 * conversation being read. EventBus events update the title, toggle the input box, or open a
 * bottom popup for a link text whose buttons open or copy it. onDestroy unregisters, resets the
 * reading uid and frees both controllers.
 */
package rc.letshow.ui.im;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.UserInfo;
import rc.letshow.api.services.NotificationListener;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.WebViewActivity;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.im.controller.ChatController;
import rc.letshow.ui.im.controller.EmojiController;
import rc.letshow.ui.im.utils.ChatMsgManager;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.AppUtils;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.StringUtils;
import rc.letshow.util.TipHelper;
import rc.letshow.util.PhotoUtil;

public class ChatFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Lets an embedding host handle closing and provide its own emoji container in place of the
     * one in this layout.
     */
    public interface ActionCallBack{
        void onClose();
        View getEmojiLayout();
    }

    private View root;
    private View boxInput;
    private EmojiController emojiController;
    private TextView tvTitle;
    private TextView tvMenuTitle;
    private PopupWindow menu;
    /**
     * Set in onCreate only when the argument is positive; otherwise it stays 0, which onDestroy
     * checks before resetting the reading state.
     */
    private int mUid;
    private String mName;
    private boolean isInLivingRoom = false;

    /**
     * Set it through setActionCallBack before onCreate for the close path there to use it, and
     * before onActivityCreated for getEmojiRoot to pick the host's layout.
     */
    private ActionCallBack actionCallBack;

    private ChatController mChatController;

    /**
     * Without the flag argument, isInLivingRoom reads as false in onCreate.
     */
    public static ChatFragment createInstance(int uid, String displayName) {
        ChatFragment instance = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt("uid", uid);
        args.putString("name", displayName);
        instance.setArguments(args);
        return instance;
    }

    public static ChatFragment createInstance(int uid, String displayName, boolean inLivingRoom) {
        ChatFragment instance = new ChatFragment();
        Bundle args = new Bundle();
        args.putInt("uid", uid);
        args.putString("name", displayName);
        args.putBoolean("isInLivingRoom",inLivingRoom);
        instance.setArguments(args);
        return instance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.im_chat_layout, container, false);
        return root;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so events are received for the fragment's
        // whole life, not only while its view exists.
        EventBus.getDefault().register(this);
        Bundle bundle = getArguments();
        isInLivingRoom = bundle != null && bundle.getBoolean("isInLivingRoom",false);
        // A missing bundle or a uid of 0 or less shows an error tip and closes through the
        // callback or, failing that, the activity.
        if (bundle == null || bundle.getInt("uid") <= 0) {
            TipHelper.showDataErrorTip();
            if (actionCallBack != null) {
                actionCallBack.onClose();
            } else {
                getActivity().finish();
            }
        } else {
            mUid = bundle.getInt("uid");
            mName = bundle.getString("name");
            // Clears any pending notification for this conversation; skipped when no listener
            // instance exists.
            if (NotificationListener.getInstance() != null) {
                NotificationListener.getInstance().clearUidNotification(mUid);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TextView btnRight = (TextView) root.findViewById(R.id.actionbar_right);
        View btnBack = root.findViewById(R.id.actionbar_return);
        tvTitle = (TextView) root.findViewById(R.id.actionbar_title);
        String strUid = String.valueOf(mUid);
        // For uid 10000, the title comes from a string resource, that same text is passed as the
        // controller's second id, and the profile button is hidden.
        if (mUid == 10000) {
            mName = getString(R.string.braderix_secretary);
            strUid = mName;
            btnRight.setVisibility(View.GONE);
        } else {
            // A known contact's nick replaces the argument name even when it is empty. If the name
            // is still empty, the uid is shown and an async profile lookup replaces the title once
            // it returns a non-empty nick.
            UserInfo user = ContactListManager.ins().getUserInfoByUid(mUid);
            if (user != null) {
                mName = user.getNick();
                strUid = user.nick;
            }
            if (AppUtils.isEmpty(mName)) {
                mName = String.valueOf(mUid);
                //update mName
                UserInfoManager.getInstance().updateUserInfo(mUid, new UserInfoManager.UserBaseInfoListener(){
                    @Override
                    public void onUserBaseInfoUpdate(long uid, PersonInfo info, boolean isMe) {
                        if (info != null && AppUtils.isNotEmpty(info.getNick())){
                            mName = info.getNick();
                            tvTitle.setText(mName);
                        }
                    }
                });
            }
            btnRight.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_user, 0, 0, 0);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntentHelper.startUserInfoActivity(mUid, mName);
                }
            });
        }
        tvTitle.setText(mName);
        // strUid is the uid as text, the contact's nick, or the resource name for uid 10000.
        mChatController = new ChatController(getActivity(), root, mUid, strUid);
        // When the keyboard opens, the chat scrolls to its end so the latest message stays visible
        // above the input.
        emojiController = new EmojiController(getActivity(), root,getEmojiRoot()) {
            @Override
            public void onSoftKeyboardOpened(final int keyboardHeightInPx) {
                super.onSoftKeyboardOpened(keyboardHeightInPx);
                mChatController.scrollToBottom();
            }
        };

        emojiController.setInLivingRoom(isInLivingRoom);
        UserInfoManager.getInstance().getMyUid();
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emojiController.hideInputPanel();
                if (actionCallBack != null) {
                    actionCallBack.onClose();
                } else {
                    getActivity().finish();
                }
            }
        });
        boxInput = root.findViewById(R.id.box_input);
        // The input box is hidden for blacklisted users; ShowEvent 2108 and 2109 can later toggle
        // it for this uid.
        boxInput.setVisibility(ContactListManager.ins().isInBlackList(mUid) ? View.GONE : View.VISIBLE);
        // Marks this conversation as being read; onDestroy resets it to -1.
        ChatMsgManager.ins().setReadingWith(mUid);
        EventBus.getDefault().post(new ShowEvent(2068, null));
    }

    /**
     * Reads actionCallBack at call time, so the callback must already be set when
     * onActivityCreated runs.
     */
    private View getEmojiRoot(){
        return actionCallBack != null ? actionCallBack.getEmojiLayout() : root.findViewById(R.id.emoji_layout);
    }

    /**
     * ClientEvent type 1047 carries the text shown as the popup title.
     */
    public void onEventMainThread(ClientEvent event) {
        if (event.type == 1047) {
            showMenu((String) event.data);
        }

    }

    /**
     * For 2108 and 2109, the payload uid must equal mUid; 2108 hides the input box and 2109 shows
     * it. For 2077, a UserInfo with this uid supplies a new title.
     */
    public void onEventMainThread(final ShowEvent event) {
        switch (event.type) {
            case 2108:
            case 2109:
                if (event.data != null || event.data instanceof  Integer) {
                    final long uid = (long) event.data;
                    if (uid == mUid) {
                        if (event.type == 2108) {
                            boxInput.setVisibility(View.GONE);
                        } else {
                            boxInput.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case 2077:
                if (event.data != null && event.data instanceof UserInfo) {
                    UserInfo user = (UserInfo) event.data;
                    if (user.uid == mUid) {
                        mName = user.getNick();
                        tvTitle.setText(mName);
                    }
                }
                break;
        }
    }

    /**
     * The popup is built once and reused; later calls only change its title and show it again at
     * the bottom of root.
     */
    private void showMenu(String text) {
        if (menu == null) {
            menu = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View menuView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_bottom_menu, (ViewGroup)root, false);
            tvMenuTitle = (TextView)menuView.findViewById(R.id.tv_title);
            View btn1 = menuView.findViewById(R.id.btn_1);
            btn1.setOnClickListener(this);
            View btn2 = menuView.findViewById(R.id.btn_2);
            btn2.setOnClickListener(this);
            View btnCancel = menuView.findViewById(R.id.btn_cancel);
            btnCancel.setOnClickListener(this);
            menu.setContentView(menuView);
            // A non-null background together with focusable and outside-touchable lets an outside
            // tap or back dismiss the popup.
            menu.setBackgroundDrawable(new ColorDrawable());
            menu.setFocusable(true);
            menu.setOutsideTouchable(true);
            menu.update();
        }
        tvMenuTitle.setText(text);
        menu.setAnimationStyle(R.style.popup_bottom_animation);
        menu.showAtLocation(root, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The reading state is reset only when a uid was accepted; the controllers exist only if
        // onActivityCreated ran.
        if (mUid != 0) {
            ChatMsgManager.ins().setReadingWith(-1);
        }
        if (emojiController != null) {
            emojiController.gc();
        }
        if(mChatController != null){
            mChatController.gc();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_1:
                String url = tvMenuTitle.getText().toString();
                if(!AppUtils.handleInternalUrlAction(url)) {
                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("ftp://")) {
                        url = "http://" + url;
                    }
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("ACTION_WEBVIEW_URL", url);
                        bundle.putString("ACTION_WEBVIEW_TITLE", url);
                        bundle.putBoolean("ACTION_WEBVIEW_FILT", false);
                        AppUtils.startActivity(getActivity(), WebViewActivity.class, bundle);
                    }
                }
                menu.dismiss();
                break;
            case R.id.btn_2:
                // Copies the displayed text, not the URL that btn_1 may have prefixed.
                StringUtils.copy(tvMenuTitle.getText());
                menu.dismiss();
                break;
            case R.id.btn_cancel:
                menu.dismiss();
                break;
        }
    }

    /**
     * Returns this so it can be chained after createInstance.
     */
    public ChatFragment setActionCallBack(ActionCallBack actionCallBack) {
        this.actionCallBack = actionCallBack;
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive without a view or before the controller exists are dropped.
        if(getView() == null || mChatController == null) return ;
        mChatController.onActivityResult(requestCode,resultCode,data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // When verifyPermissions rejects the grant results, nothing happens; only the camera
        // request is forwarded to the controller.
        if(!PermissionUtils.verifyPermissions(grantResults)) return;

        if( requestCode == PhotoUtil.REQUEST_CAMERA ){
            if(mChatController != null)
                mChatController.onRequestPermissionsResult();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is consumed if the emoji controller handles it; otherwise the chat controller is
        // asked. Before both controllers exist, back is not consumed.
        return emojiController != null && mChatController != null ?  (emojiController.onBackPress() || mChatController.onBackPress()) : false;
    }
}
