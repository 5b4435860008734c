/*
 * Prompts the user to update the app, showing the target version and an optional description in a
 * dialog that cannot be cancelled. setVersion must be called before the dialog starts, because
 * onStart builds the text from those fields; the listener setters also take effect only at the
 * next onStart. When the minimum required version code is above the current one, the dialog uses
 * the too-old wording and hides the cancel button, leaving only confirm.
 */
package rc.letshow.ui.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import rc.letshow.ui.R;
import rc.letshow.util.AppUtils;

public class AlertUpdateDialog extends DialogFragment implements View.OnClickListener {
    private int minVersionCode;
    private int curVersionCOde;
    private String versionDesc;
    private String version;

    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.dialog_update_alert, container, false);
        // Back press and outside touch never close it; only the button listeners can act.
        setCancelable(false);
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        TextView versionView = (TextView) getView().findViewById(R.id.tv_version);
        TextView descView = (TextView) getView().findViewById(R.id.tv_desc);
        // Both codes must be positive. For example, a minimum of 12 and a current code of 10 gives
        // bMin true, while a minimum of 0 gives false whatever the current code is.
        boolean bMin = minVersionCode>0 && curVersionCOde>0 && minVersionCode>curVersionCOde;
        // The text is the chosen prompt string followed by V and the version name.
        versionView.setText((bMin ? getString(R.string.app_update_version_too_min): getString(R.string.app_update_text)) + "V" + version);
        if (AppUtils.isNotEmpty(versionDesc)) {
            descView.setVisibility(View.VISIBLE);
            descView.setText(versionDesc);
        } else {
            descView.setVisibility(View.GONE);
        }
        if(positiveClickListener != null) {
            getView().findViewById(R.id.btn_confirm).setOnClickListener(positiveClickListener);
        } else {
            // Without its own listener, the button falls back to onClick, which forwards to the
            // negative listener if one is set.
            getView().findViewById(R.id.btn_confirm).setOnClickListener(this);
        }
        if(negativeClickListener != null) {
            getView().findViewById(R.id.btn_cancel).setOnClickListener(negativeClickListener);
        } else {
            getView().findViewById(R.id.btn_cancel).setOnClickListener(this);
        }
        if (bMin) {
            getView().findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            getView().findViewById(R.id.divide_line).setVisibility(View.GONE);
            getView().findViewById(R.id.btn_confirm).setBackgroundResource(R.drawable.dialog_btn_background_all);
        }
    }

    public void setPositiveClickListener(View.OnClickListener listener) {
        this.positiveClickListener = listener;
    }

    public void setNegativeClickListener(View.OnClickListener listener) {
        this.negativeClickListener = listener;
    }

    public void setVersion(int minVersionCode, int curVersionCOde, String version, String desc) {
        this.minVersionCode = minVersionCode;
        this.curVersionCOde = curVersionCOde;

        this.versionDesc = desc;
        this.version = version;
    }

    /**
     * A button reaches this only when it has no listener of its own, and the negative listener
     * always receives the cancel button view, whichever button was tapped.
     */
    @Override
    public void onClick(View v) {
        if(negativeClickListener !=null) {
            negativeClickListener.onClick(getView().findViewById(R.id.btn_cancel));
        }
    }
}
