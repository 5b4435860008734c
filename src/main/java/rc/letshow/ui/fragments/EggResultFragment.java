/*
 * Covers the top activity's content view with the result of an egg smash. show adds it to the back
 * stack with fade animations, and finish pops it off again. The result and egg type travel in the
 * arguments. onViewCreated uses them to show the coin balance, and for a positive amount also the
 * egg image, the amount and the gift icon. Otherwise it shows a no-win message. Two
 * onEventMainThread handlers refresh the coin line from the current user's info for event types
 * 1019 and 2046. Taps close the overlay, switch to the rules screen or open payment.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import rc.letshow.api.event.ClientEvent;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.gift.PropItemInfo;
import rc.letshow.controller.RcPayController;
import rc.letshow.gift.GiftManager;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.model.EggSmashResult;

public class EggResultFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Argument key for the egg type string, which is matched against the cases in onViewCreated.
     */
    public static final String ARG_EGG_SMASH_TYPE = "arg_egg_smash_type";
    /**
     * Argument key for the Parcelable smash result.
     */
    public static final String ARG_EGG_SMASH_RESULT = "EggSmashResult";
    private TextView tv_coins_left;
    private TextView tv_i_know;

    /**
     * Manage the fragment for egg result
     *
     * @param result   egg smash result
     * @param eggsType egg type
     */
    public static void show(EggSmashResult result, String eggsType) {
        // Only a FragmentActivity on top can host the overlay; any other case shows nothing.
        Activity activity = ActivityManager.getInstance().getActualTopActivity();
        if (activity != null && activity instanceof FragmentActivity) {
            FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager()
                    .beginTransaction();
            // Added over android.R.id.content so it covers the whole activity. addToBackStack lets
            // finish and the back key remove it by popping. commitAllowingStateLoss lets the add
            // go ahead even after the activity's state has been saved.
            transaction.setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out)
                    .addToBackStack(null)
                    .add(android.R.id.content, EggResultFragment.newInstance(result, eggsType), "EggResultFragment")
                    .commitAllowingStateLoss();
        }
    }

    public static EggResultFragment newInstance(EggSmashResult result, String eggsType) {
        EggResultFragment eggResultFragment = new EggResultFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(ARG_EGG_SMASH_RESULT, result);
        bundle.putString(ARG_EGG_SMASH_TYPE, eggsType);
        eggResultFragment.setArguments(bundle);
        return eggResultFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_eggs_result, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Tapping the backdrop also closes the overlay.
        $(R.id.root).setOnClickListener(this);
        $(R.id.iv_close).setOnClickListener(this);
        tv_i_know = $(R.id.tv_i_know);
        tv_i_know.setOnClickListener(this);
        $(R.id.ll_egg_activity_rules).setOnClickListener(this);

        tv_coins_left = $(R.id.tv_coins_left);
        tv_coins_left.setOnClickListener(this);
        ImageView iv_typed_egg = $(R.id.iv_typed_egg);
        TextView tv_egg_result_tip = $(R.id.tv_egg_result_tip);

        Bundle arguments = getArguments();
        if (arguments != null) {
            EggSmashResult result = arguments.getParcelable(EggResultFragment.ARG_EGG_SMASH_RESULT);
            String eggsType = arguments.getString(EggResultFragment.ARG_EGG_SMASH_TYPE);
            if (result != null) {
                // The first balance comes from the smash result. The event handlers below later
                // replace it with the user's current coin count.
                tv_coins_left.setText(getString(R.string.tip_coins_left, String.valueOf(result.getCoinBalance())));
                tv_coins_left.setVisibility(View.VISIBLE);
                int amount = result.getAmount();
                // A positive amount takes the win branch. Zero or a negative amount shows the
                // thanks image and the one-more-time text.
                if (amount > 0) {
                    $(R.id.tv_packaged).setVisibility(View.VISIBLE);
                    tv_i_know.setText(R.string.i_know);
                    tv_egg_result_tip.setText(getString(R.string.tip_smash_egg_result_tip, String.valueOf(amount)));

                    if (eggsType != null) {
                        // Type strings must match these cases exactly. A null or unmatched type
                        // leaves the egg image as the layout set it.
                        switch (eggsType) {
                            case "premium":
                                iv_typed_egg.setImageResource(R.drawable.egg_result_premium);
                                break;
                            case "glod":
                                iv_typed_egg.setImageResource(R.drawable.egg_result_gold);
                                break;
                            case "silver":
                                iv_typed_egg.setImageResource(R.drawable.egg_result_green);
                                break;
                            case "bronze":
                                iv_typed_egg.setImageResource(R.drawable.egg_result_free);
                                break;
                            default:
                                break;
                        }
                    }

                    // The icon URL is the gift manager's image host plus the item's imageUrl. An
                    // unknown gift id gives null, and the icon keeps its layout visibility.
                    int giftId = result.getGift();
                    PropItemInfo giftItem = GiftManager.getInstance().getGiftItem(giftId);
                    if (null != giftItem) {
                        ImageView iv_gift_icon = $(R.id.iv_gift_icon);
                        iv_gift_icon.setVisibility(View.VISIBLE);
                        String giftIcon = GiftManager.getInstance().getImageHost() + giftItem.imageUrl;
                        ImageLoader.getInstance().displayImage(giftIcon, iv_gift_icon, null, null);
                    }
                } else {
                    $(R.id.iv_gift_icon).setVisibility(View.GONE);
                    $(R.id.tv_packaged).setVisibility(View.GONE);
                    tv_i_know.setText(R.string.one_more_time);
                    tv_egg_result_tip.setText(R.string.tip_no_eggs_get);
                    iv_typed_egg.setImageResource(R.drawable.egg_result_thanks);
                }
            }
        }
    }

    /**
     * Reacts only to type 1019 and reads the balance from UserInfoManager, not from the event.
     */
    public void onEventMainThread(ClientEvent event) {
        switch (event.type) {
            case 1019:
                tv_coins_left.setText(getString(R.string.tip_coins_left, String.valueOf(UserInfoManager.getInstance().getMyInfo().getCoin())));
                tv_coins_left.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void onEventMainThread(ShowEvent event) {
        switch (event.type) {
            // Same refresh as type 1019 above, for this event class.
            case 2046:
                int coinLeft = UserInfoManager.getInstance().getMyInfo().getCoin();
                tv_coins_left.setText(getString(R.string.tip_coins_left, String.valueOf(coinLeft)));
                tv_coins_left.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
            case R.id.iv_close:
            case R.id.tv_i_know:
                finish();
                break;
            // Closes this overlay first, then shows the rules screen.
            case R.id.ll_egg_activity_rules:
                finish();
                EggRuleFragment.show();
                break;
            case R.id.tv_coins_left:
                // The coin line doubles as a shortcut to the pay screen and does not close the
                // overlay.
                RcPayController.getInstance().openPayActivity(getActivity());
                break;
            default:
                break;
        }
    }

    public void finish() {
        try {
            if (getFragmentManager() != null) {
                // Pops the top back-stack entry, which is this overlay when show added it last.
                // Exceptions from popping, such as popping after state has been saved, are caught
                // and printed.
                getFragmentManager().popBackStackImmediate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
