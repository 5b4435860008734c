/*
 * Shows a titled message with up to two buttons, configured from the arguments bundle. The
 * factories store the title, plain or HTML content, the button labels and the cancelable flag;
 * onCreateView applies the flag, and onStart fills the views each time the dialog starts.
 * Listeners set before showing are attached by onStart, and listeners set afterwards are bound
 * directly once onStart has captured the buttons. A button whose listener is null is hidden, and
 * the remaining button gets the single-button background.
 */
package rc.letshow.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import rc.letshow.ui.BaseActivity;
import rc.letshow.ui.R;

public class AlertDialog extends DialogFragment implements View.OnClickListener {
    // region UI
    private Button cfmButton;
    private Button clsButton;
    /**
     * Separator between the two buttons; it is hidden whenever a button is hidden.
     */
    private View divide_line;
    // endregion

    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;


    /**
     * Defaults outSideCancelable to true, so the dialog can be cancelled.
     */
    public static AlertDialog newInstance(String strTitle , CharSequence strContent,String strBtnCfm , String strBtnClose){
        return newInstance(strTitle,strContent,strBtnCfm,strBtnClose,true);
    }

    public static AlertDialog newInstance(String strTitle , CharSequence strContent,String strBtnCfm , String strBtnClose, boolean outSideCancelable){
        AlertDialog alertDialog = new AlertDialog();
        Bundle args = new Bundle();
        args.putString("title", strTitle);
        args.putCharSequence("content", strContent);
        // A null label is stored as an empty string, so onStart always has non-null text to set on
        // the button.
        if (strBtnCfm == null){
            args.putString("button", "");
        }else{
            args.putString("button", strBtnCfm);
        }
        if (strBtnClose == null){
            args.putString("cancButton", "");
        }else{
            args.putString("cancButton", strBtnClose);
        }
        args.putBoolean("outSideCancelable", outSideCancelable);
        alertDialog.setArguments(args);
        return alertDialog;
    }

    /**
     * Stores the text under htmlContent instead of content; onStart prefers this key and renders
     * it through Html.fromHtml.
     */
    public static AlertDialog newInstanceWithHtmlContent(String strTitle , String strHtmlContent,String strBtnCfm , String strBtnClose, boolean outSideCancelable){
        AlertDialog alertDialog = new AlertDialog();
        Bundle args = new Bundle();
        args.putString("title", strTitle);
        args.putCharSequence("htmlContent", strHtmlContent);
        if (strBtnCfm == null){
            args.putString("button", "");
        }else{
            args.putString("button", strBtnCfm);
        }
        if (strBtnClose == null){
            args.putString("cancButton", "");
        }else{
            args.putString("cancButton", strBtnClose);
        }
        args.putBoolean("outSideCancelable", outSideCancelable);
        alertDialog.setArguments(args);
        return alertDialog;
    }


    /**
     * Either argument may be null, which hides that button the next time onStart runs.
     */
    public void setLisenter(View.OnClickListener confirmListener,View.OnClickListener clearListener) {
        this.setPositiveClickListener(confirmListener);
        this.setNegativeClickListener(clearListener);
    }

    public View.OnClickListener getPositiveClickListener(){
        return positiveClickListener;
    }

    public View.OnClickListener getNegativeClickListener(){
        return negativeClickListener;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.dialog_update_alert, container, false);

        // getBoolean returns false when the key is absent, but every factory here writes the key.
        setCancelable(getArguments().getBoolean("outSideCancelable"));

        return root;
    }

    @Override
    public void onStart() {
        // The whole setup is wrapped so that any failure, such as a view missing from the layout,
        // is printed while the dialog keeps whatever was applied before it.
        try{
            super.onStart();


            TextView tvContent = (TextView) getView().findViewById(R.id.tv_version);

            String content = getArguments().getString("htmlContent");
            // A missing or empty htmlContent falls back to the plain content, so instances from
            // newInstance show their CharSequence unchanged.
            if(TextUtils.isEmpty(content)){
                tvContent.setText(getArguments().getCharSequence("content"));
            }else{
                tvContent.setText(Html.fromHtml(content));
            }

            ((TextView) getView().findViewById(R.id.title)).setText(getArguments().getString("title"));
            cfmButton = (Button) getView().findViewById(R.id.btn_confirm);
            cfmButton.setText(getArguments().getString("button"));
            Button cancelButton =  (Button) getView().findViewById(R.id.btn_cancel);
            cancelButton.setText(getArguments().getString("cancButton"));
            divide_line = getView().findViewById(R.id.divide_line);
            // This is the same view as cancelButton; it is kept in a field so
            // setNegativeClickListener can rebind it later.
            clsButton = (Button)getView().findViewById(R.id.btn_cancel);

            // With no positive listener, only the cancel button is shown; with neither listener,
            // both buttons end up hidden.
            if(positiveClickListener != null)
            {
                getView().findViewById(R.id.btn_confirm).setOnClickListener(positiveClickListener);
            }
            else
            {
                getView().findViewById(R.id.btn_confirm).setVisibility(View.GONE);
                setSingleBackground(cancelButton);
                divide_line.setVisibility(View.GONE);
            }

            if(negativeClickListener != null)
            {
                getView().findViewById(R.id.btn_cancel).setOnClickListener(negativeClickListener);
            }
            else
            {
                getView().findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                divide_line.setVisibility(View.GONE);
                setSingleBackground(cfmButton);
                // The margins are cleared so the lone confirm button sits flush in the button row.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)getView().findViewById(R.id.btn_confirm).getLayoutParams();
                layoutParams.setMargins(0,0,0,0);
                getView().findViewById(R.id.btn_confirm).setLayoutParams(layoutParams);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * hide the cfm button,and set the cancel button background to "dialog_btn_background_left_right_b"
     */
    public void hideCfmButton(){
        // Needs the inflated view and the divide_line field from onStart; before onStart both are
        // null.
        getView().findViewById(R.id.btn_confirm).setVisibility(View.GONE);
        divide_line.setVisibility(View.GONE);
        setSingleBackground(((Button) getView().findViewById(R.id.btn_cancel)));
    }

    public void setPositiveClickListener(View.OnClickListener listener)
    {
        // cfmButton stays null until onStart runs; the stored field covers that case because
        // onStart attaches it.
        if(cfmButton!=null)
            cfmButton.setOnClickListener(listener);
        this.positiveClickListener = listener;
    }

    public void setNegativeClickListener(View.OnClickListener listener)
    {
        if(clsButton!=null)
            clsButton.setOnClickListener(listener);
        this.negativeClickListener = listener;
    }


    @Override
    public void onClick(View v) {
        this.dismiss();
    }

    /**
     * Swaps in the dialog_btn_background_left_right_b drawable used when one button is left; a
     * null button is ignored.
     */
    private void setSingleBackground(Button button){
        if(button == null)
            return;
        button.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_btn_background_left_right_b));
    }

    /**
     * Adds through a state-loss commit, so a call after the activity has saved state does not
     * throw; a null activity does nothing.
     */
    public void show(BaseActivity activity,String tag){
        if(activity != null){
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        }
    }
}
