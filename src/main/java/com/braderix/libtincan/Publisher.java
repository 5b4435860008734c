package com.braderix.libtincan;

/**
 * 类名：Publisher
 * 摘要：实现上传流的功能
 */
public class Publisher {
    /**
     * 类唯一标识
     * */
    private static final String TAG = "Publisher";

    static {
        // Loading here makes Publisher usable without touching Player or ServiceLooper first.
        System.loadLibrary("libtincan");
    }

    /**
     * @ingroup internal
     * Starts publishing a stream.
     */
    public native boolean Start(byte[] streamIp, int streamNameLen,
                                byte[] streamName, int protocolLen);

    /**
     * @ingroup internal
     * Sends an audio packet.
     *
     * @param buffer          This is the audio data contained in an array of bytes.
     *
     * @param buflen          This is the size of the buffer array.
     *
     * @param timestamp       Timestamp of this buffer.
     */
    public native int SendAudio(byte[] buffer, int buflen, int timestamp);

    /**
     * @ingroup internal
     * Sends a video packet.
     *
     * @param packet          This is the video data contained in an array of bytes.
     *
     * @param packetLen       Size of the data packet, in bytes.
     *
     * @param timestamp       Timestamp of this buffer.
     */
    public native int SendVideo(byte[] packet, int packetLen, int timestamp);

    /**
     * @ingroup internal
     * Closes the publisher.
     */
    public native void Close();

    /**
     * Opaque native handle, zero until Start sets it.
     */
    private long context = 0;

    /**
     * Interface definition for a callback to be invoked when a publish event occurs.
     */
    public interface Listener {
        /**
         * Called when the stream starts.
         * @param publisher Pointer to the publish instance that issued the event.
         */
        void onStart(Publisher publisher);


        /** Called when the stream stops.
         * @param publisher Pointer to the publish instance that issued the event.
         **/
        void onClose(Publisher publisher);
    }

    /**
     * 类成员函数：private void onStart()
     */
    private void onStart() {
        // Reached from the native side; with no listener the event is dropped.
        if (listener_ != null)
            listener_.onStart(this);
    }

    /**
     * 类成员函数：public void setListener(Listener listener)
     * 参数：上传的数据的接收方
     * 摘要：设置上传流的监听回调
     */
    public void setListener(Listener listener) {
        listener_ = listener;
    }

    /**
     * 类成员函数：private void onClose()
     * 摘要：上传器关闭时通知监听者
     */
    private void onClose() {
        // The publisher gets no audio or video callbacks, only start and close.
        if (listener_ != null)
            listener_.onClose(this);
    }

    /**
     * Replaced by setListener, with no locking.
     */
    private Listener listener_ = null;
}
