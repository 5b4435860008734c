/*
 * Decodes length-prefixed NAL units into an Android Surface with MediaCodec on its own
 * HandlerThread. The constructor reads the decoder format and the NAL length-field size from a
 * configuration payload. render queues each frame, rewrites its units into start-code form and
 * passes them to feed, which queues input, drains output and lets the PlaybackSynchronizer decide
 * whether frames are shown. configure and dispose use postAtFrontOfQueue so surface changes and
 * teardown run before frames still waiting.
 */
package com.braderix.mira;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

class VideoPlayback {

	private static final String TAG = VideoPlayback.class.getSimpleName();

	/**
	 * Byte width of each NAL unit's length prefix, taken from MediaUtils.readVideoFormat.
	 */
	private int _lengthSize = 0;

	private int _videoWidth = 0;
	private int _videoHeight = 0;
	private MediaFormat _format;
	@SuppressWarnings("deprecation")
	private MediaCodec _codec;
	private Surface _surface;
	private HandlerThread _thread;
	private Handler _handler;

	private PlaybackSynchronizer _synchronizer;

	@SuppressWarnings("deprecation")
	private ByteBuffer[] _inputs;
	
	private boolean isKeyFrameInit = false;

	public VideoPlayback(PlaybackSynchronizer synchronizer, Surface surface,
			final byte[] video) {
		Log.d(TAG, "new VideoPlayback:"+surface);
		this._synchronizer = synchronizer;
		this._surface = surface;

		Pair<MediaFormat, Integer> pair = MediaUtils.readVideoFormat(video);
		this._format = pair.first;
		this._lengthSize = pair.second;
		this._codec = MediaUtils.createVideoDecoder(_format, _surface);
		if(_codec != null){
			_inputs = _codec.getInputBuffers();
			_codec.getOutputBuffers();
		}
		
		_thread = new HandlerThread(this.getClass().getSimpleName());
		_thread.start();
		
		_handler = new Handler(_thread.getLooper());
	}

	public int getVideoWidth() {
		return this._videoWidth;
	}

	public int getVideoHeight() {
		return this._videoHeight;
	}

	public void configure(final Surface surface) {
		_handler.postAtFrontOfQueue(new Runnable() {

			@Override
			public void run() {
				// Passing the same surface again does nothing; a new surface needs a new decoder
				// for the same format, because the output surface is given when the codec is
				// created.
				if (_surface != surface) {
					_surface = surface;
					if (_codec != null) {
						_codec.release();
					}
					_codec = MediaUtils.createVideoDecoder(_format, _surface);
					if(_codec != null){
						_inputs = _codec.getInputBuffers();
						_codec.getOutputBuffers();
					}
				}
			}
		});
	}

	@SuppressWarnings("deprecation")
	public void render(final MediaFrame frame) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				IoBuffer input = IoBuffer.wrap(frame.getPayload());
				VideoTag tag = new VideoTag();
				try {
					tag.unpack(input);
					IoBuffer src = IoBuffer.wrap(tag.getBody());
					// Each unit's length prefix is replaced by a three-byte start code, and one
					// leading zero byte goes first, so the first unit begins 00 00 00 01.
					IoBuffer dst = IoBuffer.allocate(src.remaining() + 10);
					dst.put((byte) 0x00);
					while (src.hasRemaining()) {
						int length = Rtmp.readInt(src, _lengthSize);
						// A truncated unit drops the whole frame, including units already copied.
						if (src.remaining() < length)
							return;
						byte[] payload = new byte[length];
						src.get(payload);
						// skip SEI (type 6) and NAL unit types above 8
						if((payload[0] & 0x1f) > 8 || (payload[0] & 0x1f) == 6)
							continue;
						dst.put((byte) 0x00);
						dst.put((byte) 0x00);
						dst.put((byte) 0x01);
						dst.put(payload);
					}
					dst.flip();
					// A limit of 1 means only the leading zero byte was written, so every unit was
					// skipped and nothing is fed.
					if(dst.limit() == 1){
						return ;
					}
					feed(frame.getTimestamp(), dst.array(), dst.limit(),frame.isKeyFrame());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void dispose() {
		Log.e(TAG, "dispose");
		_handler.postAtFrontOfQueue(new Runnable() {
			
			@Override
			public void run() {
				// quit stops the looper after this runnable, so frames still queued are never
				// decoded.
				_thread.quit();
				_surface = null;
				if (_codec != null) {
					_codec.release();
					_codec = null;
				}
				_inputs = null;
				_thread.interrupt();

			}
		});
	}

	@SuppressWarnings("deprecation")
	private void feed(long timestamp, byte[] data, int size, boolean keyFrame) throws InterruptedException{
		// sync tells whether decoded output may be drawn now; afterVideoRender runs on the early
		// return and when sync is true.
		boolean sync = _synchronizer.beforeVideoRender(timestamp, this);
		if(_surface == null || _codec == null || !_surface.isValid()){
			_synchronizer.afterVideoRender(timestamp, this);
			return ;
		}
		
		long timeout = 1000;
		int index = 0;
		// Only the first key frame waits without limit for an input buffer, so decoding starts
		// from it; any other frame waits up to 1000 microseconds and is dropped if no buffer is
		// free.
		if(!isKeyFrameInit && keyFrame){
			isKeyFrameInit = true;
			index = _codec.dequeueInputBuffer(-1);
		}else{
			index = _codec.dequeueInputBuffer(timeout);
		}
		if (index >= 0) {
			((Buffer) _inputs[index]).clear();
			_inputs[index].put(data, 0, size);
			((Buffer) _inputs[index]).clear();
			_codec.queueInputBuffer(index, 0, size, timestamp, 0);
		}

		// Drains every ready output buffer until the codec has none, rendering each to the surface
		// only when sync is true.
		while (true) {  
			@SuppressWarnings("deprecation")
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();  
			int dequeue = _codec.dequeueOutputBuffer(info, timeout);

			if (dequeue == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			} else if (dequeue == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				_codec.getOutputBuffers();
			} else if (dequeue == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat format = _codec.getOutputFormat();
				this._videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
				this._videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
				_synchronizer.onVideoDimensionChange();
			} else if (dequeue < 0) {
				break;
			} else {
				// Dimensions are also read from the first output buffer in case no format change
				// was reported before it.
				if (_videoWidth == 0 || _videoHeight == 0) {
					try { 
						MediaFormat format = _codec.getOutputFormat();
						this._videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
						this._videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
						if(_videoWidth > 0 && _videoHeight > 0) {
							_synchronizer.onVideoDimensionChange();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				_codec.releaseOutputBuffer(dequeue, sync);
			}
		}
		
		if(sync){
			_synchronizer.afterVideoRender(timestamp, this);
		}
	}
}
