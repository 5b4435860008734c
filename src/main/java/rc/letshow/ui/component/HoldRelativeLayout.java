/*
 * Detects the same switch between keyboard and emoji panel as the LinearLayout variant, built on
 * RelativeLayout, and logs each measured height. Arming a direction with a setEnable method makes
 * the next measure that changes the height in that direction call the listener. The flag is
 * cleared in onLayout when the bottom edge moves the same way.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import rc.letshow.common.utils.LogUtil;

public class HoldRelativeLayout extends RelativeLayout {
    private static final String TAG = "HoldRelativeLayout";

    public interface OnEmojiChangedListener {
        void showEmojiPage();
        void hideEmojiPage();
    }

    private OnEmojiChangedListener    mListener;
    private int     mLastBottom ;
    private int     mLastHeight;
    private boolean mKeyboardToEmoji;
    private boolean mEmojiToKeyboard;

    public HoldRelativeLayout(Context context) {
        super(context);
    }

    public HoldRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoldRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // When nothing is armed, the bottom is simply recorded. When a direction is armed, the
        // bottom is updated only on a move in that direction; for example, emoji to keyboard needs
        // a smaller bottom.
        if(mLastBottom != b){
            if(mEmojiToKeyboard){
                if(mLastBottom > b) {
                    mLastBottom = b;
                    mEmojiToKeyboard = false;
                }
            }else if(mKeyboardToEmoji){
                if(mLastBottom < b) {
                    mLastBottom = b;
                    mKeyboardToEmoji = false;
                }
            }else{
                mLastBottom = b;
            }
        }
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        LogUtil.d(TAG, "onMeasure height %d, lastHeight %d", height, mLastHeight);
        if(mListener != null) {
            // The height comes from the parent's spec, not from measuring children. It is compared
            // before super so the listener sees the change before this layout resizes.
            if(mEmojiToKeyboard && mLastHeight > height){
                mListener.hideEmojiPage();
            }else if(mKeyboardToEmoji && mLastHeight < height){
                mListener.showEmojiPage();
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mLastHeight = height;
    }

    public void setEnableKeyboardToEmoji(){
        setKeyboardToEmoji(true);
    }

    public void setEnableEmojiToKeyboard(){
        setKeyboardToEmoji(false);
    }
    /**
     * Setting one flag to the inverse of the other means only one direction can be armed at a
     * time.
     */
    private void setKeyboardToEmoji(boolean enable){
        mKeyboardToEmoji = enable;
        mEmojiToKeyboard = !enable;
    }

    public void setOnEmojiChangedListener(OnEmojiChangedListener listener){
        mListener = listener;
    }
}
