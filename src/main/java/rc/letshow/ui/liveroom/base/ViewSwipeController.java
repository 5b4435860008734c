/*
 * Lets the user drag the room's main content sideways off screen to reveal a panel with close and
 * reset buttons, and drag it back. A touch listener on the root view routes by a three-value
 * state: while showing, rightward drags move boxSwipe; while hidden, leftward drags pull it back;
 * while animating, touches are not consumed. On release the box animates either fully off screen
 * or back to zero, using a third of the screen width as the threshold. Each animation sets the
 * state to animating when it starts and to the final state when it ends, and the panel's alpha
 * follows.
 */
package rc.letshow.ui.liveroom.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import rc.letshow.common.utils.SimpleAnimatorListener;
import rc.letshow.ui.R;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.AppUtils;
import rc.letshow.util.Util;

public class ViewSwipeController extends SimpleBaseRoomHandler implements View.OnTouchListener,
        View.OnClickListener {

    /**
     * Fixed once at class load from Util.screenWidth; e.g. 1080 gives 360.
     */
    private static final int X_TO_HIDE = Util.screenWidth / 3;

    private static final int VIEW_SHOWING = 0;
    private static final int VIEW_HIDING = 1;
    private static final int VIEW_ANIMATING = 2;

    private float touchSlop;
    private boolean isStartSwipe = false;
    private float downX;
    /**
     * tranX is the box's target offset during a drag; lastTranX skips setTranslationX when the
     * offset has not changed.
     */
    private float tranX;
    private float lastTranX;
    private RelativeLayout boxSwipe;
    private FrameLayout boxAfterSwipe;
    private int state = VIEW_SHOWING;
    private View root;

    @Override
    public void onCreate(BaseRoomActivity roomActivity) {
        super.onCreate(roomActivity);
        touchSlop = ViewConfiguration.get(roomActivity).getScaledTouchSlop();
        boxSwipe = (RelativeLayout) roomActivity.$(R.id.box_can_swipe);
        boxAfterSwipe = (FrameLayout) roomActivity.$(R.id.box_after_swipe);
        root = roomActivity.$(R.id.main_content_view);
        // Returning true from onTouch while showing or hidden means the root view consumes those
        // gestures.
        root.setOnTouchListener(this);
        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        // The panel is re-inflated after a configuration change, with its alpha restored from the
        // state; it stays transparent during an animation.
        initView();
    }

    private void initView() {
        // inflate with a parent attaches the new views, so clearing first prevents duplicate
        // panels.
        boxAfterSwipe.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mBaseRoomActivity);
        inflater.inflate(R.layout.layout_liveroom_after_swipe, boxAfterSwipe);
        boxAfterSwipe.findViewById(R.id.btn_close_room).setOnClickListener(this);
        boxAfterSwipe.findViewById(R.id.btn_reset).setOnClickListener(this);
        if (state == VIEW_HIDING) {
            boxAfterSwipe.setAlpha(1);
        } else {
            boxAfterSwipe.setAlpha(0);
        }
    }

    /**
     * Read on each call, unlike X_TO_HIDE, so the off-screen offset follows the current window
     * width.
     */
    private int getActualScreenWidth() {
        return AppUtils.getWidthAndHeight(mBaseRoomActivity).widthPixels;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (state) {
            case VIEW_SHOWING:
                return onTouchToHide(v, event);
            case VIEW_HIDING:
                return onTouchToShow(v, event);
            default:
                return false;
        }
    }

    private boolean onTouchToHide(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                // CANCEL is treated like UP. With a threshold of 360, a drag of 400 hides the box
                // and a drag of 200 snaps it back.
                if (tranX > X_TO_HIDE) {
                    animHideView();
                } else {
                    animReset();
                }

                // Clears the gesture so the next drag starts from zero.
                downX = 0;
                tranX = 0;
                lastTranX = 0;
                isStartSwipe = false;
                break;
            case MotionEvent.ACTION_MOVE:
                tranX = event.getRawX() - downX;
                // Nothing moves until a rightward drag passes the touch slop; downX is then
                // rebased so the box starts at zero instead of jumping by the slop.
                if (!isStartSwipe) {
                    if (tranX > touchSlop) {
                        isStartSwipe = true;
                        downX = event.getRawX();
                    }
                    return true;
                }

                // The box is never moved left of its resting place.
                if (tranX < 0) {
                    tranX = 0;
                }

                if (tranX != lastTranX) {
                    boxSwipe.setTranslationX(tranX);
                    lastTranX = tranX;
                }
            default:
                break;
        }

        return true;
    }

    private boolean onTouchToShow(View v, MotionEvent event) {

        // While hidden, the box sits at translationX equal to the screen width, so the drag offset
        // is subtracted from that.
        int sw = getActualScreenWidth();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // sw minus tranX is how far the user dragged back: sw 1080 and tranX 780 give 300,
                // below 360, so the box hides again.
                if (sw - tranX > X_TO_HIDE) {
                    animReset();
                } else {
                    animHideView();
                }

                downX = 0;
                tranX = 0;
                lastTranX = 0;
                isStartSwipe = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = downX - event.getRawX();
                // e.g. sw 1080 and a 300 px leftward drag give tranX 780.
                tranX = sw - dx;
                if (!isStartSwipe) {
                    if (dx > touchSlop) {
                        isStartSwipe = true;
                        downX = event.getRawX();
                        // The panel fades out once the drag really starts.
                        ObjectAnimator.ofFloat(boxAfterSwipe, "alpha", 0).start();
                    }
                    return true;
                }

                // Rightward drags are clamped so the box never goes past the screen width.
                if (tranX >= sw) {
                    tranX = sw;
                }

                if (tranX != lastTranX) {

                    boxSwipe.setTranslationX(tranX);
                    lastTranX = tranX;
                }
                break;
            default:
                break;
        }

        return true;
    }

    private void animReset() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(boxSwipe, "translationX", 0);
        objectAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                state = VIEW_SHOWING;
            }
        });
        objectAnimator.start();
        // Set after start so touches are ignored until the end listener restores VIEW_SHOWING.
        state = VIEW_ANIMATING;
        if (boxAfterSwipe.getAlpha() > 0) {
            ObjectAnimator.ofFloat(boxAfterSwipe, "alpha", 0).start();
        }
    }

    private void animHideView() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(boxSwipe, "translationX",
                getActualScreenWidth());
        animator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                state = VIEW_HIDING;
                // The panel fades in only after the box is fully off screen.
                ObjectAnimator.ofFloat(boxAfterSwipe, "alpha", 1).start();
            }
        });
        animator.start();
        state = VIEW_ANIMATING;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_close_room) {
            // Close goes through the activity's back-key handling rather than finishing directly.
            mBaseRoomActivity.handleKeyBackEvent();
        } else if (id == R.id.btn_reset) {
            animReset();
        }
    }
}
