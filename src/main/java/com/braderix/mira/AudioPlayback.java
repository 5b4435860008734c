/*
 * Decodes audio frames with a MediaCodec and plays the PCM through an AudioTrack, doing the codec
 * work in order on one private HandlerThread. render posts each frame to that thread, where feed
 * queues the tag body into the decoder and drains every ready output. The first format change
 * creates the track, and later changes rebuild it if the channel count differs. feed asks the
 * PlaybackSynchronizer before rendering and tells it afterwards, and periodic track notifications
 * report the play position back to it. Decoded PCM and the track format are also passed to an
 * optional voice supplier.
 */
package com.braderix.mira;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.example.miravideo.IMiraVoiceSupplier;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 类：AudioPlayback
 * 摘要：音频回放模块
 */
class AudioPlayback implements AudioTrack.OnPlaybackPositionUpdateListener {
	public static final String TAG = "AudioPlayback";

	/**
	 * Every posted task, including feed and the release in dispose, runs on this one thread.
	 */
	private HandlerThread _thread;
	private Handler _handler;

	private MediaCodec _codec;
	private ByteBuffer _inputs[];
	private ByteBuffer _outputs[];

	private AudioTrack _track;
	
	/**
	 * Bytes of PCM written to the current track. It is reset when the track is rebuilt or flushed,
	 * because onPeriodicNotification compares it with the track's head position.
	 */
	private long _bytesTotal = 0;
	/**
	 * Presentation time of the last written output, used as the anchor for position reports.
	 */
	private long _lastTimestamp = 0;
	
	private PlaybackSynchronizer _synchronizer;

	/**
	 * Result of MediaUtils.calculateBufferTime for the current track. It stays 0 until the first
	 * track exists.
	 */
	private long _bufferLength = 0;
	
	private double _speed = 1;
	
	/**
	 * 类成员属性：IMiraVoiceSupplier
	 * 摘要：解码后音频数据的接收方
	 */
	private IMiraVoiceSupplier mMiraVoiceSupplier;
	/**
	 * 类成员函数：public long getBufferLength()
	 * 摘要：获取Buffer的长度
	 */
	public long getBufferLength() {
		return _bufferLength;
	}
	/**
	 * 类成员函数：public void speedup(double speed)
	 * 参数：speed - 回放音频的速度.
	 * 摘要：通过调整采样率来改变播放的速度
	 */
	public void speedup(final double speed) {
		// Posted at the front so a rate change is not held behind queued frames. For example,
		// 44100 Hz at speed 1.5 sets 66150 Hz. The request is ignored before a track exists or
		// when the speed is unchanged.
		_handler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				if ((_track != null)) {
					if(_speed != speed){
						_speed = speed;
						_track.setPlaybackRate((int) (_track.getSampleRate() * _speed));
					}
				}
			}
		});
	}
	/**
	 * 类成员函数：public void setMiraVoiceSupplier(IMiraVoiceSupplier miraVoiceSupplier)
	 * 参数：miraVoiceSupplier - 对象
	 * 摘要：添加音频对象
	 */
	public void setMiraVoiceSupplier(IMiraVoiceSupplier miraVoiceSupplier){
		this.mMiraVoiceSupplier = miraVoiceSupplier;
		// With no track yet, the format is reported later, when feed creates the track.
		if(null != this.mMiraVoiceSupplier && null != _track){
			Log.e(TAG,"setMiraVoiceSupplier");
			reportVoiceConfig();
		}
	}

	/** Tells the voice receiver, if any, the format of the current track. */
	private void reportVoiceConfig(){
		if(null != mMiraVoiceSupplier){
			mMiraVoiceSupplier.onVoiceConfigInit(_track.getSampleRate(),MediaUtils.getBytesPerSample(_track.getAudioFormat()),_track.getChannelCount());
		}
	}
	/**
	 * 类成员函数：AudioPlayback(PlaybackSynchronizer synchronizer, byte config[])
	 * 参数：synchronizer  -同步音频	config- 配置音频
	 * 摘要：创建解码器和回放线程
	 */
	public AudioPlayback(PlaybackSynchronizer synchronizer, byte config[]) {

		_synchronizer = synchronizer;

		// A null codec is tolerated, and render then drops every frame.
		_codec = MediaUtils.createAudioDecoder(config);
		
		if (_codec != null) {
			_inputs = _codec.getInputBuffers();
			_outputs = _codec.getOutputBuffers();
		}
		
		/*
		 * init thread
		 */
		_thread = new HandlerThread(getClass().getSimpleName());
		_thread.start();
		_handler = new Handler(_thread.getLooper());
	}
	/**
	 * 类成员函数：public void render(final MediaFrame frame)
	 * 参数：frame
	 * 摘要：渲染音频媒体
	 */
	public void render(final MediaFrame frame) {
		// Frames are handled in arrival order. A parse or decode failure is printed, and only that
		// frame is lost.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				
				if (_codec == null) {
					return;
				}

				IoBuffer buffer = IoBuffer.wrap(frame.getPayload());
				
				AudioTag audioTag = new AudioTag();
				
				try {
					audioTag.unpack(buffer);
					feed(frame.getTimestamp(), audioTag.getBody(), audioTag.getBody().length);
				}
				catch (Exception e) {
					e.printStackTrace();
					return;
				}
			}
		});
	}
	/**
	 * 类成员函数：public void dispose()
	 * 摘要：释放资源
	 */
	public void dispose() {
		Log.d(TAG, "dispose");
		
		// Runs ahead of pending frames. quit keeps the looper from handling queued tasks, so no
		// feed runs after the codec and track are released.
		_handler.postAtFrontOfQueue(new Runnable() {
			
			@Override
			public void run() {
				
				_thread.quit();
				
				if (_codec != null) {
					_codec.release();
					_codec = null;
				}
				
				if (_track != null) {
					_track.release();
					_track = null;
				}
				
				_inputs = null;
				_outputs = null;	

				_thread.interrupt();
			}
		});
	}

	
	/**
	 * 类成员函数：public void onMarkerReached(AudioTrack track)
	 * 参数：track- 音频轨道
	 * 摘要：达到标记
	 */
	public void onMarkerReached(AudioTrack track) {
		/* do nothing */
	}
	/**
	 * 类成员函数：public void onPeriodicNotification(AudioTrack track)
	 * 参数：track  音频轨道
	 * 摘要：定期通知，计算当前播放位置的时间戳并同步
	 */
	public void onPeriodicNotification(AudioTrack track) {

		long posFrames = track.getPlaybackHeadPosition();
		long bufferFrames = _bytesTotal / (track.getAudioFormat() * track.getChannelCount());
		// Frames still queued in the track are the frames written minus the frames played.
		long lagFrames = bufferFrames - posFrames;
		// Scales _lastTimestamp by 1000 and subtracts the lag in millionths of a second. For
		// example, 4410 queued frames at 44100 Hz subtract 100000.
		long timestamp = _lastTimestamp * 1000 - (1000 * 1000 * lagFrames / track.getSampleRate());

		_synchronizer.onAudioSynchronize(timestamp);
	}

	/**
	 * 类成员函数：private void feed(long presentationTimeUs, byte[] buffer, int buflen)
	 * 参数：presentationTimeUs  -写入的时间  buffer  -临时存储容器  buflen- 存储容器的大小
	 * 摘要：送入解码器并播放解码结果
	 * @throws InterruptedException 
	 */
	private void feed(long presentationTimeUs, byte[] buffer, int buflen) throws InterruptedException {
		// Waits up to 1000 microseconds for a free input slot. If none frees, this payload is not
		// queued, but ready output is still drained below.
		int inputIndex = _codec.dequeueInputBuffer(1000);

		if (inputIndex >= 0) {
			((Buffer) _inputs[inputIndex]).clear();
			_inputs[inputIndex].put(buffer, 0, buflen);
			((Buffer) _inputs[inputIndex]).clear();
			_codec.queueInputBuffer(inputIndex, 0, buflen, presentationTimeUs, 0);
		}
		boolean render = true;
		// Drains output until the codec has nothing ready. Buffer-change and format-change codes
		// loop again, and any other negative code ends the loop.
		while(true){
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int outputIndex = _codec.dequeueOutputBuffer(info, 1000);
			if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				break;
			}
			else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				_outputs = _codec.getOutputBuffers();
			}
			else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				
				MediaFormat format = _codec.getOutputFormat();
				
				if (_track == null) {
					Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED,create tracker,format:" + format.toString());
					_track = MediaUtils.createAudioTrack(format);
					_bufferLength = MediaUtils.calculateBufferTime(_track);
					// One notification every sampleRate frames, which is about once per second at
					// normal speed.
					_track.setPositionNotificationPeriod(_track.getSampleRate());
					_track.setPlaybackPositionUpdateListener(this);
					_track.play();
					reportVoiceConfig();
				}else{
					int newch = format.getInteger("channel-count");
					int nowch = _track.getChannelCount();
					// Only a channel-count change rebuilds the track; other format changes keep
					// it. The byte count restarts because a new track's head position starts at
					// zero.
					if(newch != nowch){
						Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED,channel count changed," + nowch + "->" + newch);
						Log.d(TAG, "INFO_OUTPUT_FORMAT_CHANGED,create new tracker,format:" + format.toString());
						_track.stop();
						_bytesTotal = 0;
						_track = MediaUtils.createAudioTrack(format);
						_bufferLength = MediaUtils.calculateBufferTime(_track);
						_track.setPositionNotificationPeriod(_track.getSampleRate());
						_track.setPlaybackPositionUpdateListener(this);
						_track.play();
						reportVoiceConfig();
					}
				}
				
			}
			else if (outputIndex >= 0) {
				
				// once a frame is refused, the rest of this call is dropped too
				if (!_synchronizer.beforeAudioRender(info.presentationTimeUs, this)) {
					render = false;
				}
				
				
				// A refused output, and every output after it in this call, is still released back
				// to the codec, just not written.
				if (_track != null && render) {
					byte pcm[] = new byte[info.size];
					_outputs[outputIndex].get(pcm);
					_bytesTotal += info.size;
					_lastTimestamp = info.presentationTimeUs;
					if(null != mMiraVoiceSupplier){
						mMiraVoiceSupplier.supplyVoice(pcm, pcm.length);
					}
					_track.write(pcm, 0, pcm.length);
				}
				
				((Buffer) _outputs[outputIndex]).clear();
				_codec.releaseOutputBuffer(outputIndex, false);
				
			}else{
				break;
			}
			
		}
		
		// afterAudioRender gets the input timestamp, and only when no output in this call was
		// refused.
		if (render) {
			_synchronizer.afterAudioRender(presentationTimeUs, this);
		}
		
	}
	/**
	 * 类成员函数：public void pause() 
	 * 摘要：暂停音频
	 */
	public void pause(){
		if(null == _track) return;
		try{
			_track.pause();
			// Flushing drops the queued PCM, so the written-byte count restarts to match what the
			// track still holds.
			_track.flush();
			_bytesTotal = 0;
		}catch(Exception e){
			
		}
	}
	/**
	 * 类成员函数：public void play() 
	 * 摘要：播放音频
	 */
	public void play(){
		if(null == _track) return;
		try{
			// Exceptions from the track, such as an illegal state, are swallowed here and in
			// pause.
			_track.play();
		}catch(Exception e){
			
		}
	}
}
