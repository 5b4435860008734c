/*
 * The base of the live room's bottom panels:
 * BaseLiveBottomFloatViewController adds each panel hidden to the room and shows or hides it; a
 * shown panel slides up from the bottom while the room's bottom bar slides away (ShowEvent 2076),
 * the bar comes back when it has slid out (2075), and a tap outside its monitored views, reported
 * by the room's OuterView, hides it.
 */
package rc.letshow.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.component.OuterView;

/**
 * Base for the bottom panels. Subclasses supply the layout and the views that count as inside the
 * panel; showing, hiding, the bottom-bar events and outside-tap handling are all shared here.
 */
public abstract class LiveBottomFloatFragment extends BaseFragment implements OuterView.OuterMonitor {

    /**
     * Supplied by the room; without it showFragment still works, but taps outside the panel are
     * never reported.
     */
    protected OuterView mOuterView;
    /**
     * Set by the controller before showing; subclasses read it in their handlers, for example
     * ReportOptionsFragment picking the reported uid from it.
     */
    private Bundle mParams;

    public void setOuterView(OuterView outerView) {
        mOuterView = outerView;
    }

    /**
     * What the panel is to show next time; kept until replaced.
     */
    public void setParams(Bundle params) {
        mParams = params;
    }

    public Bundle getParams() {
        return mParams;
    }

    /**
     * Hides the bottom bar and slides the panel in; taps outside it are watched from then on.
     */
    public void showFragment() {
        // A null manager means the fragment is not added yet, and then nothing is posted or shown.
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        // The bottom-bar event is posted before the transaction so the bar starts moving away as
        // the panel slides in.
        EventBus.getDefault().post(new ShowEvent(2076, true));
        // commitAllowingStateLoss lets the panel be shown even after the activity has saved its
        // state; the show is then lost if the state is restored.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out)
                .show(this)
                .commitAllowingStateLoss();
        if (mOuterView != null) {
            // Registration happens after the show so that isNeed2Monitor, which checks isVisible,
            // has a visible panel to report.
            mOuterView.setOuterMonitor(this);
        }
    }

    /**
     * Hides the panel, sliding it out when animated; without the animation the bottom bar is
     * brought back at once. Returns whether the panel was showing.
     */
    public boolean hideFragment(boolean animated) {
        FragmentManager fm = getFragmentManager();
        // Returns false when the panel is not added or already hidden, so repeated calls, for
        // example from onOuterClick and a button, hide it only once.
        if (fm == null || !isVisible()) {
            return false;
        }
        // With animated false both animations are 0; onCreateAnimation then adds no listener,
        // which is why the event below is posted by hand.
        fm.beginTransaction()
                .setCustomAnimations(animated ? R.anim.slide_bottom_in : 0, animated ? R.anim.slide_bottom_out : 0)
                .hide(this)
                .commitAllowingStateLoss();
        if (!animated) {
            // Sent straight away because no exit animation will end to send it.
            EventBus.getDefault().post(new ShowEvent(2075, false));
        }
        return true;
    }

    /**
     * The exit slide brings the bottom bar back when it ends.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Entry animations and transactions without an animation use the default behaviour; only a
        // real exit animation gets the listener.
        if (enter || nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        // The animation is loaded from the resource id the transaction chose, here
        // slide_bottom_out, so that a listener can be attached.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Posted only when the slide ends, so the bottom bar reappears after the panel is
                // gone rather than under it.
                EventBus.getDefault().post(new ShowEvent(2075, true));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        return animation;
    }

    @Override
    public boolean isNeed2Monitor() {
        // The room keeps asking this panel about taps only while it is visible.
        return isVisible();
    }

    /**
     * A tap outside the panel hides it; true also ends the watch.
     */
    @Override
    public boolean onOuterClick() {
        // Animated, so the bar returns through the exit animation's listener.
        hideFragment(true);
        return true;
    }

    /**
     * The views a tap may land on without closing the panel.
     */
    @Override
    public abstract View[] getMonitorViews();
}
