/*
 * The DanmakuView: the rows of comments (video
 * danmaku, landscape room chat, rocket broadcasts) that scroll across the screen from right to left.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Texts (any views) scroll from the right edge to the left one, each in a row. A text added to a
 * row waits until the text before it in that row has moved in far enough (by the text space), so
 * texts never overlap; while waiting, it is only kept in {@link #getTextCaches()}. Just before a
 * text enters, {@link OnSendTextListener#beforTextSend} may bind or replace its view; every text
 * that was added is reported to {@link OnSendTextListener#onTextRemove} once it has left (or was
 * dropped). The rows fill the view from the top, as many as fit.
 */
public class DanmakuView extends ViewGroup {

    public interface OnSendTextListener {
        /**
         * The view to show for text, about to enter row nextIndex; null drops the text.
         */
        View beforTextSend(View text, int nextIndex);

        /**
         * Called once for each text that leaves the screen, is dropped by beforTextSend or by the
         * waiting limit, or is removed by clear or close. It gets the view last bound to the text
         * and the row index the text was added with, not clamped. gc calls it for none.
         */
        void onTextRemove(View text, int index);
    }

    /**
     * A text waiting or on its way, and the row it was given.
     */
    public static class TextCache {
        /**
         * The row asked for when the text was added. It may lie outside the current rows; row()
         * clamps it every time it is used, so a text follows the rows as the view's height
         * changes.
         */
        public int index;
        public View text;
        /**
         * False while the text waits in mCaches. send sets it once the view has been added as a
         * child, and from then on x moves the text.
         */
        boolean shown;
        /**
         * The text's left edge in pixels. It starts at the right padding edge and is lowered every
         * frame; it is kept as a float so sub-pixel steps add up, and it is only cast to int at
         * layout.
         */
        float x;

        TextCache(int index, View text) {
            this.index = index;
            this.text = text;
        }
    }

    /**
     * Delay between posted frames. The distance moved is worked out from the clock, not from this
     * value, so a late frame moves the texts further rather than more slowly.
     */
    private static final int FRAME_MILLIS = 16;
    /** Waiting texts beyond this many are dropped, oldest first. */
    private static final int MAX_WAITING = 50;

    /**
     * Every text, waiting and shown, in the order added. step walks it in this order, so an
     * earlier text of a row is always handled before a later one.
     */
    private final List<TextCache> mCaches = new ArrayList<>();
    private final Runnable mFrame = this::step;
    private OnSendTextListener mListener;
    private int mRowHeight;
    private int mRowSpace;
    private int mTextSpace;
    private boolean mRowHeightNeedUpdate = true;
    /** Speed in pixels per second. */
    private final float mSpeed;
    private boolean mPaused;
    private boolean mClosed;
    /**
     * True while a frame is posted; schedule reads it so it does not post another frame while one
     * is pending.
     */
    private boolean mScheduled;
    /**
     * Time of the last frame. schedule resets it, so after a pause or a detach the first frame
     * moves the texts only by the time since scheduling, not by the whole gap.
     */
    private long mLastFrame;

    public DanmakuView(Context context) {
        this(context, null);
    }

    public DanmakuView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DanmakuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Defaults scale with density: at density 3, rows are 90 px high with 12 px between them,
        // texts keep 72 px apart and move 300 px per second.
        float density = getResources().getDisplayMetrics().density;
        mRowHeight = (int) (30 * density);
        mRowSpace = (int) (4 * density);
        mTextSpace = (int) (24 * density);
        mSpeed = 100 * density;
    }

    /**
     * Row height, the gap between two rows and the least gap between two texts of a row, in
     * pixels.
     */
    public void setRowHeight(int rowHeight, int rowSpace, int textSpace) {
        mRowHeight = rowHeight;
        mRowSpace = rowSpace;
        mTextSpace = textSpace;
        requestLayout();
    }

    /**
     * With true (the default) a row grows to the tallest text put into it; with false the row
     * height stays as set.
     */
    public void setRowHeightNeedUpdate(boolean needUpdate) {
        // Only measureText reads this, so it affects texts from their next measure on; a row that
        // has already grown stays grown.
        mRowHeightNeedUpdate = needUpdate;
    }

    public void setOnSendTextListener(OnSendTextListener listener) {
        mListener = listener;
    }

    public List<TextCache> getTextCaches() {
        // The live list, not a copy; changing it from outside goes around remove and the listener.
        return mCaches;
    }

    /**
     * Adds a text to the least busy row.
     */
    public void addText(View text) {
        // A row's load is its waiting texts plus its shown texts that are not yet fully in. Ties
        // go to the lowest row, because only a strictly smaller load replaces best; loads 2, 0, 0
        // choose row 1.
        int rows = rowCount();
        int best = 0;
        int bestLoad = Integer.MAX_VALUE;
        for (int row = 0; row < rows; row++) {
            int load = 0;
            for (TextCache c : mCaches) {
                if (row(c, rows) == row && (!c.shown || !hasEntered(c))) {
                    load++;
                }
            }
            if (load < bestLoad) {
                best = row;
                bestLoad = load;
            }
        }
        addText(best, text);
    }

    /**
     * Adds a text to row index (the last row if there are fewer, the first if negative). Nothing
     * is added while closed.
     */
    public void addText(int index, View text) {
        if (mClosed) {
            return;
        }
        // The text is only queued here. It gets a parent and a position in step, once its row is
        // free.
        mCaches.add(new TextCache(index, text));
        int waiting = 0;
        for (TextCache c : mCaches) {
            if (!c.shown) {
                waiting++;
            }
        }
        // Drops the oldest waiting texts until at most MAX_WAITING remain, reporting each one to
        // onTextRemove. The i-- makes the loop look again at the index whose entry just shifted
        // down. With 51 waiting, the first waiting one goes.
        for (int i = 0; waiting > MAX_WAITING && i < mCaches.size(); i++) {
            if (!mCaches.get(i).shown) {
                remove(mCaches.get(i--));
                waiting--;
            }
        }
        // Starts frames if none are pending; nothing moves until the view is attached and has a
        // width.
        schedule();
    }

    /**
     * Adds a text view showing text to the least busy row and returns it.
     */
    public TextView addText(CharSequence text) {
        TextView view = createTextView(text);
        addText(view);
        return view;
    }

    /**
     * Adds a text view showing text to row index and returns it.
     */
    public TextView addText(int index, CharSequence text) {
        TextView view = createTextView(text);
        addText(index, view);
        return view;
    }

    /**
     * Single-line, so the measured width covers the whole text and it moves as one line. Vertical
     * centring keeps it mid-row when the row is taller.
     */
    private TextView createTextView(CharSequence text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(1.0f, 1.0f, 1.0f, Color.BLACK);
        view.setSingleLine(true);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Stops the texts where they are; {@link #resume()} moves them on.
     */
    public void pause() {
        mPaused = true;
        unschedule();
    }

    public void resume() {
        mPaused = false;
        schedule();
    }

    /**
     * Removes every text and refuses new ones until {@link #open()}.
     */
    public void close() {
        mClosed = true;
        // clear reports every text to the listener, so the listener sees all removals before close
        // returns.
        clear();
    }

    public void open() {
        mClosed = false;
    }

    public boolean isClose() {
        return mClosed;
    }

    /**
     * Removes every text, waiting or shown.
     */
    public void clear() {
        while (!mCaches.isEmpty()) {
            // remove takes the entry out of mCaches itself, so the head is taken again until the
            // list is empty.
            remove(mCaches.get(0));
        }
        unschedule();
    }

    /**
     * Lets go of everything, the listener too, without reporting; the view is not used again.
     */
    public void gc() {
        // Unlike clear, this does not go through remove, so onTextRemove is never called;
        // removeAllViews drops the views in one go.
        unschedule();
        mListener = null;
        mCaches.clear();
        removeAllViews();
    }

    private static int row(TextCache c, int rows) {
        // Clamps a row index into 0..rows-1: index 7 with 5 rows gives row 4, and -2 gives row 0.
        return Math.max(0, Math.min(c.index, rows - 1));
    }

    private int rowCount() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Rows that fit, counting one gap fewer than rows. With 300 px of height, rows of 30 and
        // gaps of 4, (300 + 4) / 34 gives 8: 8 rows need 268 px and 9 would need 302. It is at
        // least 1 even before the view has a height.
        return Math.max(1, (height + mRowSpace) / (mRowHeight + mRowSpace));
    }

    /**
     * Whether the text has moved in far enough for the next one of its row to follow.
     */
    private boolean hasEntered(TextCache c) {
        // True once the text's right edge plus the text space is at or left of the right padding
        // edge. In a 1080 px wide view with no padding, a 200 px text with a 24 px space has
        // entered once x is 856 or less.
        return c.x + c.text.getMeasuredWidth() + mTextSpace <= getWidth() - getPaddingRight();
    }

    private void remove(TextCache c) {
        mCaches.remove(c);
        // The view is only a child once shown, so only then is it taken out; removeViewInLayout
        // avoids a layout request for every text.
        if (c.shown) {
            removeViewInLayout(c.text);
            invalidate();
        }
        if (mListener != null) {
            mListener.onTextRemove(c.text, c.index);
        }
    }

    private void schedule() {
        // Frames run only while there is something to move, the view is not paused, it is attached
        // and it has a width, since send places texts from getWidth. onLayout and
        // onAttachedToWindow call this again once the last two conditions hold.
        if (!mScheduled && !mPaused && !mCaches.isEmpty() && ViewCompat.isAttachedToWindow(this)
                && getWidth() > 0) {
            mScheduled = true;
            mLastFrame = SystemClock.uptimeMillis();
            postDelayed(mFrame, FRAME_MILLIS);
        }
    }

    private void unschedule() {
        mScheduled = false;
        removeCallbacks(mFrame);
    }

    private void step() {
        mScheduled = false;
        long now = SystemClock.uptimeMillis();
        // Distance comes from elapsed time: at 300 px per second, 20 ms since the last frame moves
        // every shown text 6 px.
        float dx = mSpeed * (now - mLastFrame) / 1000f;
        mLastFrame = now;
        int rows = rowCount();
        // busy[row] marks a row whose latest text has not fully entered or has just been sent. At
        // most one waiting text per row is sent per frame, and only when the row has room.
        boolean[] busy = new boolean[rows];
        for (int i = 0; i < mCaches.size(); i++) {
            TextCache c = mCaches.get(i);
            int row = row(c, rows);
            if (c.shown) {
                c.x -= dx;
                // A text leaves once its right edge passes the left padding; remove shifts the
                // list down, hence the i--.
                if (c.x + c.text.getMeasuredWidth() < getPaddingLeft()) {
                    remove(c);
                    i--;
                    continue;
                }
                layoutText(c, rows);
                busy[row] |= !hasEntered(c);
            } else if (!busy[row]) {
                if (send(c)) {
                    layoutText(c, rows);
                    busy[row] = true;
                } else {
                    // send has already removed the entry, so the index is visited again to reach
                    // the next one.
                    i--;
                }
            }
        }
        invalidate();
        // Frames stop by themselves when the list empties or while paused; addText and resume
        // start them again.
        if (!mCaches.isEmpty() && !mPaused) {
            mScheduled = true;
            postDelayed(mFrame, FRAME_MILLIS);
        }
    }

    /**
     * Puts a waiting text on screen at the right edge; false if the listener dropped it.
     */
    private boolean send(TextCache c) {
        // Without a listener the added view is shown as it is. The listener gets the row index as
        // requested, not clamped.
        View view = mListener != null ? mListener.beforTextSend(c.text, c.index) : c.text;
        if (view == null) {
            remove(c);
            return false;
        }
        c.text = view;
        c.shown = true;
        // The text's left edge starts at the right padding edge, and the text slides in from
        // there.
        c.x = getWidth() - getPaddingRight();
        // A view that still has a parent cannot be added as a child, so it is first taken from its
        // old parent.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        LayoutParams lp = view.getLayoutParams() != null ? view.getLayoutParams() : generateDefaultLayoutParams();
        // Added without a layout request and measured here directly, because step lays it out
        // straight away.
        addViewInLayout(view, -1, lp, true);
        measureText(view);
        return true;
    }

    private void measureText(View view) {
        LayoutParams lp = view.getLayoutParams();
        // A fixed layout height is used exactly. Otherwise the text measures freely while rows may
        // grow, or is held to the row height when they may not. Width is always unspecified, so a
        // text is never cut to the view's width.
        int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : mRowHeightNeedUpdate ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(mRowHeight, MeasureSpec.AT_MOST);
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);
        // This grows the height of all rows, which can lower rowCount and move texts whose index
        // now clamps to a lower row.
        if (mRowHeightNeedUpdate && view.getMeasuredHeight() > mRowHeight) {
            mRowHeight = view.getMeasuredHeight();
        }
    }

    private void layoutText(TextCache c, int rows) {
        View v = c.text;
        // Centres the text in its row: row 2, rows of 30 px, gaps of 4, a 20 px text and no
        // padding give top = 68 + 5 = 73.
        int top = getPaddingTop() + row(c, rows) * (mRowHeight + mRowSpace)
                + (mRowHeight - v.getMeasuredHeight()) / 2;
        int left = (int) c.x;
        v.layout(left, top, left + v.getMeasuredWidth(), top + v.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Shown texts are measured again so that a changed row height or text is picked up;
        // waiting texts are measured only when sent.
        for (TextCache c : mCaches) {
            if (c.shown) {
                measureText(c.text);
            }
        }
        // Height falls back to one row only for an unspecified spec; for any other spec
        // getDefaultSize takes the given size.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(mRowHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int rows = rowCount();
        for (TextCache c : mCaches) {
            if (c.shown) {
                layoutText(c, rows);
            }
        }
        // The first layout gives the view a width, so frames that schedule refused before can
        // start now.
        schedule();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Texts stay where they are until the view is attached again.
        unschedule();
    }
}
