/*
 * Acts as the playback sink for an InternalNetStream. It forwards AAC and AVC frames to a
 * PlaybackSynchronizer and, when speed debugging is on, counts received bytes in a
 * NetSpeedCalculator. Buffer, speed and dimension changes are reported back as NetStatusEvents on
 * the attached stream. attachNetStream links both sides and creates the helpers, setSurface works
 * before or after attaching, and dispose unlinks the stream and releases the helpers.
 */
package com.braderix.mira;

import android.util.Log;
import android.view.Surface;

import com.example.miravideo.IMiraVoiceSupplier;

class InternalVideo extends Video {
	private static final String TAG = "InternalVideo";
	private InternalNetStream _netstream;
	private Surface _surface;
	private  NetSpeedCalculator _netSpeedCalculator;
	private PlaybackSynchronizer _sychronizer;
	private boolean _enableSpeedCalculator;
	private boolean _enableAudio;
	private boolean _enableVideo;

	public InternalVideo() {
		Log.d(TAG, "new InternalVideo:"+this);
		this._netSpeedCalculator =null;
		this._sychronizer = null;
		this._enableAudio = true;
		this._enableVideo = true;
	}
	
	public void setNetSpeedDebug(boolean enabled) {
		_enableSpeedCalculator = enabled;
	}

	/**
	 * These notifications are dropped once the stream has closed or been detached.
	 */
	public void onBufferEmpty() {
		if (_netstream != null)
			_netstream.dispatchEvent(new NetStatusEvent("status", "NetStream.Buffer.Empty", ""));
	}
	
	public void onBufferFull() {
		if (_netstream != null)
			_netstream.dispatchEvent(new NetStatusEvent("status", "NetStream.Buffer.Full", ""));
	}
	
	public void onNetSpeedUpdate(int speed) {
		if (_netstream != null) {
			_netstream.dispatchEvent(new NetStatusEvent("status", "NetStream.NetSpeed.Update", Integer.toString(speed)));
		}
	}
	
	public void onVideoDimensionChange() {
		if (_netstream != null) {
			_netstream.dispatchEvent(new NetStatusEvent("status", "NetStream.Video.DimensionChange", ""));
		}
	}
	
	public void onAudio(int timestamp, byte[] payload, byte[] specific) {
		if (_netSpeedCalculator != null) {
			// Bytes are counted even when audio is disabled; only feeding the synchronizer is
			// skipped.
			_netSpeedCalculator.feed(payload.length);
		}
		if (_enableAudio) {
			if (_sychronizer != null)
				_sychronizer.feedAudio(timestamp, payload, specific);
		}
	}
	
	public void onVideo(int timestamp, byte[] payload, byte[] specific, boolean keyFrame) {
		if (_netSpeedCalculator != null) {
			_netSpeedCalculator.feed(payload.length);
		}
		if (_enableVideo) {
			if (_sychronizer != null)
				_sychronizer.feedVideo(timestamp, payload, specific, keyFrame);
		}
	}
	
	public long getBufferLength() {
		if (_sychronizer == null) {
			return 0;
		}
		return _sychronizer.getBufferLength();
	}
	
	/**
	 * Only the stream link is dropped; the synchronizer keeps its state until dispose.
	 */
	public void onStreamClose() {
		_netstream = null;
	}

	@Override
	public int getVideoWidth() {
		if (_sychronizer == null) {
			return 0;
		}
		return _sychronizer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		if (_sychronizer == null) {
			return 0;
		}
		return _sychronizer.getVideoHeight();
	}
	
	public void dispose(){
		Log.d(TAG, "dispose");
		if (_netstream != null) {
			_netstream.setVideo(null);
			_netstream = null;
		}
		if (_sychronizer != null) {
			_sychronizer.dispose();
			_sychronizer = null;
		}
		if (_netSpeedCalculator != null) {
			_netSpeedCalculator.dispose();
			_netSpeedCalculator = null;
		}
	}

	public void attachNetStream(NetStream netstream) {
		_netstream = (InternalNetStream)netstream;
		_netstream.setVideo(this);

		// On reattach the old calculator is disposed, and a new one is made only if speed
		// debugging is enabled.
		if (_netSpeedCalculator != null)
			_netSpeedCalculator.dispose();
		if (this._enableSpeedCalculator) {
			_netSpeedCalculator = new NetSpeedCalculator(this);
			_netSpeedCalculator.start();
		}
		
		// The synchronizer is created once, so reattaching reuses it with the buffer times of the
		// first stream.
		if (_sychronizer == null) {
			Log.d(TAG, "PlaybackSynchronizer:null");
			_sychronizer = new PlaybackSynchronizer(this, netstream.getBufferTime(), netstream.getBufferTimeMax());
			_sychronizer.setDebug(_enableSpeedCalculator);
		}
		// Applies a surface that was set before attaching.
		if(_surface!=null){
			_sychronizer.setSurface(_surface);
		}
	}
	
	public void setSurface(Surface surface){
		this._surface = surface;
		if(this._sychronizer!=null){
			this._sychronizer.setSurface(this._surface);
		}
	}

	@Override
	public void enableAudio(boolean enable) {
		_enableAudio = enable;
	}

	@Override
	public void enableVideo(boolean enable) {
		_enableVideo = enable;
	}

	@Override
	public void setMiraVoiceSupplier(IMiraVoiceSupplier supplier) {
		// The supplier is ignored when no synchronizer exists, that is, before attachNetStream or
		// after dispose.
		if(this._sychronizer!=null){
			this._sychronizer.setMiraVoiceSupplier(supplier);
		}
	}
}
