/*
 * Drives daily sign-in: getSignInInfo and userSignIn queue base64-encoded POST tasks (4067 and
 * 4068) to URL_API.BASE, and onHttpTaskResponse passes their outcomes to a SignInListener and
 * shows tips for sign-in result codes. The other methods read and edit a SignInInfo model: they
 * count signed days, find the next unclaimed target-day package, apply a successful sign-in
 * locally and fill a LinearLayout with a package's gift views. showResignDialog joins both halves
 * by calling userSignIn once the user confirms and has enough coins. Set the listener before
 * requesting, since responses arriving without one are dropped, tips included.
 */
package rc.letshow.controller;

import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import rc.letshow.AppData;
import rc.letshow.api.cores.ClientApi;
import rc.letshow.common.task.HttpJsonTask;
import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.http.URL_API;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.SignInDialogFragment;
import rc.letshow.ui.dialog.AlertDialog;
import rc.letshow.ui.model.DailySignInGift;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.model.SignInGift;
import rc.letshow.ui.model.SignInInfo;
import rc.letshow.ui.model.TargetDayGiftPackage;
import rc.letshow.util.Alert;
import rc.letshow.util.HttpUtil;
import rc.letshow.util.TipHelper;

public class SignInController extends BaseController
        implements HttpJsonTask.HttpResponseHandler {
    private static final String TAG = SignInController.class.getSimpleName();
    /**
     * Alert shown by showResignDialog, kept so its button handlers can dismiss it and clear the
     * reference.
     */
    private AlertDialog mAlertDialog;
    private SignInListener mSignInListener;

    public void setListener(SignInListener listener) {
        mSignInListener = listener;
    }

    /**
     * Cancels both request tasks and clears the listener; a response that still arrives then
     * returns early in onHttpTaskResponse.
     */
    public void cancelSign() {
        TaskManager.getInstance().delTask(4067);
        TaskManager.getInstance().delTask(4068);
        mSignInListener = null;
    }

    /**
     * True when no target-day package has status 0, so an empty list also yields true.
     */
    public boolean isGetAllGiftPackage(SignInInfo signInInfo) {
        List<TargetDayGiftPackage> targetDayGiftPackageList = signInInfo.targetDayGiftPackageList;

        for (int i = 0; i < targetDayGiftPackageList.size(); i++) {
            TargetDayGiftPackage tdgp = targetDayGiftPackageList.get(i);

            if (tdgp.status == 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns false as soon as any daily entry has status 1, otherwise true; an empty daily list
     * also yields true.
     */
    public boolean isSignedToday(SignInInfo signInInfo) {
        if (signInInfo == null) {
            return true;
        } // 签到信息为空时直接返回true
        List<DailySignInGift> dailySignInGiftList = signInInfo.dailySignInGiftList;

        for (DailySignInGift dailySignInGift : dailySignInGiftList) {
            if (dailySignInGift.status == 1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Linear search for the first package whose targetDays equals activeIndex; returns null when
     * none matches.
     */
    public TargetDayGiftPackage getTargetDayGiftPackage(int activeIndex, SignInInfo signInInfo) {
        List<TargetDayGiftPackage> targetDayGiftPackageList = signInInfo.targetDayGiftPackageList;

        for (int i = 0; i < targetDayGiftPackageList.size(); i++) {
            TargetDayGiftPackage tdgp = targetDayGiftPackageList.get(i);

            if (activeIndex != tdgp.targetDays) {
                continue;
            }

            return tdgp;
        }

        return null;
    }

    /**
     * Returns {days left to the next package, that package's list index, signed-day count}, where
     * a day counts as signed when its status is 2. Example: two status-2 days with packages of
     * targetDays 3 (status 1) and 7 (status 0) skip the first and give {5, 1, 2}. When no package
     * qualifies, the first two slots stay 0; a found package always gives a positive gap, so slot
     * 0 tells the cases apart.
     */
    public int[] getNextTargetDayGiftInfo(SignInInfo signInInfo) {
        int[] infoArr = new int[3];
        int signedCount = 0;
        List<DailySignInGift> dailySignInGiftList = signInInfo.dailySignInGiftList;

        for (DailySignInGift dailySignInGift : dailySignInGiftList) {
            if (dailySignInGift.status == 2) {
                signedCount++;
            }
        }

        List<TargetDayGiftPackage> targetDayGiftPackageList = signInInfo.targetDayGiftPackageList;

        for (int i = 0; i < targetDayGiftPackageList.size(); i++) {//确定下个礼包ID和差距天数
            TargetDayGiftPackage tdgp = targetDayGiftPackageList.get(i);

            // Packages already reached by the signed count are skipped; among the rest, list order
            // decides, so the list must be sorted by targetDays for the nearest package to be
            // picked.
            if (signedCount >= tdgp.targetDays) {
                continue;
            }
            if (tdgp.status == 0) {
                infoArr[0] = tdgp.targetDays - signedCount;
                infoArr[1] = i;
                break;
            }
        }

        infoArr[2] = signedCount; // 保存已签到天数

        return infoArr;
    }

    /**
     * Rebuilds llGiftsRoot with one itemWidth by itemHeight view per gift of tdgp, each followed
     * by a dividerWidth-wide divider of the same height. Every gift's claimed marker follows the
     * package status (visible only for 2), not the gift.
     */
    public void createTargetDayGiftPackageViews(LinearLayout llGiftsRoot, int itemWidth, int itemHeight, int dividerWidth,
                                                TargetDayGiftPackage tdgp) {
        llGiftsRoot.removeAllViews();//清除Views 以免重复添加礼品View
        List<SignInGift> list = tdgp.giftList;
        LinearLayout.LayoutParams dParams = new LinearLayout.LayoutParams(dividerWidth, itemHeight);

        for (int i = 0; i < list.size(); i++) {// 动态添加礼品View
            SignInGift gift = list.get(i);
            View view = View.inflate(llGiftsRoot.getContext(), R.layout.item_sign_in_small, null);
            ImageView imgGift = (ImageView) view.findViewById(R.id.img);
            TextView tvName = (TextView) view.findViewById(R.id.tv_name);
            TextView tvNum = (TextView) view.findViewById(R.id.tv_num);
            ImageLoader.getInstance().displayImage(gift.img, imgGift);
            tvName.setText(gift.name);

            ImageView imgSigned = (ImageView) view.findViewById(R.id.iv_get);
            imgSigned.setVisibility(tdgp.status == 2 ? View.VISIBLE : View.GONE);

            // Type 1 gifts show a count such as X5; other types format num through the
            // sign_in_gift_day string.
            if (gift.type == 1) {
                tvNum.setText(String.format(Locale.getDefault(), "X%d", gift.num));
            } else {
                tvNum.setText(llGiftsRoot.getContext().getString(R.string.sign_in_gift_day, gift.num));
            }

            LinearLayout.LayoutParams wParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            llGiftsRoot.addView(view, wParams);

            View dView = new View(llGiftsRoot.getContext());
            dView.setBackgroundResource(R.color.x_line_gift);
            llGiftsRoot.addView(dView, dParams);
        }

        // Removes the trailing divider so dividers sit only between items. An empty gift list
        // leaves no children, so nothing is removed then.
        if (llGiftsRoot.getChildCount() > 0) {
            llGiftsRoot.removeViewAt(llGiftsRoot.getChildCount() - 1);// 清除最后一个分割线
        }
    }

    /**
     * Adds the sign-in dialog fragment with tag sign_in; commitAllowingStateLoss lets the commit
     * go through even after the activity has saved its state, though that transaction may then be
     * lost on restore.
     */
    public void showCheckInDialog(FragmentActivity activity, DialogInterface.OnDismissListener listener, SignInInfo signInInfo) {
        SignInDialogFragment dialog = SignInDialogFragment.createInstance(signInInfo);
        dialog.setOnDismissListener(listener);
        activity.getSupportFragmentManager().beginTransaction().add(dialog, "sign_in").commitAllowingStateLoss();
    }

    /**
     * Asks the user to confirm a make-up sign-in costing repCost coins; with no user info or no
     * activity, nothing is shown.
     */
    public void showResignDialog(final FragmentActivity activity, final int repCost, final DailySignInGift dailySignInGift) {
        final PersonInfo userInfo = UserInfoManager.getInstance().getMyInfo();
        if (userInfo == null || activity == null) {
            return;
        }

        // The message is picked from the coin balance at show time: the resign prompt when coins
        // cover repCost, otherwise the restore prompt. Both receive repCost and the current coin
        // count as format arguments.
        mAlertDialog = Alert.show(activity, "", activity.getString(userInfo.getCoin() >= repCost ? R.string.sign_in_text_to_resign_tips : R.string.sign_in_restore_tips, repCost, userInfo.getCoin()),
                activity.getString(R.string.confirm), activity.getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }

                        // The balance is read again on click, so it reflects changes made while
                        // the dialog was open; too few coins open the payment screen instead of
                        // signing in.
                        if (userInfo.getCoin() >= repCost) {
                            userSignIn(dailySignInGift.dayIndex);
                        } else {
                            RcPayController.getInstance().openPayActivity(activity);
                        }
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAlertDialog != null) {
                            mAlertDialog.dismiss();
                            mAlertDialog = null;
                        }
                    }
                });
    }

    /**
     * Applies a successful sign-in to the local model using the values from onUserSignIn; e.g.
     * packetIndex 7 and dayIndex 3 set the package with targetDays 7 to status 1 and day 3 to
     * status 2. packetIndex 0, which a response without packetIndex yields, leaves packages
     * unchanged.
     */
    public void updateSignInfo(SignInInfo signInInfo, boolean isUpdateRepSignInCost, int repSignInCost, int packetIndex, int dayIndex) {
        if (isUpdateRepSignInCost) {
            signInInfo.repSingInCost = repSignInCost;
        }

        if (packetIndex > 0) {
            for (TargetDayGiftPackage targetDayGiftPackage : signInInfo.targetDayGiftPackageList) {
                if (packetIndex == targetDayGiftPackage.targetDays) {
                    targetDayGiftPackage.status = 1;
                    break;
                }
            }
        }

        for (DailySignInGift dailySignInGift : signInInfo.dailySignInGiftList) {
            if (dailySignInGift.dayIndex == dayIndex) {
                dailySignInGift.status = 2;
                break;
            }
        }
    }

    /**
     * Builds cmd=PGetSignInInfo, appends the token tail, then adds api_version=1.0, and sends the
     * base64 of that string as the body of POST task 4067.
     */
    public void getSignInInfo() {
        String paramStrBase64 = HttpUtil.base64Encode(HttpUtil.addParam(ClientApi.addUrlTokenTail(
                HttpUtil.addParam("", "cmd", "PGetSignInInfo")), "api_version", "1.0"));
        HttpJsonTask task = new HttpJsonTask(4067, URL_API.BASE, "POST", paramStrBase64);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    /**
     * Returns false with an error tip and sends nothing when no token info exists; true only means
     * the task was queued, and the result arrives later through the listener.
     */
    public boolean userSignIn(int dayIndex) {
        if (AppData.getInstance().getClientData().getTokenInfo() == null) {
            TipHelper.showShort(R.string.app_error_and_retry);
            return false;
        }
        String params = HttpUtil.addParam(ClientApi.addUrlTokenTail(HttpUtil.addParam("", "cmd", "PUserSignIn")),
                "api_version", "1.0");

        // Only 1 to 7 are sent as dayIndex; any other value, such as 0, omits the field.
        if (dayIndex > 0 && dayIndex < 8) {
            params = HttpUtil.addParam(params, "dayIndex", dayIndex + "");
        }
        String paramStrBase64 = HttpUtil.base64Encode(params);
        HttpJsonTask task = new HttpJsonTask(4068, URL_API.BASE, "POST", paramStrBase64);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
        return true;
    }

    @Override
    public void onHttpTaskResponse(int taskId, int statusCode, JSONObject jsonObj) {
        LogUtil.d(TAG, "%s", jsonObj == null ? "null" : jsonObj.toString());
        // Without a listener the method returns here, so neither the listener calls nor the
        // sign-in tips below happen.
        if (mSignInListener == null) {
            return;
        }
        if (taskId == 4067) { // PGetSignInInfo
            // Failure covers a non-200 status, a null body or a result other than 0; a missing
            // result defaults to 1, so it counts as failure.
            if (statusCode != 200 || jsonObj == null || jsonObj.optInt("result", 1) != 0) {
                mSignInListener.onGetSignInInfo(false, null);
            } else {
                JSONObject data = jsonObj.optJSONObject("data");
                // The model is parsed from data.info in the response.
                SignInInfo signInInfo = SignInInfo.toBean(data.optJSONObject("info"));
                mSignInListener.onGetSignInInfo(true, signInInfo);
            }
        } else if (taskId == 4068) { // 签到回执
            if (statusCode != 200 || jsonObj == null || jsonObj.optInt("result", 1) != 0) {
                mSignInListener.onUserSignIn(false, false, 0, 0, 0);
            } else {
                JSONObject data = jsonObj.optJSONObject("data");
                // The flag records whether repSingInCost is present, since optInt returns 0 for an
                // absent field and that cannot be told apart from a real zero cost.
                mSignInListener.onUserSignIn(true, data.has("repSingInCost"), data.optInt("repSingInCost"),
                        data.optInt("packetIndex"), data.optInt("dayIndex"));
            }
        }

        if (taskId == 4068) {
            if (statusCode != 200 || jsonObj == null) {
                TipHelper.showShort(R.string.network_error_retry_later);
            } else {
                // Here a missing result defaults to 0 and shows no tip; codes 1059 to 1062 get
                // their own tips, and any other non-zero code gets the generic one.
                int result = jsonObj.optInt("result", 0);
                if (result != 0) {
                    switch (result) {
                        case 1061:
                            TipHelper.showShort(R.string.tips_signed);
                            break;

                        case 1059:
                            TipHelper.showShort(R.string.tips_server_busy);
                            break;

                        case 1060:
                            TipHelper.showShort(R.string.tips_deduct_coin_fail);
                            break;

                        case 1062:
                            TipHelper.showShort(R.string.tips_sign_fail);
                            break;

                        default:
                            TipHelper.showShort(R.string.unknown_error_we_will_fix_it);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the outcomes of the two requests; on failure the sign-in callback gets false and
     * zeros for every number.
     */
    public interface SignInListener {
        void onGetSignInInfo(boolean isSuccess, SignInInfo signInInfo);

        void onUserSignIn(boolean isSuccess, boolean isUpdateRepSignInCost, int repSignInCost, int packetIndex, int dayIndex);
    }
}
