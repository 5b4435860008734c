/*
 * Captures the live room screen as either a single snapshot or an MP4 recording, both cropped to
 * the room's content view. A click on a record button asks for storage permission and then for
 * screen-capture consent, and the MediaProjection from onActivityResult is kept and reused.
 * Commands then arrive as ScreenRecordEvent posts on EventBus. A snapshot mirrors the screen into
 * an ImageReader, crops one frame, saves it and shows a preview. A recording hands the projection
 * to ScreenRecorder and feeds it audio from the video view through a small ring of buffers, and
 * EndingCoverSupplier renders the closing frames over a blurred last frame.
 */
package rc.letshow.ui.liveroom.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.example.miravideo.IMiraVoiceSupplier;
import com.example.miravideo.SimpleMiraVideo;
import com.obtalin.video.Mp4Builder;
import com.obtalin.video.Mp4Recorder;
import com.obtalin.video.ScreenRecorder;

import de.greenrobot.event.EventBus;

import java.nio.ByteBuffer;
import java.util.Locale;

import rc.letshow.AppCacheDir;
import rc.letshow.AppData;
import rc.letshow.api.event.ShowEvent;
import rc.letshow.api.model.Singer;
import rc.letshow.common.utils.LogUtil;
import rc.letshow.common.utils.Utils;
import rc.letshow.manager.ActivityManager;
import rc.letshow.manager.UserActionTracker;
import rc.letshow.manager.UserInfoManager;
import rc.letshow.ui.R;
import rc.letshow.ui.fragments.ShareRecordPreviewFragment;
import rc.letshow.ui.fragments.VideoShareFragment;
import rc.letshow.ui.model.PersonInfo;
import rc.letshow.ui.room.BaseRoomActivity;
import rc.letshow.ui.room.SimpleBaseRoomHandler;
import rc.letshow.util.BufferBox;
import rc.letshow.util.ImageUtil;
import rc.letshow.util.MediaUtils;
import rc.letshow.util.PermissionUtils;
import rc.letshow.util.StringUtils;
import rc.letshow.util.TipHelper;

/**
 * 录屏和截图
 */
@TargetApi(21)
public class ScreenRecordController extends SimpleBaseRoomHandler
            implements View.OnClickListener, Mp4Recorder.OnRecordEventListener, IMiraVoiceSupplier {
    private static final String                 TAG                     = "ScreenRecordController";
    /**
     * Request code matched in onRequestPermissionsResult to continue the capture flow after the
     * storage grant.
     */
    private static final int                    PERMISSIONS_REQUEST     = 0x16d;
    /**
     * Request code matched in onActivityResult to receive the screen-capture consent result.
     */
    private static final int                    SCREEN_RECORD_REQUEST   = 0x16e;

    /**
     * Output width in portrait; the height follows the screen aspect ratio, e.g. 480 on a
     * 1080x1920 screen gives 480/0.5625 + 0.5 = 853.
     */
    private static final int                    RECORD_PORTRAIT_WIDTH       = 480;
    private static final int                    RECORD_LANDSCAPE_WIDTH      = 960;

    /**
     * Held as Object and cast where used; it is filled only on API 21+ in onCreate.
     */
    private Object mProjectionManager;
    /**
     * Set from the consent result in onActivityResult. While null, takeSnapshot does nothing and
     * requestForScreenRecord asks for consent again.
     */
    private Object mMediaProjection;

    /** remember Activity results **/
    private VideoShareFragment mVideoShareFragment;
    /**
     * Fixed output paths, so each recording and cover image is written to the same files.
     */
    private String mFileName;
    private String mCoverFileName;
    /**
     * Non-null from startRecording until stop or cancel clears it; the audio callback checks it
     * before forwarding samples.
     */
    private ScreenRecorder mScreenRecorder;
    private View mVideoView;
    /**
     * Reset at each start and set by cancelRecording before stopping, so onRecorderStopped knows
     * not to post the share event.
     */
    private boolean isCancelRecording = false;          // 取消了录屏，不需要分享信息

    /** 跟录音相关的变量 **/
    private int mSampleRate;
    /**
     * Zero in all three means no audio format is known; startRecording passes a voice config only
     * when mSampleRate > 0.
     */
    private int mBytesPerSample;
    private int mChannelCount;
    /**
     * Rebuilt whenever onVoiceConfigInit reports a different format.
     */
    private BufferedSupplier mBufferedSupplier;

    /** 截图用的虚屏幕 */
    private VirtualDisplay mSnapshotVirtualDisplay;
    /**
     * Crop area in scaled capture coordinates. takeSnapshot fills it and the later image callback
     * reads it, so it must outlive the call.
     */
    private Rect mSnapshotClipRect = new Rect();

    @Override
    public void onCreate(BaseRoomActivity context) {
        super.onCreate(context);
        // The projection manager and the EventBus subscription are set up only on API 21+, and
        // below that level onClick only shows a tip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProjectionManager = context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            EventBus.getDefault().register(this);
        }
        // Only used as an audio source when it is a SimpleMiraVideo; each use checks with
        // instanceof.
        mVideoView = context.$(R.id.miraVideo);

        mFileName = AppCacheDir.getVideoPath() + "live_record.mp4";
        mCoverFileName = AppCacheDir.getVideoPath() + "live_record.jpg";

        initView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reattaches click listeners so buttons present after a configuration change still reach
        // onClick.
        initView();
    }

    private void initView() {
        // Either button may be missing from the current layout; null lookups are skipped.
        int[] buttonIds = new int[]{R.id.btn_screen_record, R.id.btn_record};

        View view;
        for (int buttonId : buttonIds) {
            view = mBaseRoomActivity.findViewById(buttonId);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_screen_record || view.getId() == R.id.btn_record) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Storage permission comes first. On a grant, onRequestPermissionsResult calls
                // requestForScreenRecord to continue.
                if (!PermissionUtils.hasSelfPermissions(mBaseRoomActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(mBaseRoomActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            PERMISSIONS_REQUEST);
                } else {
                    requestForScreenRecord();
                }
            } else {
                TipHelper.showShort(R.string.tip_function_support_by_android5, Gravity.BOTTOM);
            }
        }
    }

    private void requestForScreenRecord() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The consent dialog is shown only while no projection is held; afterwards the
            // recorder UI is shown directly.
            if (mMediaProjection == null) {
                    Intent screenRecordIntent = ((MediaProjectionManager) mProjectionManager).createScreenCaptureIntent();
                mBaseRoomActivity.startActivityForResult(screenRecordIntent, SCREEN_RECORD_REQUEST);
            } else {
                showRecorderLayout();
            }
        }
    }

    /**
     * Clears the audio format before attaching itself as voice supplier, so the next
     * onVoiceConfigInit always counts as a change and rebuilds the buffers.
     */
    private void showRecorderLayout() {
        if (mVideoView instanceof SimpleMiraVideo) {
            mSampleRate = 0;
            mBytesPerSample = 0;
            mChannelCount = 0;
            ((SimpleMiraVideo) mVideoView).setMiraVoiceSupplier(this);
        }

        EventBus.getDefault().post(new ShowEvent(2122));
    }

    /**
     * EventBus delivers these on the main thread. viewSize is the content height in portrait or
     * the width in landscape (see calculateScreenInfo), and unknown codes are ignored.
     */
    public void onEventMainThread(ScreenRecordEvent event) {
        switch (event.event) {
            case ScreenRecordEvent.EVENT_RECORD_SNAPSHOT:
                LogUtil.d(TAG, "EVENT_RECORD_SNAPSHOT");
                takeSnapshot(event.viewSize);
                break;
            case ScreenRecordEvent.EVENT_RECORD_START:
                LogUtil.d(TAG, "EVENT_RECORD_START");
                startRecording(event.viewSize);
                break;
            case ScreenRecordEvent.EVENT_RECORD_STOP:
                LogUtil.d(TAG, "EVENT_RECORD_STOP");
                stopRecording();
                break;
            case ScreenRecordEvent.EVENT_RECORD_CANCEL:
                LogUtil.d(TAG, "EVENT_RECORD_CANCEL");
                cancelRecording();
                break;
        }
    }

    private void takeSnapshot(int viewSize) {
        // Without a projection there is nothing to capture, so the request is dropped silently.
        if (mMediaProjection == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // A virtual display still present means a snapshot is pending, so overlapping requests are
        // dropped until whenImageAvailable releases it.
        if (mSnapshotVirtualDisplay != null) {
            return;
        }
        int[] imageSize = new int[2];
        calculateScreenInfo(isLand() ? RECORD_LANDSCAPE_WIDTH : RECORD_PORTRAIT_WIDTH,  viewSize,
                mSnapshotClipRect, imageSize);
        // RGBA_8888 gives 4 bytes per pixel, which is what whenImageAvailable assumes when it
        // sizes its copy buffer. One image is enough because the display is torn down after the
        // first frame.
        ImageReader reader = ImageReader.newInstance(imageSize[0], imageSize[1],
                PixelFormat.RGBA_8888, 1);
        // With a null handler the callback runs on the calling thread's looper, here the main
        // thread, so whenImageAvailable may touch UI.
        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                ScreenRecordController.this.whenImageAvailable(reader);
            }
        }, null);
        // AUTO_MIRROR makes the virtual display show the default display's content, scaled to
        // imageSize, with frames going to the reader's surface.
        mSnapshotVirtualDisplay = ((MediaProjection)mMediaProjection).createVirtualDisplay("SNAPSHOT",
                imageSize[0], imageSize[1], 1,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(),
                null, null);
    }

    /**
     * Copies only the crop rows out of the RGBA plane. Each row starts at y*rowStride because
     * rowStride can exceed width*pixelStride through padding. Example: a 480-wide crop with
     * pixelStride 4 copies 1920 bytes per row.
     */
    public void whenImageAvailable(ImageReader reader) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        java.lang.String savedPath = "";
        Bitmap bitmap = null;
        // Can be null if no frame is ready; then only the cleanup below runs.
        Image image = reader.acquireLatestImage();
        if (image != null) {
            Image.Plane[]  planes = image.getPlanes();
            ByteBuffer buf = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Despite the name this is a byte count per row, pixel stride times crop width.
            int copyRowPixels = pixelStride * mSnapshotClipRect.width();
            int offset = pixelStride * mSnapshotClipRect.left;
            byte[] dstBuff = new byte[mSnapshotClipRect.width() * mSnapshotClipRect.height() * 4];
            int dstOffset = 0;
            for (int y = mSnapshotClipRect.top; y < mSnapshotClipRect.bottom; y++) {
                buf.position(y * rowStride + offset);
                buf.get(dstBuff, dstOffset, copyRowPixels);
                dstOffset += copyRowPixels;
            }

            bitmap = ImageUtil.bytesToBitmap(dstBuff, mSnapshotClipRect.width(), mSnapshotClipRect.height());
            savedPath = ImageUtil.saveBitmapToGallery(mBaseRoomActivity, bitmap);
            // A non-empty path means the bitmap was saved. The preview opens only if the current
            // top activity is a FragmentActivity.
            if (!TextUtils.isEmpty(savedPath)) {
                /** 截图成功 */
                UserActionTracker.sendAction("\u622a\u5716", "\u622a\u5716\u6210\u529f");
                Activity topActivity = ActivityManager.getInstance().getActualTopActivity();
                if (topActivity != null && topActivity instanceof FragmentActivity) {
                    ShareRecordPreviewFragment.show((FragmentActivity)topActivity, savedPath);
                }
            } else {
                TipHelper.showShort(R.string.tips_save_screen_shot_failed);
            }

            // Recycled once saved, since the bitmap is not used after this point.
            if (bitmap != null) {
                bitmap.recycle();
            }
            LogUtil.e(TAG, "Snapshot:" + savedPath);
            image.close();
        }
        // Runs whether or not an image was read, so the guard in takeSnapshot lets the next
        // snapshot through.
        if (mSnapshotVirtualDisplay != null) {
            mSnapshotVirtualDisplay.release();
            mSnapshotVirtualDisplay = null;
        }
        reader.close();
        // Posts a ShowEvent with false once the snapshot attempt is over, whether or not it was
        // saved.
        EventBus.getDefault().post(new ShowEvent(2089, false));
    }

    private void startRecording(int viewSize) {
        // Only one recorder exists at a time; a leftover one is stopped and released before a new
        // one starts.
        if (mScreenRecorder != null) {
            mScreenRecorder.stopRecording();
            mScreenRecorder.release();
        }
        isCancelRecording = false;

        Rect clipRect = new Rect();
        int[] screenSize = new int[2];
        // Scales the content-view crop the same way as a snapshot, so recordings and snapshots
        // share geometry.
        calculateScreenInfo(isLand() ? RECORD_LANDSCAPE_WIDTH : RECORD_PORTRAIT_WIDTH, viewSize,
                clipRect, screenSize);
        mScreenRecorder = new ScreenRecorder((MediaProjection) mMediaProjection, screenSize[0], screenSize[1]);
        // Audio setup is passed only if the video view has already reported a format; otherwise
        // the recorder gets no voice config.
        if (mSampleRate > 0) {
            mScreenRecorder.setVoiceConfig(mSampleRate, mBytesPerSample, mChannelCount);
        }
        // After stop, the recorder pulls closing frames from this supplier (see
        // EndingCoverSupplier).
        mScreenRecorder.setEndingFramesSupplier(new EndingCoverSupplier());
        mScreenRecorder.startRecording(clipRect, mFileName, mCoverFileName, this);
    }

    /**
     * Computes the crop rect and the output frame size. Example on a portrait 1080x1920 screen
     * with the content view at (0,60), width 1080 and viewSize 810: the clip is (0,60,1080,870)
     * and the scale is 480/1080. rectScale gives (0,27,480,387), 480x360 and already even, and
     * screenSize is 480x853.
     */
    private void calculateScreenInfo(int desWidth, int viewSize, Rect clipRect, int[] screenSize) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) mBaseRoomActivity.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Real metrics include the system bars, so they match both the full-screen capture and
            // getLocationOnScreen coordinates.
            windowManager.getDefaultDisplay().getRealMetrics(metrics);
        } else {
            windowManager.getDefaultDisplay().getMetrics(metrics);
        }

        final View contentView = mBaseRoomActivity.$(R.id.main_content_view);
        int safePos[] = new int[2];
        contentView.getLocationOnScreen(safePos);

        int chipWidth = contentView.getMeasuredWidth(),   chipHeight = contentView.getMeasuredHeight();

        // Portrait or landscape is judged from the metrics; viewSize replaces only the dimension
        // along the long axis.
        if (metrics.widthPixels < metrics.heightPixels) {
            chipHeight = viewSize;
        } else {
            chipWidth = viewSize;
        }

        float ratio = (float)metrics.widthPixels / metrics.heightPixels;

        clipRect.set(safePos[0], safePos[1], safePos[0] + chipWidth, safePos[1] + chipHeight);
        rectScale(clipRect, ((float)desWidth) / metrics.widthPixels);
        screenSize[0] = desWidth;
        // The height keeps the screen's aspect ratio and is rounded to the nearest pixel.
        screenSize[1] = (int)(((float)desWidth)/ratio + 0.5f);
    }

    /**
     * Rounds each edge to the nearest integer after scaling, then trims right or bottom by one so
     * both sizes are even, e.g. width 481 becomes 480.
     */
    private void rectScale(Rect rect, float scale) {
        if (scale != 1.0f) {
            rect.left = (int)(rect.left * scale + 0.5f);
            rect.top = (int)(rect.top * scale + 0.5f);
            rect.right = (int)(rect.right * scale + 0.5f);
            rect.bottom = (int)(rect.bottom * scale + 0.5f);
        }

        if ((rect.width() % 2) != 0) {
            rect.right--;
        }

        if ((rect.height() % 2) != 0) {
            rect.bottom--;
        }
    }

    /**
     * Scales edges in floats with no rounding and no even-size trimming, unlike rectScale.
     */
    private void rectFScale(RectF rect, float scale) {
        if (scale != 1.0f) {
            rect.left = rect.left * scale;
            rect.top = rect.top * scale;
            rect.right = rect.right * scale;
            rect.bottom = rect.bottom * scale;
        }
    }

    private void stopRecording() {
        if (mScreenRecorder != null) {
            // The share fragment is opened with the output paths before the recorder stops.
            // Readiness arrives later through the sticky event posted in onRecorderStopped.
            VideoShareFragment.show(mBaseRoomActivity, mCoverFileName, mFileName);
            mScreenRecorder.stopRecording();
            mScreenRecorder = null;
        }
        // Runs even without an active recorder, so audio forwarding always stops.
        stopVoiceSupplier();
    }

    private void cancelRecording() {
        // Set before stopping, because onRecorderStopped may run during or after the stop call and
        // must see it.
        isCancelRecording = true;
        if (mScreenRecorder != null) {
            mScreenRecorder.stopRecording(false);
            mScreenRecorder = null;
        }
        stopVoiceSupplier();
    }

    /**
     * Zeroing the format makes the next startRecording skip the voice config until a new
     * onVoiceConfigInit. Detaching the supplier stops further supplyVoice calls from the view.
     */
    private void stopVoiceSupplier() {
        mSampleRate = 0;
        mBytesPerSample = 0;
        mChannelCount = 0;
        if (mVideoView != null && mVideoView instanceof SimpleMiraVideo) {
            ((SimpleMiraVideo) mVideoView).setMiraVoiceSupplier(null);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stopping the projection on destroy means a new activity instance has to ask for
            // consent again.
            if (mMediaProjection != null) {
                ((MediaProjection) mMediaProjection).stop();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this handler's own code is handled; a denial just logs and the flow ends.
        if (PERMISSIONS_REQUEST == requestCode) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                LogUtil.d(TAG, "PERMISSION_REQUEST_STORAGE:SUCC");
                requestForScreenRecord();
            } else {
                LogUtil.d(TAG, "PERMISSION_REQUEST_STORAGE:error");
            }
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCREEN_RECORD_REQUEST) {
            /** 录屏和截图 */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // getMediaProjection yields null unless the user accepted, and in that case the
                // recorder UI is not shown.
                mMediaProjection = ((MediaProjectionManager) mProjectionManager).getMediaProjection(resultCode, data);
                if (mMediaProjection != null) {
                    showRecorderLayout();
                }
            }
            // Returning true marks the consent result as consumed; other codes fall through to the
            // share fragment, if one is held, and return false.
            return true;
        } else if (mVideoShareFragment != null) {
           mVideoShareFragment.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onExitRoom() {
    }

    @Override
    public void onRecorderStarted() {
        LogUtil.e(TAG, "onRecorderStarted");
    }

    @Override
    public void onRecorderStopped(String path) {
        LogUtil.e(TAG, "onRecorderStopped:" + path);
        // A cancelled recording ends here with no tracking and no share event.
        if (isCancelRecording) {/** 取消了录屏，不需要分享数据 */
            return;
        }

        if (mBaseRoomActivity != null) {
            UserActionTracker.sendAction("\u9304\u5c4f", "\u9304\u5c4f\u6210\u529f");
            VideoShareFragment.VideoShareEvent event = new VideoShareFragment.VideoShareEvent();
            event.event = VideoShareFragment.VideoShareEvent.EVENT_VIDEO_PREPARED;
            // Sticky, so a subscriber that registers after this point still receives the prepared
            // event.
            EventBus.getDefault().postSticky(event);
        }
    }

    @Override
    public void onVoiceConfigInit(int sampleRate, int bytesPerSample, int channelCount) {
        LogUtil.e(TAG, "sampleRate:%d,bytesPerSample:%d,channelCount:%d", sampleRate, bytesPerSample, channelCount);
        // Rebuilds only when the format changes; repeated identical reports keep the existing
        // buffers and queued audio.
        if (mSampleRate != sampleRate || mBytesPerSample != bytesPerSample || mChannelCount != channelCount) {
            mSampleRate = sampleRate;
            mBytesPerSample = bytesPerSample;
            mChannelCount = channelCount;

            // One byte per sample maps to 8-bit PCM and anything else to 16-bit, used only to size
            // the buffers through AudioTrack.getMinBufferSize.
            int trackFormat = (bytesPerSample == 1) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
            int channelConfig = MediaUtils.getChannelConfig(channelCount);
            int trackMinBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, trackFormat);
            final int perSamplePerSize = 8192;
            /** 缓冲区个数按硬件最小缓冲区大小计算 */
            int bufferCount = 1 + (trackMinBufferSize / perSamplePerSize);
            if (mBufferedSupplier != null) {
                // The old ring is cleared and its callback detached, so audio still queued in it
                // is discarded rather than forwarded.
                mBufferedSupplier.gc();
                mBufferedSupplier = null;
            }
            mBufferedSupplier = new BufferedSupplier(perSamplePerSize, bufferCount, new ISupplier() {

                @Override
                public void supply(byte[] data, int length) {
                    // Chunks are dropped while no recorder is running or after stopVoiceSupplier
                    // has zeroed the format.
                    if (mScreenRecorder != null && mSampleRate > 0) {
                        mScreenRecorder.supplyVoice(data, length);
                    }
                }
            });
        }
    }

    @Override
    public void supplyVoice(byte[] buf, int size) {
        if (mBufferedSupplier != null) {
            // Only the array is passed on, not size; BufferBox repacks the incoming bytes into
            // chunks through fill().
            mBufferedSupplier.write(buf);
        }
    }

    /**
     * A ring of bufferCount chunks that delays audio by that many chunks. The first bufferCount
     * chunks are only stored, and after that each new chunk pushes the oldest one out to the
     * supplier. Example with 2 slots and chunks A, B, C, D: A and B are stored, C sends A and
     * takes slot 0, D sends B and takes slot 1.
     */
    class BufferedSupplier {
        private ISupplier mSupplier;
        private byte[][] mBuffers;
        private int bufferCountUsed;
        private int mIndex = 0;
        private BufferBox mBufferBox;

        public BufferedSupplier(int perSize, int bufferCount, ISupplier supplier) {
            mSupplier = supplier;
            mBuffers = new byte[bufferCount][perSize];
            mBufferBox = new BufferBox(perSize);
        }

        public void write(byte[] buf) {
            // After gc() the box and ring are null, so later writes are ignored.
            if(buf == null || mBufferBox == null || mBuffers == null) {
                return;
            }
            mBufferBox.setDataToFill(buf);
            while ((buf = mBufferBox.fill()) != null) {
                if (bufferCountUsed < mBuffers.length) {
                    System.arraycopy(buf, 0, mBuffers[mIndex], 0, buf.length);
                    ++mIndex;
                    ++bufferCountUsed;
                } else {
                    // Wraps the write position only once the ring is full; until then mIndex grows
                    // from 0 up to the buffer count.
                    mIndex %= mBuffers.length;
                    if (mSupplier != null) {
                        // The slot is handed out before it is overwritten below, so the supplier
                        // must finish with the array inside this call.
                        mSupplier.supply(mBuffers[mIndex], mBuffers[mIndex].length);
                    }
                    System.arraycopy(buf, 0, mBuffers[mIndex], 0, buf.length);
                    ++mIndex;
                }
            }
        }

        /**
         * Releases the ring and detaches the callback; the instance cannot be reused afterwards.
         */
        public void gc() {
            mIndex = 0;
            bufferCountUsed = 0;
            mSupplier = null;
            mBufferBox.clear();
            mBufferBox = null;
            mBuffers = null;
        }
    }

    /**
     * Renders the closing frames on request. onInit prepares a blurred copy of the last frame and
     * a pre-rendered text block. Each onSupplyVideoFrame then draws the next numbered logo from
     * raw resources over them and adds 80 to the timestamp. Once no logo is left it holds for 1500
     * in steps of 120, which is 13 more true returns without writing pixels, and then frees its
     * bitmaps and returns false to end.
     */
    private class EndingCoverSupplier implements ScreenRecorder.ILastFrameEndingSupplier  {
        /**
         * Replaced on the first frame before anything is drawn, since blurCount starts at 0.
         */
        private int alpha = 0x88;
        private Bitmap lastFrameBitmap;
        private Bitmap outputBitmap;
        private Paint paint;
        private Canvas canvas;
        private Bitmap textBitmap;
        private int width;
        private int height;
        private int blurCount;
        private int colorTitle = Color.parseColor("#cabda8");
        private int colorName = Color.parseColor("#ffffff");
        private int itemSpacing = 40;
        private int lineSpacing = 14;
        private float titleTextSize;
        private float nickTextSize;
        private int delay;
        private int textPosition;
        private float imageScale = 1.0f;
        /**
         * Logo frames are numbered from 1, e.g. the first portrait lookup is video_logo_01.
         */
        private int imageIndex = 1;
        private String video_logo_name_pattern;

        private String singerName;
        private String recorderName;
        private String titleSinger;
        private String titleRecorder;

        /**
         * Names are resolved once, when recording starts. A missing singer nick falls back to the
         * uid and is otherwise cut at 14 with "..."; with no singer the name is "unknown". The
         * recorder's nick is not truncated.
         */
        EndingCoverSupplier() {
            blurCount = 0;

            titleSinger = mBaseRoomActivity.getText(R.string.record_title_singer).toString();
            titleRecorder = mBaseRoomActivity.getText(R.string.record_title_recorder).toString();

            Singer singer = AppData.getInstance().getShowData().getCurrentSinger();
            if (singer != null) {
                if (TextUtils.isEmpty(singer.nick)) {
                    singerName = String.valueOf(singer.uid);
                } else {
                    singerName = StringUtils.subNickName(singer.nick, 14, "...");
                }
            } else {
                singerName = "unknown";
            }
            PersonInfo personInfo = UserInfoManager.getInstance().getMyInfo();
            if (TextUtils.isEmpty(personInfo.getNick())) {
                recorderName = String.valueOf(personInfo.getUid());
            } else {
                recorderName = personInfo.getNick();
            }
        }

        /**
         * @return [0]:width. [1]:height
         */
        private int[] drawTexts(Canvas canvas, int centerY, boolean calculate) {
            // With calculate true and a null canvas it only measures. The recorder title and name
            // go below centerY, starting itemSpacing/2 under it. The singer pair is then placed
            // above, shifted up by the recorder block's height and another itemSpacing/2. The
            // returned height covers both blocks plus itemSpacing.
            int curCenterY = centerY + itemSpacing / 2;
            int[] titleWH = null;
            int[] nameWH = null;
            int textBlockWidth = 0, textBlockHeight = 0;

            paint.setTextSize(titleTextSize);
            paint.setColor(colorTitle);
            titleWH = drawText(canvas, titleRecorder, curCenterY, paint, calculate);
            textBlockWidth = Math.max(textBlockWidth, titleWH[0]);
            textBlockHeight += titleWH[1];
            curCenterY += titleWH[1] + lineSpacing;
            paint.setTextSize(nickTextSize);
            paint.setColor(colorName);
            nameWH = drawText(canvas, recorderName, curCenterY, paint, calculate);
            textBlockWidth = Math.max(textBlockWidth, nameWH[0]);
            textBlockHeight += (nameWH[1] + lineSpacing);

            curCenterY = centerY - textBlockHeight - itemSpacing / 2;
            paint.setTextSize(titleTextSize);
            paint.setColor(colorTitle);
            titleWH = drawText(canvas, titleSinger, curCenterY, paint, calculate);
            textBlockWidth = Math.max(textBlockWidth, titleWH[0]);
            textBlockHeight += titleWH[1];
            curCenterY += titleWH[1] + lineSpacing;
            paint.setTextSize(nickTextSize);
            paint.setColor(colorName);
            nameWH = drawText(canvas, singerName, curCenterY, paint, calculate);
            textBlockWidth = Math.max(textBlockWidth, nameWH[0]);
            textBlockHeight += (nameWH[1] + lineSpacing);

            textBlockHeight += itemSpacing;
            return new int[] {textBlockWidth, textBlockHeight};
        }

        private int[] drawText(Canvas canvas, String text, int centerY, Paint paint, boolean calculate) {
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            // Width and height are rounded to the nearest pixel; the height is the font's full
            // top-to-bottom extent, not the glyph bounds.
            int width = (int)(paint.measureText(text) + 0.5f);
            int height = (int)(fontMetrics.bottom - fontMetrics.top + 0.5f);
            if (!calculate) {
                /** 由中心线计算baseline */
                float baseline = centerY + height / 2 - fontMetrics.bottom;
                canvas.drawText(text, (canvas.getWidth() - width) / 2, baseline, paint);
            }
            return new int[] {width, height};
        }

        @Override
        public void onInit(byte[] lastFrameBuf, int width, int height) {
            this.width = width;
            this.height = height;
            // Hold time after the last logo frame, used up in steps of 120 per call.
            delay = 1500;     // 标题显示的时间
            // With no last frame nothing is allocated, and the first onSupplyVideoFrame ends the
            // sequence at once.
            if (lastFrameBuf != null) {
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Landscape gets a smaller layout and places the text at 3/5 of the height instead
                // of the middle.
                if (width > height) {
                    titleTextSize = 22;
                    nickTextSize = 20;
                    itemSpacing = 16;
                    lineSpacing = 4;
                    textPosition = height * 3 / 5;
                    paint.setShadowLayer(2, 0, 2, 0xFF000000);
                    imageScale = 1.2f;
                    video_logo_name_pattern = "video_logo_land_%02d";
                } else {
                    titleTextSize = 20;
                    nickTextSize = 18;
                    itemSpacing = 40;
                    lineSpacing = 14;
                    textPosition = height / 2;
                    paint.setShadowLayer(2, 0, 2, 0xFF000000);
                    imageScale = 1.1f;
                    video_logo_name_pattern = "video_logo_%02d";
                }

                lastFrameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The frame must be exactly width*height*4 RGBA bytes; a larger array makes put
                // throw BufferOverflowException.
                ByteBuffer byteBuffer = ByteBuffer.allocate(width * height * 4);
                byteBuffer.put(lastFrameBuf);
                byteBuffer.flip();
                lastFrameBitmap.copyPixelsFromBuffer(byteBuffer);
                ImageUtil.blur(lastFrameBitmap, 10, true);

                blurCount = 0;

                outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(outputBitmap);


                /** 显示Text*/
                int[] wh = drawTexts(null, textPosition, true);
                wh[0] += 20;
                wh[1] += 30;
                textBitmap = Bitmap.createBitmap(wh[0], wh[1], Bitmap.Config.ARGB_8888);
                drawTexts(new Canvas(textBitmap), wh[1] / 2, false);
            }
        }

        @Override
        public boolean onSupplyVideoFrame(Mp4Builder.MediaData<byte[]> rgbaBuf) {
            // Missing setup or a gone activity ends the sequence after freeing bitmaps.
            if (lastFrameBitmap == null || mBaseRoomActivity == null) {
                gc();
                return false;
            }

            // Resolves the formatted name against R.raw, with -1 as the not-found result, so the
            // sequence ends at the first missing number.
            int resIndex = Utils.getStaticIntValue(R.raw.class, String.format(Locale.getDefault(), video_logo_name_pattern, imageIndex), -1, false);
            if (resIndex == -1) {
                if (delay > 0) {
                    /** logo播完后停留最后一帧 */
                    delay -= 120;
                    rgbaBuf.timeStamp += 120;
                    return true;
                }

                gc();
                return false;
            }

            Bitmap logoBitmap = ImageUtil.loadBitmapFromRaw(mBaseRoomActivity, resIndex, Bitmap.Config.ARGB_8888);
            // A logo that cannot be decoded also ends the sequence.
            if(logoBitmap == null) {
                gc();
                return false;
            }

            /** 绘制Logo */
            RectF rect = new RectF(0, 0, logoBitmap.getWidth(), logoBitmap.getHeight());

            if (blurCount < 10) {
                // The darkening ramps over the first 10 frames: blurCount 1 gives (2/10)*128 = 25
                // as alpha, and blurCount 10 gives 140. The value is shifted into the alpha byte
                // of black.
                ++blurCount;
                alpha = (int) ((((float) (blurCount + 1)) / 10f) * 0x80) << 24;
            }
            // Each frame starts again from the blurred base, so the tint and overlays never pile
            // up.
            canvas.drawBitmap(lastFrameBitmap, 0, 0, null);
            canvas.drawColor(alpha);

            /**
             *  [0]:width
             *  [1]:height
             */
            int[] wh = {textBitmap.getWidth(), textBitmap.getHeight()};

            /** 绘制背景文字：说和录的昵称 */
            canvas.drawBitmap(textBitmap, (width - textBitmap.getWidth()) / 2, textPosition - textBitmap.getHeight() / 2, null);
            // The logo is centred horizontally with its bottom edge on the top edge of the text
            // block.
            rect.offsetTo((width - rect.width()) / 2, textPosition - wh[1] / 2 - rect.height());
            canvas.drawBitmap(logoBitmap, null, rect, null);

            /** 输出 */
            ByteBuffer byteBuffer = ByteBuffer.wrap(rgbaBuf.data);
            // rgbaBuf.data must hold at least width*height*4 bytes, or copyPixelsToBuffer throws.
            outputBitmap.copyPixelsToBuffer(byteBuffer);
            rgbaBuf.timeStamp += 80;
            logoBitmap.recycle();
            ++imageIndex;
            return true;
        }

        /**
         * Nulling lastFrameBitmap makes any later onSupplyVideoFrame return false at once.
         */
        private void gc()
        {
            if (lastFrameBitmap != null) {
                lastFrameBitmap.recycle();
                lastFrameBitmap = null;
            }
            if (outputBitmap != null) {
                outputBitmap.recycle();
                outputBitmap = null;
            }
            if (textBitmap != null) {
                textBitmap.recycle();
                textBitmap = null;
            }
        }
    }

    public interface ISupplier
    {
        /**
         * Called by BufferedSupplier with a full ring slot and its length.
         */
        void supply(byte[] buf, int size);
    }

    /**
     * Posted on EventBus to drive this handler. event picks one of the four codes below, and
     * viewSize is the content size along the long screen axis used for cropping.
     */
    public static class ScreenRecordEvent {
        public static final int EVENT_RECORD_SNAPSHOT = 1;
        public static final int EVENT_RECORD_START = 2;
        public static final int EVENT_RECORD_STOP = 3;
        public static final int EVENT_RECORD_CANCEL = 4;
        public int viewSize;
        public int event;

        void onCompleted() {

        }
    }
}
