/*
 * The PullToRefreshBase: the base of
 * its pull-to-refresh views (list, sticky-nav layout, home top layout).
 */
package rc.letshow.ui.component.pulltorefresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import rc.letshow.ui.R;

/**
 * Wraps a scrollable view T (made by createRefreshableView) between a header and a footer loading
 * layout. When the subclass says T is at its start (or end), pulling further reveals the header
 * (footer) at half the finger's travel; letting go once it is fully shown refreshes: it stays open
 * and the OnRefreshListener is told, until onRefreshComplete closes it. setRefreshing() does the
 * same without a pull. Child views declared in XML go into T.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Each pixel the header or footer opens takes two pixels of finger travel: pullEvent divides
     * the distance from the touch-down point by this, so a 100 px drag scrolls the view 50 px.
     */
    private static final float FRICTION = 2.0f;
    /**
     * Length in milliseconds of every animated scroll made by smoothScrollTo, both when opening to
     * the refreshing position and when closing back to zero.
     */
    private static final int SCROLL_DURATION = 200;

    /**
     * Which ends may be pulled; DISABLED makes both touch handlers return false at once, and only
     * PULL_FROM_START and BOTH make the header visible.
     */
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean showHeader() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean showFooter() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /**
     * ROTATE turns the loading image with the pull and spins it while refreshing; FLIP turns the
     * arrow over once letting go would refresh and shows a progress bar while refreshing.
     */
    public enum AnimationStyle {
        ROTATE, FLIP
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * Called from setState each time the state becomes REFRESHING, whether by a finished pull or
     * by setRefreshing; the view stays open until onRefreshComplete is called.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * A pull moves RESET to PULL_TO_REFRESH, then to RELEASE_TO_REFRESH once the loading layout is
     * fully shown, and back again if the finger retreats; release goes to REFRESHING or RESET, and
     * REFRESHING ends only through onRefreshComplete.
     */
    private enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING
    }

    private Mode mode = Mode.PULL_FROM_START;
    /**
     * The end the current or last pull uses, never BOTH; pullEvent and setState read it to choose
     * the footer for PULL_FROM_END and the header otherwise.
     */
    private Mode currentMode = Mode.PULL_FROM_START;
    private State state = State.RESET;
    private T refreshableView;
    private FrameLayout refreshableViewWrapper;
    private LoadingLayout headerLayout;
    private LoadingLayout footerLayout;
    private OnRefreshListener<T> onRefreshListener;
    private int touchSlop;
    /**
     * The initial values are the ACTION_DOWN point and are kept for the whole gesture, so the pull
     * distance includes the slop travelled before the drag started.
     */
    private float lastMotionX, lastMotionY, initialMotionX, initialMotionY;
    private boolean isBeingDragged;
    /**
     * At most one animated scroll runs at a time; cancelScroll stops it before a new one starts or
     * a drag takes over.
     */
    private ValueAnimator scrollAnimator;

    public PullToRefreshBase(Context context) {
        this(context, (AttributeSet) null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, AnimationStyle.ROTATE);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, mode, AnimationStyle.ROTATE);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        super(context);
        // Set before init so that updateUIForMode shows the layouts for this mode; the
        // constructors that take no mode keep PULL_FROM_START.
        this.mode = mode;
        init(context, null, animStyle);
    }

    private void init(Context context, AttributeSet attrs, AnimationStyle style) {
        // The abstract direction and createRefreshableView are called here, during this
        // constructor, so a subclass must not rely on its own fields being set in them.
        boolean vertical = getPullToRefreshScrollDirection() == Orientation.VERTICAL;
        setOrientation(vertical ? VERTICAL : HORIZONTAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        refreshableViewWrapper = new FrameLayout(context);
        refreshableViewWrapper.addView(refreshableView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        headerLayout = new LoadingLayout(context, style, false);
        footerLayout = new LoadingLayout(context, style, true);
        int w = vertical ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        int h = vertical ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
        // super.addView bypasses the override below, which would send these layouts into T; index
        // -1 appends, giving the order header, wrapper, footer.
        super.addView(headerLayout, -1, new LayoutParams(w, h));
        super.addView(refreshableViewWrapper, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        super.addView(footerLayout, -1, new LayoutParams(w, h));
        // Runs only after both layouts exist, since it sets their visibility and measures them.
        updateUIForMode();
    }

    /**
     * XML children go into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Every child added after construction, including those inflated from XML, lands here,
        // because ViewGroup's shorter addView forms end in this three-argument one.
        if (!(refreshableView instanceof ViewGroup)) {
            throw new UnsupportedOperationException("Refreshable View is not a ViewGroup so can't addView");
        }
        ((ViewGroup) refreshableView).addView(child, index, params);
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        // Setting the same mode again does nothing, so the layouts and padding are not
        // recalculated.
        if (mode != this.mode) {
            this.mode = mode;
            updateUIForMode();
        }
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.onRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING;
    }

    /**
     * Opens the header (or the footer when only pulling from the end is allowed) and tells the
     * OnRefreshListener, as a finished pull would.
     */
    public final void setRefreshing() {
        if (!isRefreshing()) {
            // BOTH and DISABLED use the header here; with DISABLED the header is gone, its size is
            // 0 and the view does not move, but the listener is still told.
            currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
            setState(State.REFRESHING);
        }
    }

    public final void onRefreshComplete() {
        // Calls made while not refreshing are ignored; otherwise both layouts are reset and the
        // view animates back to scroll 0.
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Asked at each touch-down and before each drag starts; true means T cannot scroll further
     * towards its end, so a pull may begin.
     */
    protected abstract boolean isReadyForPullEnd();

    protected abstract boolean isReadyForPullStart();

    /**
     * The wrapper of the refreshable view, for subclasses that show an empty view over it.
     */
    protected FrameLayout getRefreshableViewWrapper() {
        // Its size is fixed to this view's size in onSizeChanged.
        return refreshableViewWrapper;
    }

    private boolean vertical() {
        return getPullToRefreshScrollDirection() == Orientation.VERTICAL;
    }

    private void updateUIForMode() {
        headerLayout.setVisibility(mode.showHeader() ? VISIBLE : GONE);
        footerLayout.setVisibility(mode.showFooter() ? VISIBLE : GONE);
        // A pull chooses its own end later in checkDragStart; until then BOTH falls back to the
        // header.
        currentMode = mode == Mode.PULL_FROM_END ? Mode.PULL_FROM_END : Mode.PULL_FROM_START;
        requestLayout();
        // Posted because measured sizes are only known after the requested layout; the negative
        // padding hides the layouts outside the visible area, and a gone layout counts as 0.
        post(new Runnable() {
            @Override
            public void run() {
                int headerSize = headerSize(headerLayout), footerSize = headerSize(footerLayout);
                if (vertical()) {
                    setPadding(getPaddingLeft(), -headerSize, getPaddingRight(), -footerSize);
                } else {
                    setPadding(-headerSize, getPaddingTop(), -footerSize, getPaddingBottom());
                }
            }
        });
    }

    private boolean isReadyForPull() {
        // True when at least one allowed end is ready, which is enough to watch the gesture;
        // checkDragStart later decides which end it is.
        return (mode.showHeader() && isReadyForPullStart()) || (mode.showFooter() && isReadyForPullEnd());
    }

    /**
     * Hides the loading layouts behind negative padding and gives the wrapper this view's size, so
     * only a pull (a scroll of this view) shows them.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                int headerSize = headerSize(headerLayout), footerSize = headerSize(footerLayout);
                LayoutParams lp = (LayoutParams) refreshableViewWrapper.getLayoutParams();
                if (vertical()) {
                    setPadding(getPaddingLeft(), -headerSize, getPaddingRight(), -footerSize);
                    // A fixed size instead of MATCH_PARENT makes T fill the whole visible area,
                    // leaving the header and footer only in the padding beyond it.
                    lp.height = getHeight();
                } else {
                    setPadding(-headerSize, getPaddingTop(), -footerSize, getPaddingBottom());
                    lp.width = getWidth();
                }
                refreshableViewWrapper.requestLayout();
                requestLayout();
            }
        });
    }

    private int headerSize(View layout) {
        // A gone layout must count as 0, or the padding would hide, and a refresh would scroll to,
        // space that nothing fills.
        if (layout.getVisibility() == GONE) {
            return 0;
        }
        // Before the first measure this is 0, so the padding and the refreshing scroll stay at 0
        // until the posted runnables run.
        return vertical() ? layout.getMeasuredHeight() : layout.getMeasuredWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing nothing is intercepted, so T can still be scrolled and touched.
        if (mode == Mode.DISABLED || isRefreshing()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startMotion(event);
                break;
            case MotionEvent.ACTION_MOVE:
                checkDragStart(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                break;
        }
        // Once a drag starts this returns true, and the rest of the gesture goes to onTouchEvent
        // instead of the child.
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mode == Mode.DISABLED) {
            return false;
        }
        if (isRefreshing()) {
            // Touches that reach this view while refreshing are consumed but change nothing.
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false when no end is ready means the rest of this gesture does not
                // come back here.
                return startMotion(event);
            case MotionEvent.ACTION_MOVE:
                // Also reached without an intercept, when no child took the touch.
                checkDragStart(event);
                if (isBeingDragged) {
                    lastMotionX = event.getX();
                    lastMotionY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isBeingDragged) {
                    isBeingDragged = false;
                    // Without a listener a fully opened pull still resets, since nobody would call
                    // onRefreshComplete.
                    if (state == State.RELEASE_TO_REFRESH && onRefreshListener != null) {
                        setState(State.REFRESHING);
                    } else {
                        setState(State.RESET);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Both the last and initial points take the down position, so slop is measured from there and
     * pull distance later too.
     */
    private boolean startMotion(MotionEvent event) {
        isBeingDragged = false;
        lastMotionX = initialMotionX = event.getX();
        lastMotionY = initialMotionY = event.getY();
        if (!isReadyForPull()) {
            return false;
        }
        return true;
    }

    /**
     * Starts a pull once the finger has moved past the touch slop, mostly along the pull axis,
     * towards an end that is ready.
     */
    private void checkDragStart(MotionEvent event) {
        // Once dragging, the direction and end stay fixed until release or cancel.
        if (isBeingDragged || !isReadyForPull()) {
            return;
        }
        float x = event.getX(), y = event.getY();
        float diff = vertical() ? y - lastMotionY : x - lastMotionX;
        float oppositeDiff = vertical() ? x - lastMotionX : y - lastMotionY;
        // Example: vertical, slop 8, finger from (50, 100) to (53, 110): diff is 10, more than 8
        // and more than the sideways 3, so the move counts; a downward move of 10 chooses the
        // header if the start is ready.
        if (Math.abs(diff) <= touchSlop || Math.abs(diff) <= Math.abs(oppositeDiff)) {
            return;
        }
        if (mode.showHeader() && diff >= 1f && isReadyForPullStart()) {
            currentMode = Mode.PULL_FROM_START;
        } else if (mode.showFooter() && diff <= -1f && isReadyForPullEnd()) {
            currentMode = Mode.PULL_FROM_END;
        } else {
            return;
        }
        isBeingDragged = true;
        lastMotionX = x;
        lastMotionY = y;
        // Stops a closing animation that is still running, so it does not fight the finger.
        cancelScroll();
    }

    private void pullEvent() {
        float initial = vertical() ? initialMotionY : initialMotionX;
        float last = vertical() ? lastMotionY : lastMotionX;
        int scroll;
        LoadingLayout layout;
        if (currentMode == Mode.PULL_FROM_END) {
            // Only a move towards the pulled end counts; the other direction clamps to 0, so the
            // scroll never reveals the opposite layout.
            scroll = Math.round(Math.max(initial - last, 0) / FRICTION);
            layout = footerLayout;
        } else {
            // Example: down at y 100, finger now at 300: initial minus last is -200, halved to
            // -100, and scrollTo(0, -100) shows 100 px of the header.
            scroll = Math.round(Math.min(initial - last, 0) / FRICTION);
            layout = headerLayout;
        }
        setHeaderScroll(scroll);
        int size = headerSize(layout);
        if (scroll != 0 && size > 0) {
            // The fraction of the layout shown, above 1 once pulled past it; e.g. 40 px of an 80
            // px header gives 0.5.
            layout.onPull(Math.abs(scroll) / (float) size);
            // RELEASE_TO_REFRESH is reached only from PULL_TO_REFRESH, and falling back to or
            // below the layout's size returns to PULL_TO_REFRESH.
            if (state != State.PULL_TO_REFRESH && size >= Math.abs(scroll)) {
                setState(State.PULL_TO_REFRESH);
            } else if (state == State.PULL_TO_REFRESH && size < Math.abs(scroll)) {
                setState(State.RELEASE_TO_REFRESH);
            }
        }
    }

    private void setState(State newState) {
        state = newState;
        // Chosen from currentMode, so the pull and the refresh act on the same layout.
        LoadingLayout layout = currentMode == Mode.PULL_FROM_END ? footerLayout : headerLayout;
        switch (newState) {
            case RESET:
                // Also clears the drag flag, since onRefreshComplete can reset without any touch.
                isBeingDragged = false;
                headerLayout.reset();
                footerLayout.reset();
                smoothScrollTo(0);
                break;
            case PULL_TO_REFRESH:
                layout.pullToRefresh();
                break;
            case RELEASE_TO_REFRESH:
                layout.releaseToRefresh();
                break;
            case REFRESHING:
                layout.refreshing();
                int size = headerSize(layout);
                // Scrolls just far enough to show the whole layout; the listener is told as soon
                // as the animation starts, not when it ends.
                smoothScrollTo(currentMode == Mode.PULL_FROM_END ? size : -size);
                if (onRefreshListener != null) {
                    onRefreshListener.onRefresh(this);
                }
                break;
        }
    }

    /**
     * Scrolls this view itself, not T: a negative value shows the header, a positive one the
     * footer.
     */
    private void setHeaderScroll(int value) {
        if (vertical()) {
            scrollTo(0, value);
        } else {
            scrollTo(value, 0);
        }
    }

    private void smoothScrollTo(int value) {
        cancelScroll();
        // Starts from the current scroll, so a cancelled animation continues smoothly from where
        // it stopped.
        int from = vertical() ? getScrollY() : getScrollX();
        scrollAnimator = ValueAnimator.ofInt(from, value).setDuration(SCROLL_DURATION);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setHeaderScroll((Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    private void cancelScroll() {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
    }

    /**
     * Header or footer: an image, a progress bar and a label (pull_to_refresh_header_rc) showing
     * the pull, release and refreshing states; the footer's arrow points the other way.
     */
    private static final class LoadingLayout extends FrameLayout implements ILoadingLayout {
        private final AnimationStyle style;
        /**
         * 180 for the footer, so every rotation below is taken from this base and the footer's
         * arrow points the other way.
         */
        private final float baseRotation;
        private final ImageView image;
        private final ProgressBar progress;
        private final TextView text;
        private final RotateAnimation spin;
        private CharSequence pullLabel, releaseLabel, refreshingLabel, lastUpdatedLabel;

        LoadingLayout(Context context, AnimationStyle style, boolean footer) {
            super(context);
            this.style = style;
            this.baseRotation = footer ? 180 : 0;
            inflate(context, R.layout.pull_to_refresh_header_rc, this);
            image = (ImageView) findViewById(R.id.pull_to_refresh_image);
            progress = (ProgressBar) findViewById(R.id.pull_to_refresh_progress);
            text = (TextView) findViewById(R.id.pull_to_refresh_text);
            setPullLabel(context.getString(R.string.rc_ptr_pull));
            setReleaseLabel(context.getString(R.string.rc_ptr_release));
            // Empty, so the refreshing state shows no text unless a last-updated label is set.
            setRefreshingLabel("");
            // ROTATE gets a loading image and FLIP a pull arrow.
            setLoadingDrawable(getResources().getDrawable(style == AnimationStyle.ROTATE
                    ? R.drawable.rc_ptr_header_loading : R.drawable.rc_ptr_header_pull));
            // One full turn about the image's center every 1200 ms, at even speed, repeated until
            // reset clears it.
            spin = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            spin.setInterpolator(new LinearInterpolator());
            spin.setDuration(1200);
            spin.setRepeatCount(Animation.INFINITE);
            // Puts a new layout in the same look as the RESET state.
            reset();
        }

        void onPull(float scale) {
            if (style == AnimationStyle.ROTATE) {
                // Turns the image by up to 90 degrees as the layout opens; past a full pull the
                // scale exceeds 1 and the turn goes beyond 90.
                image.setRotation(baseRotation + scale * 90);
            }
        }

        void pullToRefresh() {
            setLabel(pullLabel);
            if (style == AnimationStyle.FLIP) {
                // Puts the arrow back, for when the finger retreats from the release point.
                image.setRotation(baseRotation);
            }
        }

        void releaseToRefresh() {
            setLabel(releaseLabel);
            if (style == AnimationStyle.FLIP) {
                image.setRotation(baseRotation + 180);
            }
        }

        void refreshing() {
            setLabel(refreshingLabel);
            if (style == AnimationStyle.ROTATE) {
                image.startAnimation(spin);
            } else {
                // FLIP swaps the arrow for the progress bar; reset swaps them back.
                image.setVisibility(INVISIBLE);
                progress.setVisibility(VISIBLE);
            }
        }

        void reset() {
            setLabel(pullLabel);
            // Stops the ROTATE spin before the rotation is restored.
            image.clearAnimation();
            image.setRotation(baseRotation);
            image.setVisibility(VISIBLE);
            progress.setVisibility(GONE);
        }

        private void setLabel(CharSequence label) {
            // A non-empty last-updated label goes on a second line under every state label.
            if (TextUtils.isEmpty(lastUpdatedLabel)) {
                text.setText(label);
            } else {
                text.setText(TextUtils.concat(label, "\n", lastUpdatedLabel));
            }
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            // Shown only when the next state change sets the label again, not at once.
            lastUpdatedLabel = label;
        }

        @Override
        public void setLoadingDrawable(Drawable drawable) {
            image.setImageDrawable(drawable);
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            this.pullLabel = pullLabel;
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            this.refreshingLabel = refreshingLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            this.releaseLabel = releaseLabel;
        }

        @Override
        public void setTextTypeface(Typeface tf) {
            text.setTypeface(tf);
        }
    }
}
