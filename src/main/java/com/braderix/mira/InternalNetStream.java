/*
 * Represents one media stream on an InternalNetConnection. The constructor sends "createStream",
 * and the stream id stays 0 until the result arrives. Until then play() only stores its arguments,
 * and onCreateStreamResult registers the id and replays them. The connection then forwards this
 * stream's commands, audio and video here. Media payloads are parsed as FLV tags, the AAC and AVC
 * sequence headers are cached, and later frames are passed together with their header to the
 * attached InternalVideo.
 */
package com.braderix.mira;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;

class InternalNetStream extends NetStream {
	private int _streamId = 0;
	/**
	 * InternalVideo reads the buffer values when it first creates its synchronizer; later changes
	 * do not reach it.
	 */
	private int _bufferTime = 100;
	private int _bufferTimeMax = 0;

	private InternalNetConnection _connection;
	private Object _client;
	private Object[] _playArguments;

	private Map<String, Set<EventListener>> _listeners;

	private byte[] _audioSpecific;
	private byte[] _videoSpecific;
	private InternalVideo _video;
	/**
	 * Kept so that a video attached later gets the same setting in setVideo.
	 */
	private boolean _enableSpeedDebug;

	public InternalNetStream(NetConnection connection) {
		_streamId = 0;
		_connection = (InternalNetConnection) connection;
		// The result arrives later through the connector callback and completes setup in
		// onCreateStreamResult.
		_connection.call("createStream", new Responder() {
			@Override
			public void onResult(Object... arguments) {
				onCreateStreamResult(arguments);
			}

			// On failure the id stays 0, and any buffered play arguments are never sent.
			@Override
			public void onError(Object... arguments) {
			}
		});
		_listeners = new HashMap<String, Set<EventListener>>();
	}

	public void setVideo(InternalVideo video) {
		synchronized (this) {
			_video = video;
			if (_video != null)
				_video.setNetSpeedDebug(_enableSpeedDebug);
		}
	}

	public void dispose() {
		// Listeners see NetStream.Failed before the stream is closed; the connection calls this
		// for each stream when it closes.
		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put("level", "error");
		obj.put("code", "NetStream.Failed");
		obj.put("description", "netstream failed");
		dispatchEvent(new NetStatusEvent(obj));

		close();
	}

	public int getCurrentFPS() {
		return 0;
	}
	
	public void setNetSpeedDebug(boolean enabled) {
		if (_video != null)
			_video.setNetSpeedDebug(enabled);
		_enableSpeedDebug = enabled;
	}

	public int getBufferLength() {
		if (_video != null) {
			// The synchronizer's long buffer length is narrowed to int.
			return (int) _video.getBufferLength();
		}
		return 0;
	}

	public int getBufferTime() {
		return _bufferTime;
	}
	
	public void setBufferTime(int time)
	{
		_bufferTime = time;
	}

	public int getBufferTimeMax() {
		return _bufferTimeMax;
	}
	
	public void setBufferTimeMax(int time) {
		_bufferTimeMax = time;
	}

	public Object getClient() {
		return _client;
	}

	public void setClient(Object client) {
		_client = client;
	}
	
	public void addEventListener(Class<?> type, EventListener listener) {
		String eventName = type.getName();
		Set<EventListener> list;
		synchronized (this) {
			if (_listeners.get(eventName) == null) {
				list = new HashSet<EventListener>();
				_listeners.put(eventName, list);
			} else {
				list = _listeners.get(eventName);
			}
			list.add(listener);
		}
	}

	public void removeEventListener(Class<?> type, EventListener listener) {
		String eventName = type.getName();
		synchronized (this) {
			Set<EventListener> list = _listeners.get(eventName);
			if (list != null) {
				list.remove(listener);
			}
		}
	}
	
	public void close() {
		if (_connection != null)
			_connection.call("deleteStream", null, _streamId);
		// A null connection means the stream is already closed, so a second close sends and
		// unregisters nothing.
		if (_streamId != 0 && _connection != null)
			_connection.onStreamClosed(_streamId, this);

		_connection = null;
		_audioSpecific = null;
		_videoSpecific = null;

		if (_video != null) {
			_video.onStreamClose();
			_video = null;
		}
	}
	
	public void send(String name, Object... arguments) {
	}
	
	public void play(Object... arguments) throws InvalidParameterException {
		if (_streamId != 0) {
			_connection.onStreamCall(_streamId, "play", arguments);
		} else {
			_playArguments = arguments;
		}
	}

	public byte[] getVideoSpecific() {
		return _videoSpecific;
	}
	
	public byte[] getAudioSpecific() {
		return _audioSpecific;
	}
	
	public void onCommand(String commandName, int transactionId, Object commandObject, Object[] arguments) {
		if (transactionId == 1 || commandName.equals("onStatus")) {
			NetStatusEvent event = new NetStatusEvent((arguments.length > 0 ? arguments[0] : null));
			dispatchEvent(event);
		}
	}

	public void onAudio(int timestamp, byte[] payload) {
		AudioTag tag = new AudioTag();
		IoBuffer ioBuffer = IoBuffer.wrap(payload);
		try {
			// A parse failure is only printed.
			tag.unpack(ioBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 只处理AAC (10)
		if (tag.getSoundFormat() != 10) {
			return;
		}
		
		// rtmp_audio对应flv_tag中的audio tag
		// 包类型0为AAC sequence header
		if (tag.getPacketType() == 0) {
			// The whole header payload is kept and passed along with every later AAC frame.
			_audioSpecific = payload;
		} else {
			// Frames that arrive before the first sequence header are dropped.
			if (_audioSpecific == null || _audioSpecific.length == 0) {
				return;
			}

			if (_video != null) {
				_video.onAudio(timestamp, payload, _audioSpecific);
			}
		}
	}

	public void onVideo(int timestamp, byte[] payload) {
		VideoTag tag = new VideoTag();
		IoBuffer ioBuffer = IoBuffer.wrap(payload);
		try {
			tag.unpack(ioBuffer);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 只处理AVC (7)
		if (tag.getCodecId() != 7) {
			return;
		}

		// 包类型0为AVC sequence header
		if (tag.getPacketType() == 0) {
			// A later sequence header replaces the cached one.
			_videoSpecific = payload;
		} else {
			if (_videoSpecific == null || _videoSpecific.length == 0) {
				return;
			}

			// 帧类型1为关键帧
			if (_video != null) {
				_video.onVideo(timestamp, payload, _videoSpecific, 
						tag.getFrameType() == 1);
			}
		}
	}

	private void onCreateStreamResult(Object... arguments) {
		if (_connection == null)
			return;
		// A non-numeric result leaves the id at 0, so the replay below just stores the arguments
		// again.
		if (arguments.length > 0 && arguments[0] instanceof Number) {
			_streamId = ((Number) arguments[0]).intValue();
			_connection.onStreamCreated(_streamId, this);
		}
		
		// The field is cleared before replaying so that play() cannot see the same arguments
		// again.
		if (_playArguments != null) {
			Object[] tmp = _playArguments;
			_playArguments = null;
			play(tmp);
		}
	}

	public void dispatchEvent(Object event) {
		Set<EventListener> list = null;
		// Only the lookup and copy are locked; iteration runs over the copy outside the lock.
		synchronized (this) {
			// _listeners is assigned after the createStream call in the constructor, so it can
			// still be null if an event is dispatched that early.
			Set<EventListener> set = _listeners != null ? _listeners.get(event.getClass().getName()) : null;
			if (set != null)
				list = new HashSet<EventListener>(set);
		}
		
		if (list != null) {
			for (EventListener l : list) {
				l.onEvent(event);
			}
		}
	}
}
