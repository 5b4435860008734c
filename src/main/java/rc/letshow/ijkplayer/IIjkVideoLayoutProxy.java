package rc.letshow.ijkplayer;

import android.view.View;

/**
 *实现此接口，对IjkVideoView的onLayout进行拦截
 */

public interface IIjkVideoLayoutProxy
{
    /**
     * The layout implementation of the
     * {@link android.view.View#onLayout(boolean, int, int, int, int) View.layout()}
     */
    void onLayout(View view, int changed, int l, int t, int r, int b, int lastScreenWidth);
}
