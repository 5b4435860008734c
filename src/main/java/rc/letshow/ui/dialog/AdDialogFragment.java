/*
 * Shows a promotional image in a titleless dialog and opens the ad's link when the image is
 * tapped. createdIns stores the AdInfo in the arguments bundle under "adInfo". onCreateView reads
 * it back and shows the image from the ImageLoader memory cache when it is there, otherwise it
 * starts an asynchronous load. Tapping the image or the close button ends in
 * dismissAllowingStateLoss, and onDismiss then forwards to any listener given to
 * setOnDismissListener.
 */
package rc.letshow.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;

import rc.letshow.ui.R;
import rc.letshow.util.AppUtils;

public class AdDialogFragment extends DialogFragment implements View.OnClickListener {
    // region Bean
    private AdInfo info;

    /**
     * Optional, and may be set before or after showing; it is read only when the dialog is
     * dismissed.
     */
    private DialogInterface.OnDismissListener dialogListener;

    /**
     * Serializable so it can travel in the fragment arguments; a needToken of 1 passes true as
     * openWeb's token flag, and any other value passes false.
     */
    public static class AdInfo implements Serializable{
        public String img;
        public String url;
        public int needToken;
    }
    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dlg_ad, container, false);
        info = (AdInfo)getArguments().getSerializable("adInfo");

        ImageView ivImg = (ImageView) root.findViewById(R.id.iv_img);
        if (info != null) {
            // Checking the memory cache first sets a preloaded bitmap at once, without going
            // through displayImage's asynchronous path.
            Bitmap cacheBmp = ImageLoader.getInstance().getMemoryCache().get(info.img);
            if (cacheBmp != null) {
                ivImg.setImageBitmap(cacheBmp);
            } else {
                ImageLoader.getInstance().displayImage(info.img, ivImg);
            }
        }
        ivImg.setOnClickListener(this);
        root.findViewById(R.id.ibtn_close).setOnClickListener(this);

        return root;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        dialogListener = onDismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(dialogListener != null) {
            dialogListener.onDismiss(dialog);
        }
    }

    public static AdDialogFragment createdIns(AdInfo info) {
        AdDialogFragment ins = new AdDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("adInfo", info);
        ins.setArguments(args);

        return ins;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_img:
                // open the ad page, then fall through to dismiss
                AppUtils.openWeb(info.url, null, info.needToken == 1);
            case R.id.ibtn_close:
                // The state-loss variant does not throw if the click arrives after the host
                // activity has saved its state.
                dismissAllowingStateLoss();
                break;
        }
    }
}
