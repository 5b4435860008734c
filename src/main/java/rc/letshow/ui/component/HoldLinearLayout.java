/*
 * Reports a switch between the soft keyboard and an emoji panel by watching this layout's height.
 * A caller arms one direction with setEnableKeyboardToEmoji or setEnableEmojiToKeyboard. onMeasure
 * then calls showEmojiPage when the height grows, or hideEmojiPage when it shrinks. onLayout
 * disarms that direction once the bottom edge has moved the same way.
 */
package rc.letshow.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HoldLinearLayout extends LinearLayout {
    private static final String TAG = "HoldLinearLayout";

    public interface OnEmojiChangedListener {
        void showEmojiPage();
        void hideEmojiPage();
    }

    private OnEmojiChangedListener    mListener;
    /**
     * Bottom edge from the last layout; it is used only to decide when to clear an armed flag.
     */
    private int     mLastBottom ;
    private int     mLastHeight;
    private boolean mKeyboardToEmoji;
    private boolean mEmojiToKeyboard;

    public HoldLinearLayout(Context context) {
        super(context);
    }

    public HoldLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoldLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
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

        if(mListener != null) {
            // mLastHeight starts at 0, so a first measure while keyboard-to-emoji is armed counts
            // as growth and shows the page.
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
     * Exactly one of the two flags is true after any call, so arming one direction disarms the
     * other.
     */
    private void setKeyboardToEmoji(boolean enable){
        mKeyboardToEmoji = enable;
        mEmojiToKeyboard = !enable;
    }

    public void setOnEmojiChangedListener(OnEmojiChangedListener listener){
        mListener = listener;
    }
}
