/*
 * Plays video through the platform VideoView while sizing itself to keep the video's aspect ratio,
 * either fitting inside the available space or overflowing it to cover the space. It registers
 * itself as the player's prepared listener, stores any listener a caller sets, and on prepare
 * records the video's width and height before forwarding the event. onMeasure uses those recorded
 * sizes with the scale type to pick the measured width and height; until they are known it
 * measures as a plain VideoView.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;

import rc.letshow.ui.R;

public class VideoViewEx extends android.widget.VideoView implements MediaPlayer.OnPreparedListener  {
    public static final int SCALE_NORMAL = 0;
    public static final int SCALE_CROP = 1;

    /**
     * Holds SCALE_NORMAL or SCALE_CROP; the attribute-based constructors replace it with the
     * layout value, defaulting to SCALE_NORMAL.
     */
    private int mScaleType = SCALE_NORMAL;
    private int mVideoWidth;
    private int mVideoHeight;
    private MediaPlayer.OnPreparedListener preparedListener;

    public VideoViewEx(Context context, int scaleType) {
        super(context);
        mScaleType = scaleType;
        init(context, null);
    }

    public VideoViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VideoViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoViewEx);
            mScaleType = a.getInt(R.styleable.VideoViewEx_videoScaleType, SCALE_NORMAL);
            a.recycle();
        }
        // Goes to the superclass directly because this class's own setOnPreparedListener only
        // stores the caller's listener.
        super.setOnPreparedListener(this);
    }

    public void setScaleType(int scaleType) {
        mScaleType = scaleType;
        // Re-measuring is needed because the scale type decides the size chosen in onMeasure.
        requestLayout();
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (width > 0 && height > 0 && mVideoHeight > 0 && mVideoWidth > 0) {
            // alterHeight is the height that keeps the aspect ratio at the full width, and
            // alterWidth the width that does so at the full height; e.g. space 1080x1920 and video
            // 1920x1080 give alterHeight 607 and alterWidth 3413.
            int alterHeight = (mVideoHeight * width) / mVideoWidth;
            int alterWidth = (mVideoWidth * height) / mVideoHeight;

            // SCALE_NORMAL keeps the side that fits inside the space and SCALE_CROP keeps the side
            // that overflows it; with the numbers above NORMAL measures 1080x607 and CROP
            // 3413x1920.
            if (mScaleType == SCALE_CROP ? (alterWidth > width) : (alterWidth < width))
            {
                width = alterWidth;
            } else {
                height = alterHeight;
            }

            setMeasuredDimension(width, height);
            return;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();

        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    public int getVideoWidth() {
        return mVideoWidth;
    }

    public int getVideoHeight() {
        return mVideoHeight;
    }
}
