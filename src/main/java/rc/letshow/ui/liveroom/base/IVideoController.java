/*
 * Contract for live video controllers: init binds a view, then streams are played and stopped,
 * audio toggled and lifecycle calls forwarded.
 */
package rc.letshow.ui.liveroom.base;

import android.view.View;

import rc.letshow.api.model.StreamInfo;

public interface IVideoController {
    int STATE_IDLE = 0; //初始状态
    int STATE_PLAYING = 1;
    int STATE_ERROR = 2;
    /**
     * Delay in milliseconds before a buffer stall is reported.
     */
    int TRACK_TIME = 6000;
    boolean USING_IJKPLAYER = false;
    public void init(View view);
    public void playVideo(StreamInfo stream);
    public void stop(boolean isPermanentStop);
    public void enableAudio(boolean enable);
    public void onResume();
    public void onPause();
    public boolean isPlaying();
    public int getBufferEmptyCount();
}
