/*
 * Backs the my-family screen. On creation it requests the user's family status; onFamilyInfoGet
 * stores it, shows the photo and a safe-period tip, and notifies bound views. unbind asks for
 * confirmation and sends a cancel-bind request. Its reply arrives in onUnbindResult, which hides
 * the loading dialog and picks a toast by result code. Success also posts an event and finishes
 * the screen with RESULT_OK. familyStatusInfo is the state that both callbacks read.
 */
package rc.letshow.ui.viewmodles;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.ui.backEndApi.PCancelFamilyBind;
import rc.letshow.ui.backEndApi.PUserFamilyStatusInfo;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.model.FamilyInfo;
import rc.letshow.ui.model.FamilyStatusInfo;
import rc.letshow.util.L;
import rc.letshow.util.TimeUtil;
import rc.letshow.util.TipHelper;

public class MyFamilyPageHandler extends BasePageHandler implements PUserFamilyStatusInfo.OnGetFamilyInfoListener, PCancelFamilyBind.OnUnbindFamilyListener {

    /**
     * Replaced by each status reply; the unbind dialog and the success tip read the family name
     * and sid from it.
     */
    private FamilyStatusInfo familyStatusInfo = new FamilyStatusInfo();
    private PUserFamilyStatusInfo pUserFamilyStatusInfo = new PUserFamilyStatusInfo();

    public MyFamilyPageHandler(Activity activity) {
        super(activity);
        pUserFamilyStatusInfo.setOnGetFamilyInfoListener(this);
        showLoading(true);
        pUserFamilyStatusInfo.doRequest();
    }

    public void unbind() {
        final Activity act = ActivityManager.getInstance().getActualTopActivity();
        final AlertDialog confirmDialog = AlertDialog.newInstance("", activity.getString(R.string.tip_confirm_unbind,
                familyStatusInfo.getFamilyInfo().getName()),
                act.getString(R.string.yes),
                act.getString(R.string.no),
                true);
        confirmDialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismissAllowingStateLoss();
                // Hidden again in onUnbindResult, which this handler receives as the listener.
                showLoading(true);
                new PCancelFamilyBind()
                        .setOnUnbindFamilyListener(MyFamilyPageHandler.this)
                        .cancelFamilyBind();
            }
        });

        confirmDialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismissAllowingStateLoss();
            }
        });
        try {
            confirmDialog.show(((FragmentActivity) act).getSupportFragmentManager(), "confirm unbind family");
        } catch (Exception ex) {
            L.e(ex);
            ex.printStackTrace();
        }
    }

    /**
     * 解绑结果
     *
     * @param result 结果码。0，成功；其他，失败。
     */
    @Override
    public void onUnbindResult(int result, int last_apply) {
        showLoading(false);
        switch (result) {
            case 0:
                EventBus.getDefault().post(new UIEvent(5014, null));
                // Safe status 0 picks tip_family_unbinded and any other value picks
                // tip_family_unbinded_2; both take the family name and sid.
                if (familyStatusInfo.getSafe_status() == 0) {
                    //不在安全期
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TipHelper.showLong(activity.getString(R.string.tip_family_unbinded,
                                    familyStatusInfo.getFamilyInfo().getName(), familyStatusInfo.getFamilyInfo().getSid()));
                        }
                    });
                } else {
                    //处于安全期
                    TipHelper.showLong(activity.getString(R.string.tip_family_unbinded_2,
                            familyStatusInfo.getFamilyInfo().getName(), familyStatusInfo.getFamilyInfo().getSid()));
                }
                // Runs on success only, after the tip, so the caller gets RESULT_OK and this
                // screen closes.
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                break;
            // Code 1003 and any unlisted code share the generic unbind-failed toast. Only 1004 has
            // its own text; its case still matches by value even though it follows default.
            case 1003:
            default:
                TipHelper.showLong(R.string.unbind_failed);
                break;
            case 1004:
                TipHelper.showLong(R.string.apply_unbind_failed);
                break;
        }
    }

    @Override
    public void onFamilyInfoGet(final FamilyStatusInfo ps) {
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
            // Stored before notifyChange and the UI post so the bound getters and the runnable see
            // the new status.
            familyStatusInfo = ps;
            notifyChange();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.getInstance().displayImage(getFamilyInfo().getPhoto(), ((ImageView) activity.findViewById(R.id.iv_family)));
                    // The stored value is multiplied by 1000 to give milliseconds for the
                    // formatter; for example, 86400 becomes 86400000.
                    long lastSafeTime = ps.getLast_safe_time() * 1000L;
                    TextView tvPeriodTip = (TextView) (activity.findViewById(R.id.tv_period_tip));
                    // A zero time shows tip_bind_1 and returns before the status check, whatever
                    // the safe status says.
                    if (0 == lastSafeTime) {
                        //没有安全期时间
                        tvPeriodTip.setText(activity.getString(R.string.tip_bind_1));
                        return;
                    }

                    if (ps.getSafe_status() == 0) {//不在安全期内
                        tvPeriodTip.setText(activity.getString(R.string.tip_bind_1));
                    } else {//处于安全期内
                        // In the safe period the time is formatted as year/month/day and placed
                        // into an HTML string that Html.fromHtml renders.
                        String safePeriodDescripional = TimeUtil.getDateTimeFormated(lastSafeTime, "yyyy/MM/dd");
                        tvPeriodTip.setText(Html.fromHtml(activity.getString(R.string.tip_unbind_in_period, safePeriodDescripional)));
                    }
                }
            });
        }
    }

    public FamilyStatusInfo getFamilyStatusInfo() {
        return familyStatusInfo;
    }

    public void setFamilyStatusInfo(FamilyStatusInfo familyStatusInfo) {
        this.familyStatusInfo = familyStatusInfo;
    }

    /**
     * Never null: with no family it returns an empty FamilyInfo, so the photo load and bound views
     * always have an object to read.
     */
    public FamilyInfo getFamilyInfo() {
        FamilyInfo result = familyStatusInfo.getFamilyInfo();
        return (null == result) ? new FamilyInfo() : result;
    }
}
