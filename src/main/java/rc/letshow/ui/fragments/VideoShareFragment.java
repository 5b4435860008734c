/*
 * Shows a recorded video over a blurred cover image and offers share and save actions for it. The
 * arguments carry a cover path and a video path. onViewCreated sizes the layout from the cover's
 * dimensions, loads and blurs the cover on a TaskManager thread, and registers for a sticky
 * VideoShareEvent. Playback starts only once there is a Surface from the TextureView and the event
 * has set mVideoPrepared, and these two may arrive in either order. The MediaPlayer loops muted
 * and hides the cover once prepared; closing or destroying the view stops and releases it, and
 * share actions go through a lazily built IShareRecordUI.
 */
package rc.letshow.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import de.greenrobot.event.EventBus;

import java.io.File;

import rc.letshow.common.task.TaskManager;
import rc.letshow.common.utils.FileUtils;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.ui.R;
import rc.letshow.ui.component.RectLayout;
import rc.letshow.util.IShareRecordUI;
import rc.letshow.util.ImageUtil;
import rc.letshow.util.RecordShareUI;

public class VideoShareFragment extends BaseFragment implements View.OnClickListener,TextureView.SurfaceTextureListener{
    private static final String TAG = "VideoShareFragment";

    private static final String COVER_IMAGE = "COVER_IMAGE";
    private static final String VIDEO_PATH = "VIDEO_PATH";

    private View mBtnClose,mMainContentView;

    private ImageView mConverImageView;
    private RectLayout mRectLayout;
    private ProgressBar mProgressBar;

    private String mVideoPath;
    private Bitmap mCoverImg;

    /**
     * Created from the TextureView's SurfaceTexture when it becomes available and cleared by
     * stopPlayback; playVideo returns at once while it is null.
     */
    private Surface surface;

    /**
     * Built on the first playVideo and reused after a surface loss; stopPlayback releases and
     * nulls it, so the next playVideo creates a fresh one.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Set only by the prepared event and never reset, so any later onSurfaceTextureAvailable can
     * start playback again.
     */
    private boolean mVideoPrepared;

    private IShareRecordUI shareRecordUI;

    /**
     * Adds the fragment over android.R.id.content with slide-from-bottom animations and puts it on
     * the back stack so finish() can pop it; commitAllowingStateLoss lets this run even after the
     * activity has saved its state.
     */
    public static VideoShareFragment show(FragmentActivity activity,String cover,String videoPath) {
        VideoShareFragment videoShareFragment = newInstance(cover,videoPath);
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_bottom_in, R.anim.slide_bottom_out
                        , R.anim.slide_bottom_in, R.anim.slide_bottom_out)
                .addToBackStack(null)
                .add(android.R.id.content, videoShareFragment, TAG)
                .commitAllowingStateLoss();
        return videoShareFragment;
    }

    /**
     * Stores both paths in the arguments, which onViewCreated reads back; either one may be null.
     */
    public static VideoShareFragment newInstance(String cover,String videoPath) {
        VideoShareFragment fragment = new VideoShareFragment();
        Bundle bundle = new Bundle();
        bundle.putString(COVER_IMAGE, cover);
        bundle.putString(VIDEO_PATH, videoPath);
        fragment.setArguments(bundle);
        return fragment;
    }

     /**
      * Call only after onViewCreated: the helper is created once, with whatever mVideoPath holds
      * at that moment, and that instance is kept.
      */
     public IShareRecordUI getShareRecordUI(){
        if(shareRecordUI == null)
            shareRecordUI = new RecordShareUI(getActivity(),mVideoPath,true);
        return shareRecordUI;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return  inflater.inflate(R.layout.fragment_live_room_video_share, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBtnClose = $(R.id.btn_close,this);
        mMainContentView = $(R.id.main_content_view,this);
        mConverImageView = $(R.id.iv_cover);
        mRectLayout = $(R.id.rect_layout);
        mProgressBar = $(R.id.progressBar);
        $(R.id.iv_share_to_fb).setOnClickListener(this);
        $(R.id.iv_share_to_ins).setOnClickListener(this);
        $(R.id.iv_share_to_wx).setOnClickListener(this);
        $(R.id.iv_save_to_local).setOnClickListener(this);

        TextureView textureView = (TextureView)$(R.id.textureview);
        // Surface callbacks drive playback, because the surface may appear before or after the
        // prepared event.
        textureView.setSurfaceTextureListener(this);

        Bundle bundle = getArguments();
        if(bundle != null ){
            mVideoPath = bundle.getString(VIDEO_PATH);
            String cover = bundle.getString(COVER_IMAGE);
            if(!TextUtils.isEmpty(cover)){
                int[] size = ImageUtil.getImageSize(cover);
                // A zero or negative dimension leaves the layout's ratio unchanged and avoids
                // dividing by zero.
                if(size[0] > 0 && size[1] > 0){

                    // The ratio depends on orientation. With size {720,1280}, it is 720/1280 =
                    // 0.5625 when isLand() is true and 1280/720 ≈ 1.78 otherwise.
                    if(isLand()) { mRectLayout.setRatio((float)size[0]/size[1]); }else
                        mRectLayout.setRatio((float)size[1]/size[0]);
                }
            }

            // Decoding and blurring run off the main thread; the bitmap is posted back to the
            // ImageView because views may only be touched on the main thread.
            TaskManager.getInstance().submit(new Runnable() {
                @Override
                public void run() {
                    mCoverImg = ImageUtil.loadBitmap(cover, Bitmap.Config.RGB_565, true);
                    ImageUtil.blur(mCoverImg,15,true);
                    mConverImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            mConverImageView.setImageBitmap(mCoverImg);
                        }
                    });
                }
            });
        }
        // Sticky registration also delivers a VideoShareEvent posted before this fragment
        // registered, so an earlier prepared signal still triggers playback.
        EventBus.getDefault().registerSticky(this, VideoShareEvent.class);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
        LogUtil.d(TAG,"onSurfaceTextureAvailable");
        surface = new Surface(surfaceTexture);
        // Starts or restarts the player once a VideoShareEvent has been received.
        if(mVideoPrepared && FileUtils.isFileExists(mVideoPath) && (mMediaPlayer == null || !mMediaPlayer.isPlaying()) ){
            playVideo();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
        LogUtil.d(TAG,"onSurfaceTextureSizeChanged");
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        LogUtil.d(TAG,"onSurfaceTextureDestroyed");
        // Stops without releasing, so playVideo can reuse this player on the next surface by
        // calling prepareAsync again.
        if(mMediaPlayer != null)
            mMediaPlayer.stop();

        // Returning false keeps the TextureView from releasing the SurfaceTexture when this
        // callback returns.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    private void playVideo(){
        // Without a surface, playback waits for onSurfaceTextureAvailable, which retries if
        // mVideoPrepared is set.
        if(surface == null) return;
        LogUtil.d(TAG,"playVideo");
        try {
            if(mMediaPlayer == null){
                mMediaPlayer = new MediaPlayer();
                // The preview plays muted and repeats until stopped.
                mMediaPlayer.setVolume(0,0);
                mMediaPlayer.setLooping(true);
                mMediaPlayer.setDataSource(new File(mVideoPath).getAbsolutePath());
                mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mediaPlayer) {
                        LogUtil.d(TAG,"onPrepared");
                        mMediaPlayer.start();
                        // The cover and spinner stay over the surface for 100 ms after start
                        // before being hidden.
                        mConverImageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mConverImageView.setVisibility(View.GONE);
                                mProgressBar.setVisibility(View.GONE);
                            }
                        },100);
                    }
                });
                mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        LogUtil.d(TAG,"what %d, extra %d" ,what , extra);
                        // Only an I/O error (reported in extra) shows the cover and spinner again;
                        // returning true marks the error handled, so no completion callback
                        // follows.
                        if(extra == MediaPlayer.MEDIA_ERROR_IO){
                            mProgressBar.setVisibility(View.VISIBLE);
                            mConverImageView.setVisibility(View.VISIBLE);
                        }
                        return true;
                    }
                });
            }
            // Runs for both new and reused players, so a stopped player is reattached to the
            // current surface and prepared again.
            mMediaPlayer.setSurface(surface);
            mMediaPlayer.prepareAsync();


        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(TAG,e);
        }
    }

    /**
     * EventBus calls this on the main thread. If the file is not there yet, playVideo is retried
     * once after 800 ms without checking the file again.
     */
    public void onEventMainThread(VideoShareEvent event ){
        if(event.event == VideoShareEvent.EVENT_VIDEO_PREPARED){
            LogUtil.d(TAG,"receive VideoShareEvent event");
            mVideoPrepared = true;
            if(FileUtils.isFileExists(mVideoPath)) {
                playVideo();
            }else{
                LogUtil.e(TAG,"receive VideoShareEvent event,but file not exist，try later");
                mProgressBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playVideo();
                    }
                },800);
            }

            // The sticky event is removed on a later main-thread pass, so later registrations do
            // not receive this prepared signal again.
            mProgressBar.post(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().removeStickyEvent(VideoShareEvent.class);
                }
            });
        }
    }

    /**
     * Releases the player and drops the surface; playVideo then does nothing until a new surface
     * arrives.
     */
    private void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        surface = null;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()){
            // Both close targets stop playback before popping the fragment.
            case R.id.btn_close:
            case R.id.main_content_view:
                stopPlayback();
                finish();
                break;
            case R.id.iv_save_to_local:
                getShareRecordUI().saveRecordToLocal();
                break;
            case R.id.iv_share_to_fb:
                // Each share target records the tracking action before handing off; saving to
                // local does not record it.
                gaShareNotify();
                getShareRecordUI().shareRecordToFacebook();
                break;
            case R.id.iv_share_to_wx:
                gaShareNotify();
                getShareRecordUI().shareRecordToWechatSession();
                break;
            case R.id.iv_share_to_ins:
                gaShareNotify();
                getShareRecordUI().shareRecordToInstagram();
                break;
        }
    }

    /**
     * Sends one fixed category and action pair to UserActionTracker.
     */
    private void gaShareNotify() {
        UserActionTracker.sendAction("錄屏","分享成功");
    }

    @Override
    public void onDestroyView() {
        // Unregisters first, so no event arrives while the player is being torn down. The cover
        // bitmap is recycled last, and nulling it makes a second call skip it.
        EventBus.getDefault().unregister(this);
        stopPlayback();
        super.onDestroyView();
        if(mCoverImg != null && !mCoverImg.isRecycled()){
            mCoverImg.recycle();
            mCoverImg = null;
        }
    }

    /**
     * Pops the top back stack entry, which is the one added by show() if nothing was pushed after
     * it; exceptions are printed and ignored.
     */
    public void finish(){
        try {
            if(getFragmentManager() != null){
                getFragmentManager().popBackStackImmediate();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Consumed by onEventMainThread; only event == EVENT_VIDEO_PREPARED starts playback, and other
     * values are ignored.
     */
    public static class VideoShareEvent{
        public static final  int EVENT_VIDEO_PREPARED = 1;
        public int event;
    }
}
