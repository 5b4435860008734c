/*
 * Runs encoding on a dedicated HandlerThread. Public calls change a lock-guarded state and post
 * messages, and the handler thread runs the matching hook and then notifies the
 * IMediaEncoderListener, in posting order. Input passed to supplyData is copied into a pooled
 * MediaData only while started, then goes through beforeEncode, the abstract encodeData and
 * afterEncode; a null from any step ends its handling. Subclasses provide byte buffers through
 * allocBytes and freeBytes, while MediaData records are recycled through a StaticCachePool. close
 * posts a final message that notifies onClose, collects the pool, runs onEncodeClosed and quits
 * the thread.
 */
package com.obtalin.video.broadcast;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import rc.letshow.common.utils.LogUtil;
import rc.letshow.util.StaticCachePool;

/**
 * 编码器基类，音视频编码基类继承此编码器
 */
public abstract class MediaEncoder {

    private static final String TAG = MediaEncoder.class.getSimpleName();

    // 编码器状态
    public static final int STATE_INIT = 0;
    /**
     * Only startEncode (from INIT or PAUSE) and pauseEncode (from START) move between the first
     * three states; nothing leaves STOP.
     */
    public static final int STATE_START = 1;
    public static final int STATE_PAUSE = 2;
    public static final int STATE_STOP = 3;

    private HandlerThread mHandlerThread;
    private EncoderHandler mEncoderHandler;
    private IMediaEncoderListener mMediaEncoderListener;
    private StaticCachePool<MediaData> mCachePool;
    /**
     * Guards mState together with posting, so a state change and its message cannot interleave
     * with supplyData on another thread.
     */
    private Object mLock = new Object();
    private int mState;

    /**
     * Runs on mHandlerThread; each event calls the subclass hook before the listener, so the
     * subclass has reacted before listeners see the event.
     */
    private class EncoderHandler extends Handler {

        public static final int EVENT_STARTED = 0;
        public static final int EVENT_PAUSE = 1;
        public static final int EVENT_STOPPED = 2;
        public static final int EVENT_DATA = 3;
        public static final int EVENT_CLOSE = 4;


        public EncoderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_STARTED:
                    onEncodeStarted();
                    if (mMediaEncoderListener != null) {
                        mMediaEncoderListener.onReady(MediaEncoder.this);
                    }
                    break;

                case EVENT_PAUSE:
                    onEncodePaused();
                    if (mMediaEncoderListener != null) {
                        mMediaEncoderListener.onPause(MediaEncoder.this);
                    }
                    break;

                case EVENT_STOPPED:
                    onEncodeStopped();
                    if (mMediaEncoderListener != null) {
                        mMediaEncoderListener.onStopped(MediaEncoder.this);
                    }
                    break;

                case EVENT_DATA:
                    // A stage returning null ends this message here, without calling the listener.
                    MediaData data = beforeEncode((MediaData) msg.obj);
                    if (data == null) {
                        return;
                    }

                    data = encodeData(data);
                    if (data == null) {
                        return;
                    }

                    data = afterEncode(data);
                    if (data == null) {
                        return;
                    }

                    if (mMediaEncoderListener != null) {
                        mMediaEncoderListener.onEncodeData(MediaEncoder.this, data);
                    }

                    // The listener must copy anything it keeps, because the record and its bytes
                    // return to the pool as soon as onEncodeData returns.
                    freeDataToPool(data);
                    break;

                case EVENT_CLOSE:
                    if (mMediaEncoderListener != null) {
                        mMediaEncoderListener.onClose(MediaEncoder.this);
                    }

                    // The pool is collected after onClose, and the thread quits last, so no
                    // message posted after EVENT_CLOSE is handled.
                    mCachePool.gc();

                    onEncodeClosed();

                    mHandlerThread.quit();
                    break;
            }
        }
    }

    /**
     * The thread starts at once, named after the concrete subclass, and lives until close is
     * handled.
     */
    public MediaEncoder(IMediaEncoderListener mediaEncoderListener) {
        mMediaEncoderListener = mediaEncoderListener;

        mHandlerThread = new HandlerThread(getClass().getSimpleName());
        mHandlerThread.start();
        mEncoderHandler = new EncoderHandler(mHandlerThread.getLooper());

        mState = STATE_INIT;

        mCachePool = new StaticCachePool<MediaData>() {
            @Override
            protected MediaData newAlloc() {
                return new MediaData();
            }

            // When the pool deletes a record, its byte buffer is released through the subclass's
            // freeBytes.
            @Override
            protected void delete(MediaData store) {
                if (store.data != null) {
                    freeBytes(store.data);
                }
            }
        };
    }

    /**
     * True in INIT, PAUSE and STOP alike, that is whenever supplyData would ignore input.
     */
    public boolean isPause() {
        return mState != STATE_START;
    }

    /**
     * Resuming from PAUSE posts EVENT_STARTED again, so onEncodeStarted and onReady run once per
     * start.
     */
    public void startEncode() {
        synchronized (mLock) {
            if (mState == STATE_INIT || mState == STATE_PAUSE) {
                mState = STATE_START;
                mEncoderHandler.obtainMessage(EncoderHandler.EVENT_STARTED).sendToTarget();
            } else {
                LogUtil.e(TAG, "startEncode error state:%d", mState);
            }
        }
    }

    public void pauseEncode() {
        synchronized (mLock) {
            if (mState == STATE_START) {
                mState = STATE_PAUSE;
                mEncoderHandler.obtainMessage(EncoderHandler.EVENT_PAUSE).sendToTarget();
            } else {
                LogUtil.e(TAG, "pauseEncode error state:%d", mState);
            }
        }
    }

    /**
     * Any state but STOP moves to STOP, so even an encoder still in INIT posts EVENT_STOPPED.
     */
    public void stopEncode() {
        synchronized (mLock) {
            if (mState != STATE_STOP) {
                mState = STATE_STOP;
                mEncoderHandler.obtainMessage(EncoderHandler.EVENT_STOPPED).sendToTarget();
            } else {
                LogUtil.e(TAG, "stopEncode error state:%d", mState);
            }
        }
    }

    /**
     * EVENT_CLOSE is posted even when already stopped; for example stopEncode followed by close
     * logs the error line but still closes, after EVENT_STOPPED has been handled.
     */
    public void close() {
        synchronized (mLock) {
            if (mState != STATE_STOP) {
                mState = STATE_STOP;
            } else {
                LogUtil.e(TAG, "close error state:%d", mState);
            }
            mEncoderHandler.obtainMessage(EncoderHandler.EVENT_CLOSE).sendToTarget();
        }
    }

    /**
     * The first length bytes are copied now, so the caller may reuse data after return; outside
     * STATE_START input is dropped. tag stores the varargs array itself.
     */
    public void supplyData(byte[] data, int length, int presentTime, Object... tag) {
        synchronized (mLock) {
            if (mState == STATE_START) {
                MediaData mediaData = allocDataFromPool(length);
                mediaData.length = length;
                System.arraycopy(data, 0, mediaData.data, 0, length);
                mediaData.presentTime = presentTime;
                mediaData.syncSample = false;
                mediaData.tag = tag;
                mEncoderHandler.obtainMessage(EncoderHandler.EVENT_DATA, mediaData).sendToTarget();
            }
        }
    }

    /**
     * The base class always answers true.
     */
    public boolean isDeviceSupport() {
        return true;
    }

    protected void onEncodeStarted() {
    }

    protected void onEncodePaused() {
    }

    protected void onEncodeStopped() {
    }

    protected void onEncodeClosed() {
    }

    protected MediaData beforeEncode(MediaData data) {
        return data;
    }

    /**
     * Runs on the encoder thread; returning null drops the input, while the returned record is
     * what afterEncode, the listener and the final free receive.
     */
    protected abstract MediaData encodeData(MediaData data);

    protected MediaData afterEncode(MediaData data) {
        return data;
    }

    /**
     * Must return at least length bytes, since supplyData and the copy methods write length bytes
     * into it.
     */
    protected abstract byte[] allocBytes(int length);

    protected abstract void freeBytes(byte[] buffer);

    /**
     * Delivers caller-owned bytes synchronously on the calling thread; data is cleared before
     * freeing so the caller's buffer is not passed to freeBytes.
     */
    protected void flushDataDirectly(byte[] bytes, int length, boolean syncSample, int presentTime) {
        if (mMediaEncoderListener != null) {
            MediaData mediaData = mCachePool.alloc();
            mediaData.length = length;
            mediaData.presentTime = presentTime;
            mediaData.syncSample = syncSample;
            mediaData.data = bytes;
            mMediaEncoderListener.onEncodeData(this, mediaData);
            mediaData.data = null;
            freeDataToPool(mediaData);
        }
    }

    /**
     * The record is passed as is; nothing is freed, so ownership stays with the caller.
     */
    protected void flushDataDirectly(MediaData mediaData) {
        if (mMediaEncoderListener != null) {
            mMediaEncoderListener.onEncodeData(this, mediaData);
        }
    }

    /**
     * length starts at 0 and the caller sets it after filling the buffer.
     */
    public MediaData allocDataFromPool(int length) {
        MediaData mediaData = mCachePool.alloc();
        mediaData.data = allocBytes(length);
        mediaData.length = 0;
        mediaData.presentTime = 0;
        mediaData.syncSample = false;
        return mediaData;
    }

    /**
     * Bytes are released before the record goes back to the pool; null is ignored.
     */
    public void freeDataToPool(MediaData mediaData) {
        if (mediaData != null) {
            freeBytes(mediaData.data);
            mCachePool.free(mediaData);
        }
    }

    /**
     * Returns null for null data; with length 0 a record is still allocated but nothing is copied.
     * The tag is not copied.
     */
    public MediaData copyMediaData(byte[] data, int length, boolean syncSample, int presentTime) {
        MediaData retData = null;
        if (data != null) {
            retData = allocDataFromPool(length);
            retData.length = length;
            retData.syncSample = syncSample;

            if (length > 0) {
                System.arraycopy(data, 0, retData.data, 0, length);
            }

            retData.presentTime = presentTime;
        }
        return retData;
    }

    /**
     * Deep copy for holders that must keep a record past onEncodeData.
     */
    public MediaData copyMediaData(MediaData mediaData) {
        MediaData data = null;
        if (mediaData != null) {
            data = allocDataFromPool(mediaData.length);
            data.length = mediaData.length;
            data.syncSample = mediaData.syncSample;
            if (mediaData.length > 0) {
                System.arraycopy(mediaData.data, 0, data.data, 0, mediaData.length);
            }
            data.presentTime = mediaData.presentTime;
        }
        return data;
    }
}
