/*
 * Shows a titleless dialog with one text input and cancel and confirm buttons. The two static show
 * methods put the hint and button labels into the arguments, attach the callback and show the
 * dialog. Confirm with non-blank text passes the trimmed text to the callback and closes the
 * dialog. Confirm with blank text shows the hint as a short tip and keeps the dialog open. Any
 * other click closes it without a callback.
 */
package rc.letshow.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.util.TipHelper;

public class PasswordInputDialog extends DialogFragment implements View.OnClickListener {
    private String inputHint;
    /**
     * Held only in a field, so it is not restored when the fragment is re-created.
     */
    private OnPasswordInputCallback mOnPasswordInputCallback;
    private TextView inputTextView;

    /**
     * Any exception from show is printed and then dropped.
     */
    public static void show(FragmentActivity context, String hint, String cancel, String confirm, OnPasswordInputCallback callback) {
        PasswordInputDialog dialog = new PasswordInputDialog();
        Bundle arguments = new Bundle();
        arguments.putString("inputHint", hint);
        arguments.putString("cancel", cancel);
        arguments.putString("confirm", confirm);
        dialog.setArguments(arguments);
        dialog.setOnPasswordInputCallback(callback);
        try {
            dialog.show(context.getSupportFragmentManager(), "PasswordInputDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the three string resources and calls the String overload.
     */
    public static void show(FragmentActivity context, int hintResId, int cancelResId, int confirmResId, OnPasswordInputCallback callback) {
        show(context, context.getString(hintResId), context.getString(cancelResId), context.getString(confirmResId), callback);
    }

    public void setOnPasswordInputCallback(OnPasswordInputCallback onPasswordInputCallback) {
        mOnPasswordInputCallback = onPasswordInputCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_password_input, container, false);
        Bundle bundle = getArguments();
        TextView hintTextView = (TextView) view.findViewById(R.id.input_hint);
        // Kept in a field because onClick reuses it as the tip for empty input. An empty hint
        // hides its label instead.
        inputHint = bundle.getString("inputHint", "");
        if (!TextUtils.isEmpty(inputHint)) {
            hintTextView.setText(inputHint);
        } else {
            hintTextView.setVisibility(View.GONE);
        }
        inputTextView = (TextView) view.findViewById(R.id.input_text);
        TextView cancelTextView = (TextView) view.findViewById(R.id.btn_cancel);
        cancelTextView.setText(bundle.getString("cancel"));
        cancelTextView.setOnClickListener(this);
        TextView confirmTextView = (TextView) view.findViewById(R.id.btn_confirm);
        confirmTextView.setText(bundle.getString("confirm"));
        confirmTextView.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                // Trimming makes input of only spaces count as empty, and "  ab " becomes "ab".
                String password = inputTextView.getText().toString().trim();
                if (TextUtils.isEmpty(password)) {
                    // With no hint, empty input is ignored silently and the dialog stays open.
                    if (!TextUtils.isEmpty(inputHint)) {
                        TipHelper.showShort(inputHint);
                    }
                    break;
                }
                if (mOnPasswordInputCallback != null) {
                    mOnPasswordInputCallback.onPassword(password);
                }
                dismissAllowingStateLoss();
                break;
            // Reached by the cancel button and any other view using this listener, and closes
            // without a callback.
            default:
                dismissAllowingStateLoss();
                break;
        }
    }

    public interface OnPasswordInputCallback {
        void onPassword(String password);
    }
}
