/*
 * Backs the pending-application screen: it requests the user's family status on creation and again
 * on refresh, with the loading dialog shown until onFamilyInfoGet arrives. That callback stores
 * the status, loads the family photo into iv_family and notifies bound views. A null status
 * instead shows a data error and closes the screen. bindOtherFamily asks for confirmation before
 * opening the family list.
 */
package rc.letshow.ui.viewmodles;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.FamiliesActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.backEndApi.PUserFamilyStatusInfo;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.FamilyInfo;
import rc.letshow.ui.model.FamilyStatusInfo;
import rc.letshow.util.L;
import rc.letshow.util.TipHelper;

public class FamilyApplyingHandler extends BasePageHandler implements PUserFamilyStatusInfo.OnGetFamilyInfoListener {

    /**
     * Starts empty so the getters have an object before the first reply arrives.
     */
    private FamilyStatusInfo familyStatusInfo = new FamilyStatusInfo();
    /**
     * One request object is reused for the first load and each refresh; this handler is set once
     * as its listener.
     */
    private PUserFamilyStatusInfo pUserFamilyStatusInfo = new PUserFamilyStatusInfo();

    public FamilyApplyingHandler(Activity activity) {
        super(activity);
        pUserFamilyStatusInfo.setOnGetFamilyInfoListener(this);
        showLoading(true);
        pUserFamilyStatusInfo.doRequest();
    }

    public void refresh() {
        showLoading(true);
        pUserFamilyStatusInfo.doRequest();
    }

    public void contact() {
        if (null == familyStatusInfo.getFamilyInfo()) {
            return;
        }
        try {
            // Nothing to contact until the status carries family info; only a bad number format is caught.
            IntentHelper.startChatActivity(Integer.valueOf(familyStatusInfo.getFamilyInfo().getOwner()), familyStatusInfo.getFamilyInfo().getOwner_nick());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void bindOtherFamily() {
        final Activity act = ActivityManager.getInstance().getActualTopActivity();
        // Confirming opens FamiliesActivity from the current top activity without finishing this
        // screen.
        final AlertDialog confirmDialog = AlertDialog.newInstance("", activity.getString(R.string.tip_confirm_apply_other_family),
                act.getString(R.string.yes),
                act.getString(R.string.no),
                true);
        confirmDialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismissAllowingStateLoss();
                activity.startActivity(new Intent(act, FamiliesActivity.class));
            }
        });

        confirmDialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismissAllowingStateLoss();
            }
        });
        try {
            confirmDialog.show(((FragmentActivity) act).getSupportFragmentManager(), "confirm bind other family");
        } catch (Exception ex) {
            L.e(ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onFamilyInfoGet(FamilyStatusInfo ps) {
        // Hides the loading dialog first, on both the null path and the normal path.
        showLoading(false);
        if (null == ps) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TipHelper.showShort(R.string.data_error);
                }
            });
            activity.finish();
        } else {
            // Stored before the image post so getFamilyInfo inside the runnable reads the new
            // status.
            familyStatusInfo = ps;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.getInstance().displayImage(getFamilyInfo().getPhoto(), ((ImageView) activity.findViewById(R.id.iv_family)));
                }
            });
            // Tells data binding that every property changed, so views bound to the getters reread
            // the new status.
            notifyChange();
        }
    }

    public FamilyStatusInfo getFamilyStatusInfo() {
        return familyStatusInfo;
    }

    public void setFamilyStatusInfo(FamilyStatusInfo familyStatusInfo) {
        this.familyStatusInfo = familyStatusInfo;
    }

    /**
     * Never returns null: when the status has no family yet it gives an empty FamilyInfo, so bound
     * expressions can read its fields before the reply.
     */
    public FamilyInfo getFamilyInfo() {
        FamilyInfo result = familyStatusInfo.getFamilyInfo();
        return (null == result) ? new FamilyInfo() : result;
    }
}
