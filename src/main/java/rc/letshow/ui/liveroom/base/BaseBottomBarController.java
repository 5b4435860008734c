/*
 * Controls the live room's bottom bar: onCreate looks up the fixed views, then initView inflates
 * the activity's bottom-bar layout into a container and sets the gift icon, red-pack image,
 * background and right-bar width for the current orientation, and it does this again on every
 * configuration change. Clicks on the close and screen-switch buttons go back to the activity.
 * Between onCreate and onDestroy the controller is registered for ShowEvent, and event types 2075
 * and 2076 slide the bottom and right bars in or out, either over 150 ms or at once, then call
 * event.onEventComplete. onCreate must run first, because every other method uses the fields it
 * sets.
 */
package rc.letshow.ui.liveroom.base;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import rc.letshow.api.event.ShowEvent;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.ResourceUtils;

public class BaseBottomBarController extends SimpleBaseRoomHandler implements View.OnClickListener{

    private FrameLayout btnBox;
    private ImageView ivGift2;
    private ImageView ivRedPack;
    private ImageView ivBottomBg;
    private ImageView btnCameraSwitch;

    @Override
    public void onCreate(BaseRoomActivity context) {
        super.onCreate(context);
        btnBox = (FrameLayout) context.$(R.id.bottom_bar_view_stub);
        ivGift2 = (ImageView) context.$(R.id.btn_icon_gift2);
        ivRedPack = (ImageView) context.$(R.id.iv_red_pack);
        ivBottomBg = (ImageView) context.$(R.id.live_room_bottom_bg);
        // Looked up once here, not in initView, so every later initView call and every animation
        // reuses this same view.
        mBottomBarViewRight = context.$(R.id.bottom_bar_right);
        initView(context);
        // Registered only for ShowEvent; onDestroy unregisters the same type.
        EventBus.getDefault().register(this, ShowEvent.class);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // mBaseRoomActivity is set by super.onCreate, so this depends on onCreate having run
        // first.
        initView(mBaseRoomActivity);
    }

    private void initView(final BaseRoomActivity context) {
        // Removing the old children first keeps a second copy of the layout from stacking inside
        // btnBox when the device rotates.
        btnBox.removeAllViews();
        LayoutInflater.from(context).inflate(context.getBottomBarLayoutId(), btnBox);
        // Fetched again after each inflate because the old bar view was just removed, and the
        // animations must move the current one.
        mBottomBarView = btnBox.findViewById(R.id.bottom_bar_bottom);
        // Called after inflation so the newly inflated buttons get this listener.
        bindClickListener();

        // INVISIBLE rather than GONE, so the gift icon still takes up its space in portrait.
        if (isLand()) {
            ivGift2.setVisibility(View.VISIBLE);
        } else {
            ivGift2.setVisibility(View.INVISIBLE);
        }

        //红包
        ivRedPack.setImageResource(isLand() ? R.drawable.x_redpack_click_me_mini_land : R.drawable.x_redpack_click_me_mini);

        //背景
        ivBottomBg.setImageResource(isLand() ? R.drawable.live_room_bottom_bg_land : R.drawable.live_room_bottom_bg);

        //右侧底栏宽度
        ViewGroup.LayoutParams layoutParams = mBottomBarViewRight.getLayoutParams();
        // The width is set again on every initView call, so it is reapplied after each
        // configuration change.
        layoutParams.width = ResourceUtils.getDimension(R.dimen.bottom_bar_right_width);
        mBottomBarViewRight.setLayoutParams(layoutParams);
    }

    private void bindClickListener() {
        int[] itemIds = {
                R.id.btn_close,
                R.id.cb_screen_switch
        };

        View view;
        for (int itemId : itemIds) {
            // Searched through the whole activity, not only btnBox; an id the current layout lacks
            // gives null and is skipped.
            view = mBaseRoomActivity.findViewById(itemId);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_close) {
            mBaseRoomActivity.handleKeyBackEvent();
        } else if (id == R.id.cb_screen_switch) {
            // Requests the opposite of the current orientation, based on isLand().
            if (isLand()) {
                mBaseRoomActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                mBaseRoomActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
    }

    /**
     * EventBus delivers ShowEvent here on the main thread. event.data must be null or a Boolean,
     * and null means animate; for example, data false makes the bar jump into place with no
     * animation.
     */
    public void onEventMainThread(final ShowEvent event) {

        boolean animate;

        switch (event.type) {
            case 2075: {
                animate = event.data == null || (boolean) event.data;
                //animate controller bar
                if (mBaseRoomActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    showAnimPortrait(animate, event);
                } else {
                    showAnimLand(animate, event);
                }
            }
            break;
            case 2076: {
                animate = event.data == null || (boolean) event.data;
                //animate controller bar
                if (mBaseRoomActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    hideAnimPortrait(animate, event);
                } else {
                    hideAnimLand(animate, event);
                }
            }
            break;
        }

    }

    private View mBottomBarView;
    private View mBottomBarViewRight;

    /**
     * Brings both bars back to translation 0. Only the bottom-bar animation has a listener, so
     * onEventComplete fires when it ends; both animations last 150 ms.
     */
    public void showAnimPortrait(boolean animate, final ShowEvent event) {
        if (animate) {
            ObjectAnimator barAnim = ObjectAnimator.ofFloat(mBottomBarView, "translationY", 0);
            barAnim.setDuration(150);
            barAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    event.onEventComplete();
                }

            });
            barAnim.start();

            if(mBottomBarViewRight != null){
                ObjectAnimator rightBarAnim = ObjectAnimator.ofFloat(mBottomBarViewRight, "translationX", 0);
                rightBarAnim.setDuration(150);
                rightBarAnim.start();
            }
        } else {
            ViewHelper.setTranslationY(mBottomBarView, 0);
            event.onEventComplete();
            if(mBottomBarViewRight != null) {
                ViewHelper.setTranslationX(mBottomBarViewRight, 0);
            }
        }
    }

    /**
     * Moves the bar down by its own height, so a 120 px tall bar ends at translationY 120, out of
     * view below; the right bar moves right by its own width.
     */
    public void hideAnimPortrait(boolean animate, final ShowEvent event) {
        if (animate) {
            ObjectAnimator barAnim = ObjectAnimator.ofFloat(mBottomBarView, "translationY", mBottomBarView.getHeight());
            barAnim.setDuration(150);
            barAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    event.onEventComplete();
                }

            });
            barAnim.start();

            if(mBottomBarViewRight != null){
                ObjectAnimator rightBarAnim = ObjectAnimator.ofFloat(mBottomBarViewRight, "translationX", mBottomBarViewRight.getWidth());
                rightBarAnim.setDuration(150);
                rightBarAnim.start();
            }
        } else {
            // Without animation, the completion callback fires at once, before the right bar has
            // been moved.
            ViewHelper.setTranslationY(mBottomBarView, mBottomBarView.getHeight());
            event.onEventComplete();
            if(mBottomBarViewRight != null) {
                ViewHelper.setTranslationX(mBottomBarViewRight, mBottomBarViewRight.getWidth());
            }
        }
    }

    /**
     * In landscape the bottom bar slides on the X axis instead of Y, back to 0.
     */
    public void showAnimLand(boolean animate, final ShowEvent event) {
        if (animate) {
            ObjectAnimator barAnim = ObjectAnimator.ofFloat(mBottomBarView, "translationX", 0);
            barAnim.setDuration(150);
            barAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    event.onEventComplete();
                }

            });
            barAnim.start();

            if(mBottomBarViewRight != null){
                ObjectAnimator rightBarAnim = ObjectAnimator.ofFloat(mBottomBarViewRight, "translationX", 0);
                rightBarAnim.setDuration(150);
                rightBarAnim.start();
            }
        } else {
            ViewHelper.setTranslationX(mBottomBarView, 0);
            event.onEventComplete();

            if(mBottomBarViewRight != null) {
                ViewHelper.setTranslationX(mBottomBarViewRight, 0);
            }
        }
    }

    /**
     * Moves the bar left by its width, so a 300 px wide bar ends at translationX -300, while the
     * right bar moves right by its own width, off the opposite edge.
     */
    public void hideAnimLand(boolean animate, final ShowEvent event) {
        if (animate) {
            ObjectAnimator barAnim = ObjectAnimator.ofFloat(mBottomBarView, "translationX", - mBottomBarView.getWidth());
            barAnim.setDuration(150);
            barAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    event.onEventComplete();
                }

            });
            barAnim.start();
            if(mBottomBarViewRight != null){
                ObjectAnimator rightBarAnim = ObjectAnimator.ofFloat(mBottomBarViewRight, "translationX", mBottomBarViewRight.getWidth());
                rightBarAnim.setDuration(150);
                rightBarAnim.start();
            }
        } else {
            ViewHelper.setTranslationX(mBottomBarView, -(mBottomBarView.getWidth()));
            event.onEventComplete();
            if(mBottomBarViewRight != null) {
                ViewHelper.setTranslationX(mBottomBarViewRight, mBottomBarViewRight.getWidth());
            }
        }
    }

    @Override
    public void onDestroy() {
        // The only cleanup; the animators are not cancelled here.
        EventBus.getDefault().unregister(this, ShowEvent.class);

    }

}
