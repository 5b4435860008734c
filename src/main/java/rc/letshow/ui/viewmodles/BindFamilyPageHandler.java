/*
 * Drives the bind-to-family screen: the user may pick a bind period from a drop-down list,
 * confirms in a dialog, and the handler sends a bind request with the family's sid and the period
 * in months. The request reports back through onBindResult, which hides the loading dialog and
 * turns the result code into a toast. On success or code 1004 it also moves to
 * FamilyApplyingActivity. periodPosition is the state that links the list click, the dialog text
 * and the request.
 */
package rc.letshow.ui.viewmodles;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.Arrays;

import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.FamilyApplyingActivity;
import rc.letshow.ui.R;
import rc.letshow.ui.adapter.BaseRecyclerAdapter;
import rc.letshow.ui.adapter.OnRecyclerItemClickListener;
import rc.letshow.ui.backEndApi.PBindChannelApply;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.event.UIEvent;
import rc.letshow.ui.im.utils.IntentHelper;
import rc.letshow.ui.model.FamilyInfo;
import rc.letshow.util.L;
import rc.letshow.util.TipHelper;

public class BindFamilyPageHandler extends BasePageHandler implements PBindChannelApply.OnBindFamilyListener {

    /**
     * Index into periodMonths chosen in the list; -1 means no choice yet, so the dialog uses the
     * no-period text and the request sends 0.
     */
    private int periodPosition = -1;

    /**
     * 绑定时长选项。单位：月。
     */
    private int[] periodMonths = new int[]{3, 6, 12};

    private FamilyInfo familyInfo;


    /**
     * Text of the chosen label, read by bound views through getBindPeriod and refreshed by
     * notifyChange after a click.
     */
    private String bindPeriod;
    private RecyclerView rcv_period;

    public BindFamilyPageHandler(Activity activity, FamilyInfo f) {
        super(activity);
        familyInfo = f;
        rcv_period = (RecyclerView) activity.findViewById(R.id.rcv_period);
        initPeriodOptions();
    }

    public void contact() {
        try {
            // The owner id is stored as text and parsed to an int for the chat screen; a
            // non-numeric owner is caught below and no chat opens.
            IntentHelper.startChatActivity(Integer.valueOf(familyInfo.getOwner()), familyInfo.getOwner_nick());
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    public void apply() {
        showConfirmDialog();
    }

    /**
     * 申请族团结果
     *
     * @param result 结果码。0，成功；其他，失败。
     */
    @Override
    public void onBindResult(final int result) {
        // Runs before the UI-thread post, so the dialog is hidden for every code, including
        // unlisted ones that show no toast.
        showLoading(false);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (result) {
                    case 0:
                        // On success: post the event, show a tip with the family name and sid,
                        // open the applying screen and finish this one with RESULT_OK.
                        EventBus.getDefault().post(new UIEvent(5014, null));
                        TipHelper.showShort(activity.getString(R.string.tip_apply_bind_family_commit_suc, familyInfo.getName(), familyInfo.getSid()));
                        activity.startActivity(new Intent(activity, FamilyApplyingActivity.class));
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                        break;
                    case 1001:
                    case 1002:
                        TipHelper.showShort(R.string.apply_failed);
                        break;
                    case 1003:
                        TipHelper.showShort(R.string.cant_apply_this_family);
                        break;
                    // Like success, it leaves for the applying screen, but it sets no result.
                    case 1004:
                        //要申请的族团与已绑族团相同
                        TipHelper.showShort(R.string.tip_binded);
                        activity.startActivity(new Intent(activity, FamilyApplyingActivity.class));
                        activity.finish();
                        break;
                    case 1005:
                        //处理主播已有绑定请求时出错
                        TipHelper.showShort(R.string.tip_cancel_current_apply_failed);
                        break;
                    case 10060:
                        TipHelper.showShort(R.string.apply_failed);
                        break;
                    // Other codes show nothing; the loading dialog is already gone.
                    default:
                        break;
                }
            }
        });
    }

    private void showConfirmDialog() {
        // The dialog is shown on the topmost activity from ActivityManager, cast to
        // FragmentActivity inside the try below, so a failed cast or show is logged.
        Activity act = ActivityManager.getInstance().getActualTopActivity();
        final AlertDialog confirmDialog = AlertDialog.newInstance("",
                -1 == periodPosition ? act.getString(R.string.tip_confirm_bind_family_no_period, familyInfo.getName()) :
                        act.getString(R.string.tip_confirm_bind_family, familyInfo.getName(), String.valueOf(periodMonths[periodPosition])),
                act.getString(R.string.yes),
                act.getString(R.string.no),
                true);
        confirmDialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismissAllowingStateLoss();
                // This handler is set as the listener, so onBindResult later hides the loading
                // dialog.
                showLoading(true);
                new PBindChannelApply()
                        .setOnBindFamilyListener(BindFamilyPageHandler.this)
                        .bindFamily(familyInfo.getSid(), getSelectedPeriod());
            }
        });

        confirmDialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismissAllowingStateLoss();
            }
        });
        try {
            confirmDialog.show(((FragmentActivity) act).getSupportFragmentManager(), "confirm bind family");
        } catch (Exception ex) {
            L.e(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Maps periodPosition to months, e.g. position 2 gives 12; with no choice it returns 0.
     */
    private int getSelectedPeriod() {
        if (periodPosition >= 0)
            return periodMonths[periodPosition];
        return 0;
    }

    /**
     * Toggles the list, so a second tap closes it without choosing anything.
     */
    public void showPeriodOptions() {
        if (rcv_period.getVisibility() == View.VISIBLE) {
            rcv_period.setVisibility(View.GONE);
        } else {
            rcv_period.setVisibility(View.VISIBLE);
        }
    }

    private void initPeriodOptions() {
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(activity);
        rcv_period.setLayoutManager(layoutManager);
        rcv_period.setHasFixedSize(true);
        final BaseRecyclerAdapter<String> adapter = new BaseRecyclerAdapter<String>() {
            @Override
            public void onBindHolder(Holder holder, String s, int position) {
                TextView tv_option = (TextView) holder.getView(R.id.tv_option);
                tv_option.setText(s);
            }

            @Override
            public int getItemResId(int position) {
                return R.layout.item_popup_options;
            }
        };
        final String[] options = activity.getResources().getStringArray(R.array.option_bind_period);
        adapter.setData(Arrays.asList(options));
        adapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Record the index and label, close the list and notify bound views so the shown
                // period refreshes.
                periodPosition = position;
                BindFamilyPageHandler.this.bindPeriod = options[position];
                rcv_period.setVisibility(View.GONE);
                notifyChange();
            }

            @Override
            public boolean onLongClick(View view, int position) {
                return false;
            }
        });
        rcv_period.setAdapter(adapter);
    }

    public String getBindPeriod() {
        return bindPeriod;
    }

    public void setBindPeriod(String bindPeriod) {
        this.bindPeriod = bindPeriod;
    }
}
