/*
 * The one-line input page: a title bar with
 * back and OK over a text field, laid over the screen (android.R.id.content, on the back stack).
 * The CallBack fills in the title and field, takes the trimmed text on OK (true: done, the page
 * closes through finishMe) and hears when the page is destroyed.
 */
package rc.letshow.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import rc.letshow.ui.R;

/**
 * Full-screen single-line input page. The holder layout supplies the title bar. A plain EditText
 * is added into its fragment_holder area. Everything after that is delegated to the CallBack,
 * which may be absent; every call to it checks for null first.
 */
public class InputFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Everything the host decides: how the page looks, whether the text is accepted, how the page
     * is removed, and what happens when it goes away.
     */
    public interface CallBack {
        /**
         * Called once from onCreateView, after the title has been set from the arguments, so the
         * host can override the title or prefill and configure the field.
         */
        void onInitView(EditText input, TextView title);

        /** Returns true when the input is taken and the page may close. */
        boolean doneInput(String text);

        /**
         * Called from finish after the soft keyboard has been hidden; the page itself never
         * removes its fragment, so the host must do it here.
         */
        void finishMe();

        /**
         * Forwarded from the fragment's own onDestroy after the framework's handling has run.
         */
        void onDestroy();
    }

    /**
     * Set only through setCallBack and not saved with the fragment state, so a fragment recreated
     * by the system runs with no callback. In that case OK simply closes the page.
     */
    private CallBack callBack;
    /**
     * Created in onCreateView and reused by onViewCreated, onClick and finish, so those must not
     * run before the view exists.
     */
    private EditText input;

    /**
     * titleId is a string resource id; onCreateView reads it back with
     * getArguments().getInt("title"), so the page must be built through this method, or
     * getArguments would be null.
     */
    public static InputFragment createIns(int titleId) {
        InputFragment fragment = new InputFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must be called before the view is created for onInitView to reach the host.
     */
    public void setCallBack(CallBack callBack) {
        this.callBack = callBack;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The holder layout is inflated without attaching it; returning it lets the fragment
        // manager place it in its container.
        View root = inflater.inflate(R.layout.act_fragment_holder, container, false);
        // The page is laid over another screen, so an opaque background hides whatever lies
        // beneath.
        root.setBackgroundColor(Color.WHITE);
        // A clickable root consumes touches that miss the field and buttons, so they do not reach
        // the screen underneath.
        root.setClickable(true);
        TextView title = (TextView) root.findViewById(R.id.actionbar_title);
        title.setText(getArguments().getInt("title"));
        TextView ok = (TextView) root.findViewById(R.id.actionbar_right);
        ok.setText(R.string.ok);
        ok.setVisibility(View.VISIBLE);
        ok.setOnClickListener(this);
        root.findViewById(R.id.actionbar_return).setOnClickListener(this);
        // Built in code rather than in the layout, single-line, and stretched to the holder's
        // width with its natural height.
        input = new EditText(getActivity());
        input.setSingleLine(true);
        ((ViewGroup) root.findViewById(R.id.fragment_holder)).addView(input,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Runs after the field is in the tree, so the host sees the final view and can request
        // focus or set text on it.
        if (callBack != null) {
            callBack.onInitView(input, title);
        }
        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The keyboard is opened as soon as the view exists, so the user can type at once.
        showInputPanel(input);
    }

    @Override
    public void onClick(View v) {
        // Evaluated left to right: back always closes without asking the host; with no callback OK
        // closes as well; otherwise the trimmed text, for example "  abc " becoming "abc", is
        // offered to doneInput and the page stays open when it returns false.
        if (v.getId() == R.id.actionbar_return || callBack == null || callBack.doneInput(input.getText().toString().trim())) {
            finish();
        }
    }

    /**
     * Public so the host can close the page itself; the keyboard is hidden first, while the field
     * is still attached.
     */
    public void finish() {
        hideInputPanel(input);
        if (callBack != null) {
            callBack.finishMe();
        }
    }

    @Override
    public void onDestroy() {
        // The superclass runs first; the callback hears about the destruction afterwards, even
        // when the page was closed by back navigation rather than by finish.
        super.onDestroy();
        if (callBack != null) {
            callBack.onDestroy();
        }
    }
}
