/*
 * Hosts the instant-messaging panel that floats at the bottom of the live room, stacking child
 * fragments inside the monitorView container: a message list added once the view exists, one chat
 * fragment per open conversation, and an optional local friend search on top. A chat can be opened
 * from the message list's callback or from a ShowEvent of type 2110 received over EventBus, to
 * which the fragment is subscribed from onViewCreated until onDestroy. At most one chat is held at
 * a time; onClose, back presses and hideFragment remove it and reset the field, and activity and
 * permission results are forwarded to it only while it exists.
 */
package rc.letshow.ui.liveroom.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.component.FrameLayoutEx;
import rc.letshow.ui.fragments.LiveBottomFloatFragment;
import rc.letshow.ui.im.ChatFragment;
import rc.letshow.ui.im.LocalSearchFriendsFragment;
import rc.letshow.ui.im.MessageFragment;
import rc.letshow.util.Util;

public class IMBottomFloatFragment extends LiveBottomFloatFragment implements
        MessageFragment.OnActionCallback, ChatFragment.ActionCallBack {
    /**
     * Parent of every child fragment added here; its maximum height is capped at a fraction of the
     * screen width.
     */
    private FrameLayoutEx fragContener;
    /**
     * The currently open chat, or null; every removal path also nulls this so later calls see no
     * chat.
     */
    private ChatFragment chatFragment;
    /**
     * Non-null between onLocalSearch(true) and onLocalSearch(false).
     */
    private LocalSearchFriendsFragment localSearchFriendsFragment;

    private View content;
    /**
     * Handed out through getEmojiLayout; onKeyBoardHeightChanged sizes it and switches it between
     * INVISIBLE and GONE.
     */
    private View emojiLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_im_bottom_float, container, false);
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        content = view.findViewById(R.id.content);
        emojiLayout = view.findViewById(R.id.emoji_layout);
        MessageFragment messageFragment = MessageFragment.newInstance(true);
        messageFragment.setOnActionCallback(this);
        fragContener = (FrameLayoutEx) view.findViewById(R.id.monitorView);
        // Portrait cap: with a screen width of 1080 px the container may grow to 864 px.
        fragContener.setMaxHeight((int) (Util.screenWidth * 0.8f));
        // commitAllowingStateLoss lets the add go through even after the host saved its state,
        // accepting that it may not be restored.
        getChildFragmentManager().beginTransaction().add(R.id.monitorView, messageFragment, "message").commitAllowingStateLoss();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses a smaller share, so 1080 px gives a 648 px cap instead of 864.
            fragContener.setMaxHeight((int) (Util.screenWidth * 0.6f));
        } else {
            fragContener.setMaxHeight((int) (Util.screenWidth * 0.8f));
        }
    }


    /**
     * Called by EventBus on the main thread for every ShowEvent; only type 2110 acts, expecting an
     * Integer uid in data and a String name in tag, and other types are ignored.
     */
    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            case 2110: {
                int uid = (Integer) event.data;
                String name = (String) event.tag;
                startChat(uid, name);
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClose() {
        if (chatFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(chatFragment)
                    .commitAllowingStateLoss();
            chatFragment = null;
        }
    }

    @Override
    public View getEmojiLayout() {
        return emojiLayout;
    }

    @Override
    public View[] getMonitorViews() {
        if (content != null)
            return new View[]{content};
        return null;
    }


    @Override
    public void startChat(int uid, String name) {
        // Removing the previous chat first keeps a single chat in the container before the new one
        // is added.
        if (chatFragment != null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(chatFragment)
                    .commitAllowingStateLoss();
        }
        chatFragment = ChatFragment.createInstance(uid, name, true);
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.monitorView, chatFragment, "chat")
                .commitAllowingStateLoss();
        chatFragment.setActionCallBack(this);
    }

    @Override
    public void onLocalSearch(boolean search) {
        if (search) {
            // A new search fragment is added on each true call; the field keeps only the latest
            // one.
            localSearchFriendsFragment = new LocalSearchFriendsFragment();
            localSearchFriendsFragment.setOnActionCallback(this);
            getChildFragmentManager()
                    .beginTransaction()
                    .add(R.id.monitorView, localSearchFriendsFragment, "localSearchFriend")
                    .commitAllowingStateLoss();
        } else {
            if (localSearchFriendsFragment != null) {
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(localSearchFriendsFragment)
                        .commitAllowingStateLoss();
                localSearchFriendsFragment = null;
                // Once search closes, the emoji area is collapsed as well.
                emojiLayout.setVisibility(View.GONE);
            }
        }
    }

    public void onKeyBoardHeightChanged(int height) {
        // Called before the view exists, there is nothing to size yet.
        if (emojiLayout == null)
            return;
        // A positive height sizes the emoji area to the keyboard and makes it INVISIBLE so it
        // takes up space without drawing; zero or less collapses it with GONE.
        if (height > 0) {
            ViewGroup.LayoutParams layoutParams = emojiLayout.getLayoutParams();
            // The height is written only when it differs, e.g. a 700 px layout stays untouched for
            // a 700 px keyboard.
            if (layoutParams.height != height)
                emojiLayout.getLayoutParams().height = height;
            emojiLayout.setVisibility(View.INVISIBLE);
        } else {
            emojiLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hideFragment(boolean animation) {
        // The chat's view is needed to find its input field so the input panel can be hidden
        // before the chat is removed.
        if (chatFragment != null && chatFragment.getView() != null) {
            EditText inputField = (EditText) chatFragment.getView().findViewById(R.id.inputField);
            hideInputPanel(inputField);
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(chatFragment)
                    .commitAllowingStateLoss();
            chatFragment = null;
        }
        if (localSearchFriendsFragment != null) {
            // The search fragment is asked to finish itself rather than being removed here.
            localSearchFriendsFragment.finish();
        }
        return super.hideFragment(animation);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only meaningful to the chat; with no chat open they are dropped.
        if (chatFragment != null) {
            chatFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (chatFragment != null) {
            chatFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onBackPressed() {
        // A chat that does not consume the press itself is removed and the press counts as
        // handled; if the chat consumes it, control falls through to the search check and may
        // return false.
        if (chatFragment != null && !chatFragment.onBackPressed()) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(chatFragment)
                    .commitAllowingStateLoss();
            chatFragment = null;
            return true;
        }
        if (localSearchFriendsFragment != null) {
            localSearchFriendsFragment.finish();
            return true;
        }
        return false;
    }
}
