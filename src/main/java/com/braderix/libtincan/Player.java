package com.braderix.libtincan;

/**
 * Every native method and callback of this class needs the libtincan library, which the static
 * block loads when the class is first initialized.
 */
public class Player {
    /**
     * 类名：Player
     * 摘要：实现播放流的功能
     * 实现细节：通过开启此功能来处理音视频的播放
     */
    /**
     * 类唯一标识
     * */
    private static final String TAG = "Player";

    /**
     * @ingroup internal
     * Closes the player.
     */
    public native void Close();

    /**
     * @ingroup internal
     * Plays a stream.
     **/
    public native boolean Start(byte[] streamIp, int streamNameLen,
                                byte[] streamName, int protocolLen);

    /**
     * Holds the native player state, so it is an opaque long and zero before Start.
     */
    private long context = 0;

    /**
     * Interface definition for a callback to be invoked when a play event occurs.
     */

    public interface Listener {
        /**
         * Called when playing the stream starts.
         * @param player Pointer to the player instance that issued the event.
         **/
        void onStart(Player player);

        /**
         * Called when the player receives audio data.
         * @param payload Pointer to the audio data.
         * @param payloadLen Size of the audio data in bytes.
         * @param timestamp Timestamp for the audio data. */
        void onAudio(int timestamp, byte[] payload, int payloadLen, Player player);

        /**
         * Called when the player receives video data.
         * @param payload Pointer to the video data.
         * @param payloadLen Size of the video data in bytes.
         * @param timestamp Timestamp for the video data. */
        void onVideo(int timestamp, byte[] payload, int payloadLen, Player player);

        /**
         * Called when playing the stream stops.
         * @param player Pointer to the player instance that issued the event.
         */
        void onClose(Player player);
    }

    /**
     * 类成员函数：private void onStart()
     * 摘要：开始播放
     * 实现细节：由jni回调，转发给监听者
     */
    private void onStart() {
        // All callbacks are private and reached from the native side; a null listener makes them
        // no-ops.
        if (listener_ != null)
            listener_.onStart(this);
    }

    /**
     * 类成员函数：public void setListener(Listener listener)
     * 摘要：设置播放流的监听回调
     */
    public void setListener(Listener listener) {
        // Passing null stops further events from being forwarded.
        listener_ = listener;
    }

    /**
     * 类成员函数：private void onAudio(int timestamp, byte[] buffer, int buflen)
     * 摘要：将收到的音频数据转发给监听者
     */
    private void onAudio(int timestamp, byte[] buffer, int buflen) {
        // The buffer and length are passed as received, and only buflen bytes are meant to be
        // read.
        if (listener_ != null)
            listener_.onAudio(timestamp, buffer, buflen, this);
    }

    /**
     * 类成员函数：private void onVideo(int timestamp, byte[] buffer, int buflen)
     * 摘要：将收到的视频数据转发给监听者
     */
    private void onVideo(int timestamp, byte[] buffer, int buflen) {
        if (listener_ != null)
            listener_.onVideo(timestamp, buffer, buflen, this);
    }

    /**
     * 类成员函数：private void onClose()
     * 摘要：播放器关闭时通知监听者
     */
    private void onClose() {
        // The same listener gets onClose after the native side stops; clear it with
        // setListener(null) if it is discarded.
        if (listener_ != null)
            listener_.onClose(this);
    }

    /**
     * Plain field with no synchronization, so set it before Start if callbacks can arrive on
     * another thread.
     */
    private Listener listener_ = null;


    static{
        System.loadLibrary("libtincan");
    }
}
