/*
 * Edits either the nickname or the signature of the user identified by the uid argument, picked by
 * comparing the category argument with the nick and sign string resources and hiding the other
 * section. onViewCreated loads the cached PersonInfo for that uid, fills the matching input and
 * forces the soft keyboard open. saveInfo sends the edited field plus the uid through PSetUserInfo
 * and shows a loading view. The fragment is registered on the EventBus from onCreateView to
 * onDestroyView: a ClientEvent of type 1019 ends the edit with a success tip and a back-stack pop,
 * and 1035 only hides the loading view.
 */
package rc.letshow.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.ClientEvent;
import rc.letshow.common.task.TaskManager;
import rc.letshow.manager.AccountManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.listeners.BaseTextWatcher;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.util.TipHelper;

public class UserInfoNickFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "UserInfoNickFragment";
    private static final String CATEGORY = "category";
    private static final String UID = "uid";

    private String category;
    private long _uid;
    private PersonInfo userInfo;
    /**
     * Holds the request key "nick" or "sign", set by whichever init method ran; saveInfo and the
     * 1019 handler both read it.
     */
    private String field;
    private EditText nickInput;
    private EditText signInput;
    private TextView countText;
    /**
     * Set to 16 for the nick and 252 for the sign; only the sign watcher enforces it, while the
     * nick value appears only in the hint.
     */
    private int limitWords = 0;

    public static UserInfoNickFragment newInstance(String category, long uid) {
        UserInfoNickFragment fragment = new UserInfoNickFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY, category);
        args.putLong(UID, uid);
        fragment.setArguments(args);
        return fragment;
    }

    public UserInfoNickFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getString(CATEGORY);
            _uid = getArguments().getLong(UID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here so the init methods and saveInfo can use the cached info after this point.
        userInfo = UserInfoManager.getInstance().getCacheBaseInfo(_uid);
        getView().findViewById(R.id.btn_back).setOnClickListener(this);
        getView().findViewById(R.id.btn_done).setOnClickListener(this);
        ((TextView) getView().findViewById(R.id.title)).setText(category);

        // Matching ignores case; a category matching neither resource leaves both sections visible
        // and sets up no input.
        if(getString(R.string.nick).equalsIgnoreCase(category)) {
            getView().findViewById(R.id.sign_layout).setVisibility(View.GONE);
            initNickLayout();
        } else if(getString(R.string.sign).equalsIgnoreCase(category)) {
            getView().findViewById(R.id.nick_layout).setVisibility(View.GONE);
            initSignLayout();
        }
    }

    private void initNickLayout() {
        getView().findViewById(R.id.btn_nick_delete).setOnClickListener(this);
        nickInput = (EditText) getView().findViewById(R.id.et_nick_input);
        showKeyBoard(nickInput);

        String nick = userInfo.getNick();
        field = "nick";
        limitWords = 16;
        nickInput.setHint(getString(R.string.input_limit_nick_hint, limitWords));
        nickInput.setText(nick == null ? "" : nick);
        setCursorLocation(nickInput);

        nickInput.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Strips leading and trailing whitespace as the user types. The setText call
                // re-enters this method, but the text is already trimmed by then, so it does not
                // loop. Example: " ab " (length 4) becomes "ab" with the caret at 2.
                if(s.length() > 0) {
                    String text = s.toString().trim();
                    if (text.length() != s.length()) {
                        nickInput.setText(text);
                        nickInput.setSelection(text.length());
                    }
                }
            }
        });
    }

    private void initSignLayout() {
        signInput = (EditText) getView().findViewById(R.id.et_sign_input);
        showKeyBoard(signInput);

        countText = (TextView) getView().findViewById(R.id.tv_left_count);

        String sign = userInfo.getSign();
        field = "sign";
        limitWords = 252;
        signInput.setHint(getString(R.string.input_limit_sign_hint, limitWords));
        // Added before the setText below, unlike the nick watcher, so loading the stored sign also
        // updates the counter and truncates an over-long value.
        signInput.addTextChangedListener(new BaseTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cuts any overflow back to limitWords. The setText re-enters with length 252,
                // which takes the else branch and shows 252 - 252 = 0. The "+ +count" uses unary
                // plus, so this compares start + count, the end of the inserted text. Example:
                // pasting 20 chars at start 240 gives 260 > 252 and start + count = 260, so the
                // caret goes to 252.
                if(s.length() > limitWords) {
                    countText.setText("0");
                    signInput.setText(s.subSequence(0, limitWords));
                    if (start + +count < limitWords) {
                        signInput.setSelection(start + count);
                    } else {
                        signInput.setSelection(limitWords);
                    }
                } else {
                    // Shows the characters left, e.g. a 200-char sign shows "52".
                    countText.setText(String.valueOf(limitWords - s.length()));
                }
            }
        });
        signInput.setText(sign == null ? "" : sign);
        setCursorLocation(signInput);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Registering here and unregistering in onDestroyView limits event delivery to the time
        // the view exists, which the handler needs because it touches views.
        EventBus.getDefault().register(this);
        return inflater.inflate(R.layout.fragment_user_info_edit, container, false);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // The task with id 4005 is removed from TaskManager together with the EventBus
        // unregistration.
        TaskManager.getInstance().delTask(4005);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                exit();
                break;
            case R.id.btn_done:
                saveInfo();
                break;
            case R.id.btn_nick_delete:
                nickInput.setText("");
                break;
            default:
                break;
        }
    }

    private void showKeyBoard(EditText editText) {
        editText.requestFocus();
        editText.setCursorVisible(true);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open even though focus was requested programmatically
        // rather than by a tap.
        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
    }

    private void setCursorLocation(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    private void exit() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window supplies the token needed to hide the keyboard; the title is
        // used. The back stack is then popped synchronously.
        imm.hideSoftInputFromWindow(getView().findViewById(R.id.title).getWindowToken(), 0);
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * Copies only the keys present in the body into the cached own info, then posts 1019, which
     * this fragment's handler treats as a successful save.
     */
    private void updateMyInfo(JSONObject body) {
        if (body.has("sign")) {
            UserInfoManager.getInstance().getMyInfo().setSign(body.optString("sign"));
        }
        if (body.has("nick")) {
            UserInfoManager.getInstance().getMyInfo().setNick(body.optString("nick"));
        }

        EventBus.getDefault().post(new ClientEvent(1019, null));
    }

    /**
     * Capacity 2 covers the edited field and the uid. An empty nick sends nothing, but an empty
     * sign is sent. The stored value is the Editable from the input, not a String.
     */
    private void saveInfo() {
        Map<String, Object> params = new HashMap<>(2);
        if(getString(R.string.nick).equalsIgnoreCase(category)) {
            if(nickInput.getText().length() == 0) {
                return;
            }
            params.put(field, nickInput.getText());
        } else if(getString(R.string.sign).equalsIgnoreCase(category)) {
            params.put(field, signInput.getText());
        }

        // The uid comes from the cached PersonInfo rather than from the _uid argument.
        params.put("uid", userInfo.getUid());
        // The loading view stays visible until onEventMainThread receives a 1019 or 1035 event.
        $(R.id.login_loading).setVisibility(View.VISIBLE);
        WidgetApp.getInstance().getClientApi().PSetUserInfo(params, null);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().findViewById(R.id.title).getWindowToken(), 0);
    }

    /**
     * greenrobot EventBus finds this handler by its method name and calls it on the main thread.
     * On 1019, a nick change is also pushed to AccountManager with the updated own info before
     * leaving.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case 1019:
                $(R.id.login_loading).setVisibility(View.GONE);
                TipHelper.showShort(R.string.edit_user_info_success);
                if(field.equals("nick")) {
                    AccountManager.ins().update(UserInfoManager.getInstance().getMyInfo());
                }
                exit();
                break;
            case 1035:
                $(R.id.login_loading).setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
