/*
 * Offers an in-place friend search. Each change to the search box rebuilds mList from
 * ContactListManager's contact infos, and the ListView's FriendAdapter shows the result. Tapping a
 * result opens a chat and closes the search. The fragment runs in one of two modes, chosen by
 * whether setOnActionCallback was called. With a callback, opening the chat and closing go through
 * that callback, and keyboard height is forwarded to a parent IMBottomFloatFragment. Without one,
 * IntentHelper starts the chat and closing finishes the host activity.
 */
package rc.letshow.ui.im;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import rc.letshow.api.model.UserInfo;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.BaseFragment;
import rc.letshow.ui.im.adapter.FriendAdapter;
import rc.letshow.ui.im.utils.ContactListManager;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.liveroom.fragments.IMBottomFloatFragment;
import rc.letshow.util.AppUtils;
import rc.letshow.util.KeyboardHeightProvider;

public class LocalSearchFriendsFragment extends BaseFragment implements
        View.OnClickListener,
        KeyboardHeightProvider.KeyboardHeightObserver {

    private View root;
    private FriendAdapter mResultAdapter;
    /**
     * Backing list shared with mResultAdapter; it is cleared and refilled in place, so the adapter
     * must be notified after every change.
     */
    private List<UserInfo> mList = new ArrayList<>();
    private EditText mSearchEt;
    /**
     * Null when the fragment stands alone; when set, it selects the embedded mode in
     * onViewCreated, the item click and finish.
     */
    private MessageFragment.OnActionCallback onActionCallback;
    /**
     * Created only in embedded mode, so it may stay null and is checked before closing.
     */
    private KeyboardHeightProvider keyboardHeightProvider;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.im_fri_search_layout, container, false);
        initViews();
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The callback must be set before the view is created; setting it later leaves keyboard
        // tracking off while clicks still go through the callback.
        if (onActionCallback != null) {
            keyboardHeightProvider = new KeyboardHeightProvider(getActivity());
            keyboardHeightProvider.setKeyboardHeightObserver(this);
            keyboardHeightProvider.start();
        }
        showInputPanel(mSearchEt);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (keyboardHeightProvider != null) {
            // Stops the keyboard watcher started in onViewCreated so it does not outlive the view.
            keyboardHeightProvider.close();
        }
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        Fragment fragment = getParentFragment();
        // Height changes reach the parent only when this fragment is hosted inside an
        // IMBottomFloatFragment; otherwise they are dropped.
        if (fragment != null && fragment instanceof IMBottomFloatFragment) {
            ((IMBottomFloatFragment) fragment).onKeyBoardHeightChanged(height);
        }
    }

    public void setOnActionCallback(MessageFragment.OnActionCallback onActionCallback) {
        this.onActionCallback = onActionCallback;
    }

    private View findViewById(int id) {
        return root.findViewById(id);
    }

    private AdapterView.OnItemClickListener mFriListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items come from mList through the adapter; a null item ends the click without
            // opening a chat.
            UserInfo info = (UserInfo) parent.getItemAtPosition(position);
            if (info == null) {
                return;
            }
            if (onActionCallback != null) {
                onActionCallback.startChat(info.getUid(), info.getNick());
            } else {
                IntentHelper.startChatActivity(info.getUid(), info.getNick());
            }

            // The search closes after every successful pick, in either mode.
            finish();
        }
    };

    public void finish() {
        // The keyboard is hidden first, while the fragment still has its view and activity.
        hideInputPanel(mSearchEt);
        if (onActionCallback != null) {
            onActionCallback.onLocalSearch(false);
        } else {
            getActivity().finish();
        }
    }

    private void initViews() {
        findViewById(R.id.actionbar_return).setOnClickListener(this);
        findViewById(R.id.im_search_del_all).setOnClickListener(this);
        findViewById(R.id.im_fri_search_outview).setOnClickListener(this);
        mSearchEt = (EditText) findViewById(R.id.im_search_content_et);
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke rescans the whole contact map rather than narrowing the previous
                // results.
                SparseArray<UserInfo> tmpItems = ContactListManager.ins().getContactInfos();
                if (AppUtils.isEmpty(tmpItems)) return;
                // Old results are cleared and shown as empty before matching, so an emptied box
                // leaves an empty list.
                mList.clear();
                mResultAdapter.notifyDataSetChanged();
                if (AppUtils.isEmpty(s)) return;
                String input = s.toString().toLowerCase();
                int count2 = tmpItems.size();
                for (int i = 0; i < count2; i++) {
                    UserInfo item = tmpItems.valueAt(i);
                    if (item == null) continue;
                    // Entries in the info map that are not current contacts are skipped.
                    if (!ContactListManager.ins().hasContact(item.uid)) continue;
                    String nickname = item.getNick();
                    String uid = String.valueOf(item.getUid());
                    // Nickname matching ignores case, while uid matching compares the raw text
                    // against the decimal uid. For example, input "Ab" matches nick "abby", and
                    // "23" matches uid 12345. A contact with a null nickname is never listed, even
                    // when its uid matches.
                    if (nickname != null && (nickname.toLowerCase().contains(input) || uid.contains(s))) {
                        mList.add(item);
                        mResultAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        ListView listView = (ListView) findViewById(R.id.im_fri_result_lv);
        listView.setOnItemClickListener(mFriListener);
        // The adapter is built after the watcher is attached, which holds because the watcher only
        // fires on later edits.
        mResultAdapter = new FriendAdapter(mList);
        listView.setAdapter(mResultAdapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_search_del_all:
                // Clearing the text fires onTextChanged, which empties the result list.
                mSearchEt.setText("");
                break;
            case R.id.actionbar_return:
            case R.id.im_fri_search_outview:
                finish();
                break;
        }
    }

}
