/*
 * Serializes publishing commands onto one worker thread. Public methods wrap requests and copies
 * of media buffers in Message objects and put them on a CacheQueue, and run drains that queue on
 * this thread through handleMessage. When getMessage returns null, run pumps ServiceLooper until
 * Pulse returns false and then sleeps 100 ms. Media copies come from a DynamicCachePool on the
 * caller's thread and go back to it once they are handled. Publisher and Player callbacks are
 * passed on to the registered listeners.
 */
package com.obtalin.video;

import android.os.Message;
import android.util.Log;

import com.braderix.libtincan.Player;
import com.braderix.libtincan.Publisher;
import com.braderix.libtincan.ServiceLooper;

import rc.letshow.util.CacheQueue;

public class PublishThread extends Thread
        implements Publisher.Listener, Player.Listener
{
	public interface PublishListener
	{
		void onStarted(Publisher publisher);
		void onClose(Publisher publisher);
	}
	public interface PlayListener
	{
		void onStarted(Player player);
		void onAudio(final int timestamp, final byte [] data, final int size, Player player);
		void onVideo(final int timestamp, final byte [] data, final int size, Player player);
		void onClose(Player player);
	}

	private static final String TAG = PublishThread.class.getSimpleName();

	/**
	 * These are the msg.what codes; handleMessage ignores any other value but still recycles the
	 * message.
	 */
	private static final int ON_PUBLISH = 0;
	private static final int ON_VIDEO_DATA = 1;
	private static final int ON_AUDIO_DATA = 2;
	private static final int ON_PUBLISH_CLOSE = 3;
	private static final int ON_PLAY = 4;
	private static final int ON_PLAY_CLOSE = 5;
	private static final int ON_EXIT = 6;


	private boolean quit_ = false;
	private CacheQueue<Message> list = new CacheQueue<Message>();
	private Publisher publisher_ = null;
	private PublishListener publishListener_ = null;
	private Player player_ = null;
	private PlayListener playListener_ = null;

	/**
	 * getCloneData takes buffers from this pool, and onVideoData and onAudioData return them with
	 * their own array length.
	 */
	private DynamicCachePool<byte []> dataPool_ = new DynamicCachePool<byte []>() {
		@Override
		protected byte[] newAlloc(int size) {
			return new byte[size];
		}

	};

	private Object lock = new Object();
	/**
	 * Byte count and window start for calcNetworkSpeed, guarded by lock.
	 */
	private long totalLength = 0;
	private long timeBegin = 0;

	public PublishThread()
	{
		super("PublishThread");
	}

	public void publish(String url, String streamname, PublishListener listener)
	{
		// The listener is set at once on the caller's thread, while the Publisher itself is
		// created later on the run thread.
		publishListener_ = listener;
		Message msg = Message.obtain();
		msg.what = ON_PUBLISH;
		msg.obj = new String[] { url, streamname };
		putMessage(msg);
	}


	/**
	 * The copy lets the caller reuse its buffer as soon as sendVideo or sendAudio returns; len
	 * must not exceed data.length.
	 */
	private byte [] getCloneData(byte [] data, int len)
	{
		byte [] dataClone = dataPool_.alloc(len);
		System.arraycopy(data, 0, dataClone, 0, len);
		return dataClone;
	}

	public void sendVideo(byte [] data, int len, int timestamp)
	{
		final byte [] dataClone = getCloneData(data, len);
		Message msg = Message.obtain();
		msg.what = ON_VIDEO_DATA;
		msg.obj = dataClone;
		// The valid length travels in arg1 and the timestamp in arg2.
		msg.arg1 = len;
		msg.arg2 = timestamp;
		putMessage(msg);
	}
	public void sendAudio(byte [] data, int len, int timestamp)
	{
		final byte [] dataClone = getCloneData(data, len);
		Message msg = Message.obtain();
		msg.what = ON_AUDIO_DATA;
		msg.obj = dataClone;
		msg.arg1 = len;
		msg.arg2 = timestamp;
		putMessage(msg);
	}

	public void stopPublish()
	{
		Message msg = Message.obtain();
		msg.what = ON_PUBLISH_CLOSE;
		putMessage(msg);
	}

	/**
	 * This is queued like any other command, so messages already in the queue are handled first.
	 */
	public void quit()
	{
		Message msg = Message.obtain();
		msg.what = ON_EXIT;
		putMessage(msg);
	}

	public void play(String url, PlayListener listener)
	{
		playListener_ = listener;
		Message msg = Message.obtain();
		msg.what = ON_PLAY;
		msg.obj = url;
		putMessage(msg);
	}

	public void stopPlay()
	{
		Message msg = Message.obtain();
		msg.what = ON_PLAY_CLOSE;
		putMessage(msg);
	}

	private void putMessage(Message msg)
	{
		list.put(msg);
	}

	private Message getMessage()
	{
		return list.get();
	}

	/**
	 * Every message is recycled after dispatch, so handlers must not keep the Message itself. run
	 * ignores the return value.
	 */
	private Boolean handleMessage(Message msg)
	{
		switch (msg.what) {
			case ON_PUBLISH:
				onPublish((String[]) msg.obj);
				break;
			case ON_PUBLISH_CLOSE:
				onPublishClose();
				break;
			case ON_VIDEO_DATA:
				onVideoData((byte [])msg.obj, msg.arg1, msg.arg2);
				break;
			case ON_AUDIO_DATA:
				onAudioData((byte [])msg.obj, msg.arg1, msg.arg2);
				break;
			case ON_EXIT:
				onQuit();
				break;
			case ON_PLAY:
				onPlay((String) msg.obj);
				break;
			case ON_PLAY_CLOSE:
				onPlayClose();
				break;
		}
		msg.recycle();
		return false;
	}

	private boolean onPublish(String[] args)
	{
		String url = args[0];
		String streamname = args[1];
		publisher_ = new Publisher();
		publisher_.setListener(this);
		// The lengths passed are String.length() values, which match the getBytes() lengths only
		// when every char encodes to one byte.
		boolean success = publisher_.Start(url.getBytes(), url.length(),
				streamname.getBytes(), streamname.length());
		Log.e(TAG, "onPublish:"+success);

		// On failure the listener gets onClose directly, so publishListener_ must be non-null
		// here; publisher_ stays assigned.
		if (!success)
		{
			publishListener_.onClose(publisher_);
		}

		return false;
	}


	private void onPublishClose()
	{
		Log.e(TAG, "onPublishClose");
		if (publisher_ != null) {
			publisher_.Close();
		}
		publisher_ = null;
	}

	/**
	 * Logs the average KB/s each time a window passes 60 s. For example, 7,864,320 bytes over
	 * 61,440 ms gives 7,864,320*1000/61,440 = 128,000 B/s, and /1024 = 125. The counters then
	 * reset to the current time.
	 */
	private void calcNetworkSpeed(int len)
	{
		synchronized(lock) {
			if (timeBegin == 0)
				timeBegin = System.currentTimeMillis();
			totalLength += len;
			long timeEnd = System.currentTimeMillis();
			long interval = timeEnd - timeBegin;
			if (interval > 60000) {
				float speed = totalLength * 1000 / (float)interval / 1024;
				Log.e(TAG, "calcNetworkSpeed:"+speed);
				totalLength = 0;
				timeBegin = timeEnd;
			}
		}
	}

	private void onVideoData(byte [] data, int len, int timestamp)
	{
		if (publisher_ != null) {
			calcNetworkSpeed(len);
			publisher_.SendVideo(data, len, timestamp);
		}
		// The buffer goes back to the pool even with no publisher, so data queued before publish
		// or after close is dropped.
		dataPool_.free(data, data.length);
	}

	private void onAudioData(byte [] data, int len, int timestamp)
	{
		if (publisher_ != null) {
			calcNetworkSpeed(len);
			publisher_.SendAudio(data, len, timestamp);
		}
		dataPool_.free(data, data.length);
	}

	/**
	 * The pool is gc'd here only when a publisher exists; run calls gc again after quit_ is set.
	 */
	private void onQuit()
	{
		if (publisher_ != null) {
			publisher_.Close();
			publisher_ = null;
			publishListener_ = null;
			dataPool_.gc();
		}
		quit_ = true;
	}


	private void onPlayClose()
	{
		if (player_ != null) {
			player_.Close();
		}
		player_ = null;
		playListener_ = null;
	}

	@Override
	public void run() {
		// Init and Destroy both run on this thread and bracket all Publisher work done through the
		// loop.
		ServiceLooper.Init();
		while(true) {
			Message msg = getMessage();
			if (msg != null) {
				handleMessage(msg);
				if (quit_) {
					dataPool_.gc();
					ServiceLooper.Destroy();
					break;
				}
			} else {
				while (ServiceLooper.Pulse());
				try {
					sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onStart(Publisher publisher) {
		if (publishListener_!=null)
			publishListener_.onStarted(publisher);
	}

	/**
	 * publisher_ and the listener are cleared only when a listener is registered, so the forward
	 * happens once.
	 */
	@Override
	public void onClose(Publisher publisher) {
		if (publishListener_!=null) {
			publishListener_.onClose(publisher);
			publisher_ = null;
			publishListener_ = null;
		}
	}

	/**
	 * These Player callbacks pass the field player_ to the listener, not the player argument.
	 */
	@Override
	public void onStart(Player player) {
		if (playListener_ != null)
			playListener_.onStarted(player_);
	}

	@Override
	public void onAudio(int ts, byte[] data, int len, Player player) {
		if (playListener_ != null)
			playListener_.onAudio(ts, data, len, player_);
	}

	@Override
	public void onVideo(int ts, byte[] data, int len, Player player) {
		if (playListener_ != null)
			playListener_.onVideo(ts, data, len, player_);
	}

	@Override
	public void onClose(Player player) {
		if (playListener_ != null)
			playListener_.onClose(player_);
	}


	private boolean onPlay(String url)
	{
		return false;
	}
}
