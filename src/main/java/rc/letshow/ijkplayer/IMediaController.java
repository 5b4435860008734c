/*
 * Contract for a playback control overlay: it gets play state from a bound MediaPlayerControl, is
 * anchored to a view, and is shown, hidden or enabled on demand, with showOnce for the first
 * display.
 */
package rc.letshow.ijkplayer;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {
    /**
     * 设置一个MediaPlayerControl, 将在这里得到playing的状态
     *
     * @param player
     */
    void setMediaPlayer(MediaController.MediaPlayerControl player);

    /**
     * 设置将要被"parent"放置的view
     *
     * @param view 这个view用来显示tranform播放失败时的错误提示
     */
    void setAnchorView(View view);

    /**
     * 显示
     */
    void show();

    /**
     * 显示
     *
     * @param timeout 指定播放后多久后隐藏
     */
    void show(int timeout);

    /**
     * 显示只有一次, 用于第一次
     */
    void showOnce(View view);

    /**
     * 隐藏
     */
    void hide();

    /**
     * 判断显示还是隐藏
     */
    boolean isShowing();

    /**
     * 设置是否可用
     */
    void setEnabled(boolean enabled);
}
