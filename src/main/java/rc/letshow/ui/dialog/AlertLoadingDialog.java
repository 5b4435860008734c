/*
 * Shows a loading dialog with an optional tip text. newInstance puts the title and cancelable flag
 * into the arguments. onCreateView applies the flag and replaces the layout's tip only when the
 * title is non-empty. When the user cancels, onCancel calls the listener from setLisenter or
 * setNegativeClickListener with a null view, so that listener must not use its argument.
 */
package rc.letshow.ui.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;

public class AlertLoadingDialog extends DialogFragment {

    private View.OnClickListener negativeClickListener;

    public static AlertLoadingDialog newInstance(String strTitle , boolean outSideCancelable){
        AlertLoadingDialog alertDialog = new AlertLoadingDialog();
        Bundle args = new Bundle();
        args.putString("title", strTitle);
        args.putBoolean("cancelable", outSideCancelable);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    public void setLisenter(View.OnClickListener clearListener) {
        this.setNegativeClickListener(clearListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.dialog_loading_alert, container, false);
        // Defaults to true when the key is missing.
        boolean cancelable = getArguments().getBoolean("cancelable", true);
        setCancelable(cancelable);

        // An empty title leaves the layout's own tip text in place.
        String strTitle = getArguments().getString("title","");
        TextView tips = (TextView) root.findViewById(R.id.loading_text_tips);
        if (!TextUtils.isEmpty(strTitle)) {
            tips.setText(strTitle);
        }

        return root;
    }

    public void setNegativeClickListener(View.OnClickListener listener)
    {
        this.negativeClickListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The framework calls this only when the dialog is cancelled, by back press or outside
        // touch while cancelable, not when dismiss is called.
        if (negativeClickListener != null) {
            negativeClickListener.onClick(null);
        }
    }

    /**
     * Same state-loss commit as in AlertDialog; a null activity is ignored.
     */
    public void show(BaseActivity activity,String tag){
        if(activity != null){
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is intentionally not saved
    }
}
