package rc.letshow.ui.component.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Text, image and typeface setters for a loading layout, with separate pull, release and
 * refreshing labels.
 */
public interface ILoadingLayout {

    void setLastUpdatedLabel(CharSequence label);

    void setLoadingDrawable(Drawable drawable);

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);

    /**
     * Sets the Typeface for the texts in this Layout.
     *
     * @param tf - New Typeface
     */
    void setTextTypeface(Typeface tf);
}
