/*
 * The egg smashing screen: an overlay over
 * the live room listing the eggs the show plug-in offers (EggInfoKeeper), each with its price and
 * best prize, and the wait until the eggs open (the room's countdown, ShowEvent 2123). Smashing
 * one (ShowPlugin.PSmashEgg) shows the prize (EggResultFragment) or why there is none; a smash too
 * early restarts the room's countdown (ShowEvent 2124) with the time the server gives.
 */
package rc.letshow.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.event.EventData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.controller.RcPayController;
import rc.letshow.manager.ActivityManager;
import rc.letshow.ui.R;
import rc.letshow.ui.model.Egg;
import rc.letshow.ui.model.EggInfo;
import rc.letshow.ui.model.EggSmashResult;
import rc.letshow.util.EggInfoKeeper;
import rc.letshow.util.TipHelper;

public class EggsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key of the user id that smash sends with each request.
     */
    private static final String ARG_UID = "uid";

    private ViewGroup mEggsView;
    private TextView mCountDownView;
    private TextView mRefreshView;
    /**
     * -1 means no countdown has arrived yet; smash blocks only when this is above 0, so an unknown
     * or finished countdown allows smashing.
     */
    private long mSecondsLeft = -1;
    /**
     * Type of the latest egg sent to the server; onSmashResult passes it to EggResultFragment with
     * the result.
     */
    private String mSmashingType;

    /**
     * Shows the eggs over the top activity, smashing them for user uid.
     */
    public static void show(long uid) {
        EggsFragment fragment = new EggsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_UID, uid);
        fragment.setArguments(args);
        // The tag lets the overlay be found by tag in the fragment manager.
        showOverlay(fragment, "EggsFragment");
    }

    /**
     * Adds fragment over the content of the top activity, on the back stack so that back or
     * finish() takes it away; nothing shows when the top activity holds no fragments.
     */
    static void showOverlay(Fragment fragment, String tag) {
        Activity activity = ActivityManager.getInstance().getActualTopActivity();
        // When the top activity is not a FragmentActivity, nothing is shown and no error is
        // raised.
        if (activity instanceof FragmentActivity) {
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out)
                    .addToBackStack(null)
                    .add(android.R.id.content, fragment, tag)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Takes the top overlay away.
     */
    static void finish(Fragment fragment) {
        try {
            // A fragment not attached to a manager has nothing to pop.
            if (fragment.getFragmentManager() != null) {
                // popBackStackImmediate runs at once and throws after the state is saved; the
                // catch turns that into a printed stack trace.
                fragment.getFragmentManager().popBackStackImmediate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_eggs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        $(R.id.root, this);
        $(R.id.iv_close, this);
        $(R.id.tv_egg_rules, this);
        mRefreshView = $(R.id.tv_egg_refresh, this);
        mEggsView = $(R.id.ll_eggs);
        mCountDownView = $(R.id.tv_egg_countdown);
        // Cached eggs are drawn before registering, and info is asked for only when the keeper has
        // none; the answer comes back as EventData 2021.
        showEggs();
        // Registered here and unregistered in onDestroyView, so events only reach this fragment
        // while its views exist.
        EventBus.getDefault().register(this);
        // showPlugin() returns null when either the plugin or its protoApi is missing, so one
        // check covers both.
        if (EggInfoKeeper.getInstance().getEggInfo() == null && showPlugin() != null) {
            showPlugin().protoApi.PGetEggInfo();
        }
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // A tap on the backdrop or the close button closes the screen.
        if (id == R.id.root || id == R.id.iv_close) {
            finish(this);
        } else if (id == R.id.tv_egg_rules) {
            EggRuleFragment.show();
        } else if (id == R.id.tv_egg_refresh) {
            if (showPlugin() != null) {
                showPlugin().protoApi.PRefreshEgg(1);
            }
        } else if (v.getTag() instanceof Egg) {
            smash((Egg) v.getTag());
        }
    }

    private void smash(Egg egg) {
        // e.g. with 30 seconds left the not-open tip shows 30 and no request is sent.
        if (mSecondsLeft > 0) {
            TipHelper.showShort(getString(R.string.egg_not_open_yet, mSecondsLeft));
            return;
        }
        if (showPlugin() != null) {
            // Recorded before the request so the later result can be paired with this type.
            mSmashingType = egg.getType();
            showPlugin().PSmashEgg(getArguments().getLong(ARG_UID), egg.getType());
        }
    }

    public void onEventMainThread(ShowEvent event) {
        // Payloads of 2123 must be Long: the cast unboxes them, and anything else throws
        // ClassCastException.
        if (event.type == 2123) {
            mSecondsLeft = (long) event.data;
            showCountDown();
        } else if (event.type == 2125) {
            onSmashResult((EggSmashResult) event.data);
        }
    }

    public void onEventMainThread(EventData event) {
        // Payloads of 2021 that are not a JSONObject are ignored.
        if (event.type == 2021 && event.data instanceof JSONObject) {
            EggInfoKeeper.getInstance().updateViaJson((JSONObject) event.data);
            showEggs();
        } else if (event.type == 2023) {
            // 2023 only redraws the eggs from what the keeper already holds.
            showEggs();
        }
    }

    private void onSmashResult(EggSmashResult result) {
        EggInfo info = EggInfoKeeper.getInstance().getEggInfo();
        // The result's egg list replaces the keeper's before any prize or tip shows; without
        // cached info the list is not stored.
        if (result.getEggs() != null && info != null) {
            info.setEggs(result.getEggs());
            showEggs();
        }
        switch (result.getResult()) {
            // 0 is a successful smash.
            case 0:
                EggResultFragment.show(result, mSmashingType);
                break;
            case EggSmashResult.COUNTING_DOWN:
                // Broadcasts 2124 with the server's wait time; this fragment ignores 2124 itself,
                // and mSecondsLeft changes only when a 2123 arrives.
                EventBus.getDefault().post(new ShowEvent(2124, (long) result.getDurationTime()));
                TipHelper.showShort(getString(R.string.egg_not_open_yet, (long) result.getDurationTime()));
                break;
            case EggSmashResult.LACK_OF_COINS:
                TipHelper.showShort(R.string.egg_lack_of_coins);
                // After the tip the pay screen opens over the current activity.
                RcPayController.getInstance().openPayActivity(getActivity());
                break;
            case EggSmashResult.NOT_EXIST:
                TipHelper.showShort(R.string.egg_not_exist);
                break;
            // Any other result code gets the generic failure tip.
            default:
                TipHelper.showShort(R.string.egg_smash_failed);
                break;
        }
    }

    private void showCountDown() {
        // e.g. 30 shows egg_open_in with 30; 0 or the initial -1 shows hit_me.
        mCountDownView.setText(mSecondsLeft > 0 ? getString(R.string.egg_open_in, mSecondsLeft) : getString(R.string.hit_me));
    }

    private void showEggs() {
        // The list is rebuilt from scratch on each call, so repeated events never duplicate rows.
        mEggsView.removeAllViews();
        EggInfo info = EggInfoKeeper.getInstance().getEggInfo();
        if (info == null || info.getEggs() == null || info.getEggs().isEmpty()) {
            // The refresh action is hidden while there are no eggs to refresh.
            mRefreshView.setVisibility(View.GONE);
            TextView empty = new TextView(getContext());
            empty.setText(R.string.egg_none);
            mEggsView.addView(empty);
            return;
        }
        mRefreshView.setVisibility(View.VISIBLE);
        mRefreshView.setText(getString(R.string.egg_refresh, info.getRefreshCost()));
        for (Egg egg : info.getEggs()) {
            // Inflated against mEggsView for its layout params, but not attached until addView
            // below.
            View item = LayoutInflater.from(getContext()).inflate(R.layout.item_egg, mEggsView, false);
            ((ImageView) item.findViewById(R.id.iv_egg)).setImageResource(eggImage(egg.getType()));
            ((TextView) item.findViewById(R.id.tv_egg_price)).setText(egg.getPrice() > 0
                    ? getString(R.string.egg_price, egg.getPrice()) : getString(R.string.egg_free));
            ((TextView) item.findViewById(R.id.tv_egg_best_bonus)).setText(getString(R.string.egg_best_bonus, egg.getBestBonus()));
            View smash = item.findViewById(R.id.tv_egg_smash);
            // onClick reads this tag to know which egg to smash.
            smash.setTag(egg);
            smash.setOnClickListener(this);
            mEggsView.addView(item);
        }
    }

    /**
     * null and unknown types get the free image, because equals is called on the constant.
     */
    private static int eggImage(String type) {
        if (Egg.TYPE_PREMIUM.equals(type)) {
            return R.drawable.egg_result_premium;
        } else if (Egg.TYPE_GLOD.equals(type)) {
            return R.drawable.egg_result_gold;
        } else if (Egg.TYPE_SILVER.equals(type)) {
            return R.drawable.egg_result_green;
        }
        return R.drawable.egg_result_free;
    }

    private static ShowPlugin showPlugin() {
        ShowPlugin plugin = WidgetApp.getInstance().getShowPlugin();
        // Treats a plugin without protoApi as absent, so callers can use protoApi after a single
        // null check.
        return plugin != null && plugin.protoApi != null ? plugin : null;
    }
}
