/*
 * Shows a full-width popup of video tags laid out in a FlowLayout and keeps exactly one tag
 * checked at a time. lastCheck holds the current selection. A user click unchecks the old tag,
 * checks the new one and passes that view's VideoTagInfo to the listener. check() makes the same
 * selection change from code but does not notify the listener. The collapse icon dismisses the
 * popup.
 */
package rc.letshow.ui.video;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.PopupWindow;

import rc.letshow.ui.R;
import rc.letshow.ui.component.FlowLayout;

/**
 * 视频标签PopupWindow.
 */

public class PopupVideoTag extends PopupWindow implements View.OnClickListener {

    private ViewGroup boxTag;
    private CheckedTextView lastCheck;
    private OnTagClickListener listener;

    public PopupVideoTag(Activity context) {
        super(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        View contentView = LayoutInflater.from(context).inflate(R.layout.pop_vido_tag, null);
        boxTag = (FlowLayout) contentView.findViewById(R.id.box_video_tag);
        contentView.findViewById(R.id.iv_tag_collaps).setOnClickListener(this);
        setContentView(contentView);

        // The popup needs a background drawable, even an empty ColorDrawable, so that touches
        // outside it dismiss it together with the focusable and outside-touchable settings.
        setBackgroundDrawable(new ColorDrawable());
        setFocusable(true);
        setOutsideTouchable(true);
        update();
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    public void addTag(CheckedTextView tag) {
        if (tag == null) {
            return;
        }

        tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tag that is already selected does nothing, so the listener is not
                // called again for the same tag.
                if (lastCheck == v) {
                    return;
                }
                if (lastCheck != null) {
                    lastCheck.setChecked(false);
                }

                lastCheck = (CheckedTextView) v;
                lastCheck.setChecked(true);

                // The caller must put a VideoTagInfo in each tag view's tag; any other type makes
                // this cast fail, and a view with no tag sends null to the listener.
                VideoTagInfo videoTagInfo = (VideoTagInfo) v.getTag();
                if (listener != null) {
                    listener.onTagClick(videoTagInfo);
                }
            }
        });

        boxTag.addView(tag);

        // A tag that is already checked when added becomes the current selection, which lets the
        // caller set a default tag.
        if (tag.isChecked())
            lastCheck = tag;
    }

    /**
     * Finds the child whose VideoTagInfo equals the argument and selects it, skipping children
     * with no tag. If nothing matches, the current selection stays.
     */
    public void check(VideoTagInfo videoTagInfo){
        int childCount = boxTag.getChildCount();
        for (int i = 0; i < childCount; i++){
            View childAt = boxTag.getChildAt(i);
            if (childAt instanceof CheckedTextView && childAt.getTag() != null){
                CheckedTextView ctv = (CheckedTextView) childAt;
                VideoTagInfo tag = (VideoTagInfo) ctv.getTag();
                if (tag.equals(videoTagInfo)){
                    if (lastCheck != null) {
                        lastCheck.setChecked(false);
                    }
                    lastCheck = ctv;
                    lastCheck.setChecked(true);
                }
            }
        }
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public PopupVideoTag setListener(OnTagClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface OnTagClickListener {
        void onTagClick(VideoTagInfo videoTagInfo);
    }
}
