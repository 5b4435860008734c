/*
 * The daily sign-in dialog: the week's seven
 * sign-in days with their gifts (signed, today's, missed or to come) and the next package that
 * enough signed days bring. Today is signed with the button or its day; a missed day is made up
 * for coins (SignInController.showResignDialog). Each sign-in's reply marks its day, and its
 * package when one was won.
 */
package rc.letshow.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import rc.letshow.controller.SignInController;
import rc.letshow.ui.R;
import rc.letshow.ui.model.DailySignInGift;
import rc.letshow.ui.model.SignInInfo;
import rc.letshow.ui.model.TargetDayGiftPackage;
import rc.letshow.util.Util;

/**
 * Draws the week from the SignInInfo passed at creation and keeps that object as its state. A
 * sign-in or make-up request goes through SignInController. When the reply arrives, the controller
 * updates the same SignInInfo and showInfo redraws the whole dialog from it.
 */
public class SignInDialogFragment extends DialogFragment implements View.OnClickListener,
        SignInController.SignInListener {

    /**
     * An outside listener, forwarded from onDismiss after the dialog's own handling.
     */
    private DialogInterface.OnDismissListener mOnDismissListener;
    private SignInController mController;
    /**
     * Updated in place by the controller on each successful sign-in; all drawing reads from it.
     */
    private SignInInfo mInfo;
    /**
     * Null until onCreateView; onUserSignIn checks this before redrawing.
     */
    private View mRoot;

    public static SignInDialogFragment createInstance(SignInInfo info) {
        SignInDialogFragment fragment = new SignInDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("info", info);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
        // The arguments must come from createInstance; the controller's listener is set here,
        // before any view exists.
        mInfo = getArguments().getParcelable("info");
        mController = new SignInController();
        mController.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRoot is assigned before showInfo, which looks every view up through it.
        mRoot = inflater.inflate(R.layout.dlg_sign_in, container, false);
        mRoot.findViewById(R.id.btn_sign_in).setOnClickListener(this);
        mRoot.findViewById(R.id.ibtn_close).setOnClickListener(this);
        // The first draw happens here; after that, only onUserSignIn redraws.
        showInfo();
        return mRoot;
    }

    @Override
    public void onDestroy() {
        // The pending sign-in request is cancelled, so no reply reaches this dialog after it has
        // been destroyed.
        mController.cancelSign();
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ibtn_close) {
            dismissAllowingStateLoss();
            return;
        }
        // Day tiles carry their DailySignInGift as a tag; any other view, such as the sign-in
        // button, falls back to the day waiting to be signed today.
        DailySignInGift day = v.getTag() instanceof DailySignInGift ? (DailySignInGift) v.getTag() : today();
        // Null when no day is waiting, for example after today has been signed.
        if (day == null) {
            return;
        }
        // A day waiting to be signed is signed by its index; a missed day opens the paid make-up
        // dialog with the current cost; signed and future days do nothing.
        if (day.status == DailySignInGift.STATUS_TO_SIGN) {
            mController.userSignIn(day.dayIndex);
        } else if (day.status == DailySignInGift.STATUS_UNSIGN) {
            mController.showResignDialog(getActivity(), mInfo.repSingInCost, day);
        }
    }

    @Override
    public void onGetSignInInfo(boolean isSuccess, SignInInfo signInInfo) {
    }

    @Override
    public void onUserSignIn(boolean isSuccess, boolean isUpdateRepSignInCost, int repSignInCost, int packetIndex, int dayIndex) {
        if (isSuccess) {
            // On failure nothing changes; on success the controller writes the new day, cost and
            // package state into mInfo before it is redrawn.
            mController.updateSignInfo(mInfo, isUpdateRepSignInCost, repSignInCost, packetIndex, dayIndex);
            // A reply may come before the view exists or after it is gone.
            if (mRoot != null) {
                showInfo();
            }
        }
    }

    private DailySignInGift today() {
        // Returns the first day with STATUS_TO_SIGN in list order, or null when there is none.
        for (DailySignInGift day : mInfo.dailySignInGiftList) {
            if (day.status == DailySignInGift.STATUS_TO_SIGN) {
                return day;
            }
        }
        return null;
    }

    private void showInfo() {
        LinearLayout days = (LinearLayout) mRoot.findViewById(R.id.ll_sign_in_days);
        // The row is emptied first, because showInfo runs again after every sign-in.
        days.removeAllViews();
        for (DailySignInGift day : mInfo.dailySignInGiftList) {
            // Each tile shows only the first gift of its day; a day without gifts keeps the
            // layout's default image and count.
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_sign_in_small, days, false);
            ((TextView) item.findViewById(R.id.tv_name)).setText(getString(R.string.sign_in_day, day.dayIndex));
            if (!day.gifts.isEmpty()) {
                ImageLoader.getInstance().displayImage(day.gifts.get(0).img, (ImageView) item.findViewById(R.id.img));
                ((TextView) item.findViewById(R.id.tv_num)).setText(getString(R.string.gift_num_held, day.gifts.get(0).num));
            }
            item.findViewById(R.id.iv_get).setVisibility(day.status == DailySignInGift.STATUS_SIGNED ? View.VISIBLE : View.GONE);
            // Future days are drawn at half opacity; signed days show the iv_get mark instead.
            item.setAlpha(day.status == DailySignInGift.STATUS_SIGN_FUTURE ? 0.5f : 1f);
            item.setTag(day);
            item.setOnClickListener(this);
            // Width 0 with weight 1 gives every tile an equal share of the row, for example one
            // seventh each for seven days.
            days.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }

        boolean signed = mController.isSignedToday(mInfo);
        TextView button = (TextView) mRoot.findViewById(R.id.btn_sign_in);
        // Once today is signed the button is disabled, so the button path through onClick is
        // blocked as well.
        button.setEnabled(!signed);
        button.setText(signed ? R.string.sign_in_done : R.string.sign_in_now);

        // [0] days still needed for the next package, [1] its index, [2] days signed
        int[] next = mController.getNextTargetDayGiftInfo(mInfo);
        TextView tip = (TextView) mRoot.findViewById(R.id.tv_next_package);
        LinearLayout gifts = (LinearLayout) mRoot.findViewById(R.id.ll_package_gifts);
        // For example next = {2, 1, 5}: package 1 is shown, with text built from 5 signed days and
        // 2 more needed. Zero or less means no package is ahead, so only the signed-day count is
        // shown.
        if (next[0] > 0) {
            TargetDayGiftPackage pack = mInfo.targetDayGiftPackageList.get(next[1]);
            tip.setText(getString(R.string.sign_in_next_package, next[2], next[0]));
            // The gift row is shown only when the package has gifts.
            gifts.setVisibility(pack.giftList.isEmpty() ? View.GONE : View.VISIBLE);
            if (!pack.giftList.isEmpty()) {
                int size = Util.dip2px(getContext(), 64);
                // The controller builds the package's gift views into the row, each 64dp square,
                // with a 1dp value passed as well.
                mController.createTargetDayGiftPackageViews(gifts, size, size, Util.dip2px(getContext(), 1), pack);
            }
        } else {
            tip.setText(getString(R.string.sign_in_signed_days, next[2]));
            gifts.setVisibility(View.GONE);
        }
    }
}
