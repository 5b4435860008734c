/*
 * Runs one client connection over a Connector picked by the URI scheme. connect() registers this
 * object as the connector's handler, and the connector calls back into onConnected, onCommand,
 * onAudio, onVideo and onClosed. Messages on stream 0 are handled here: replies to the connect
 * request and "onStatus" become NetStatusEvents, "_result" and "_error" settle pending Responders
 * by transaction id, and any other command is invoked by reflection on the client object. Messages
 * on a nonzero stream id go to the InternalNetStream registered under that id.
 */
package com.braderix.mira;

import android.util.SparseArray;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

// 实现NetConnection
class InternalNetConnection extends NetConnection implements ConnectorHandler {
	private Connector _connector;
	private URI _uri;
	private Object _client;
	private Object[] _arguments;

	/**
	 * Sent in the connect command object, so a change only takes effect if made before onConnected
	 * runs.
	 */
	private int _objectEncoding = getDefaultObjectEncoding();

	/**
	 * Pending responders keyed by transaction id; SparseArray keeps keys sorted, so index 0 holds
	 * the lowest and oldest id.
	 */
	private SparseArray<Responder> _responders = new SparseArray<Responder>();
	/**
	 * Starts at 1 and is pre-incremented, so the first call with a responder gets id 2; id 1 stays
	 * reserved for the connect command, whose reply onCommand treats as a status event.
	 */
	private int _nextTransactionId;
	private static final int MAX_RESPONDERS = 1024;

	private Map<String, Set<EventListener>> _listeners = new HashMap<String, Set<EventListener>>();
	/**
	 * Filled by onStreamCreated once the server has assigned a stream its id.
	 */
	private SparseArray<InternalNetStream> _streams = new SparseArray<InternalNetStream>();

	public InternalNetConnection() {
		_nextTransactionId = 1;
	}

	public void onStreamCreated(int streamId, InternalNetStream stream) {
		_streams.append(streamId, stream);
	}

	public void onStreamClosed(int streamId, InternalNetStream stream) {
		_streams.delete(streamId);
	}

	public void onStreamCall(int streamId, String command, Object... arguments) {
		if (_connector != null) {
			_connector.sendCommand(command, 0, streamId, null, arguments);
		}
	}

	public void connect(String uri, Object... arguments) throws InvalidParameterException, IOException, SecurityException {
		try {
			_uri = new URI(uri);
			_arguments = arguments;

			// forProtocol returns null for a scheme it does not support, including a URI without a
			// scheme.
			_connector = Connector.forProtocol(_uri.getScheme());
			if (_connector == null) {
				throw new InvalidParameterException("invalid protocol");
			}

			// The handler is set before connecting so that the connector's callbacks reach this
			// object.
			_connector.setHandler(this);
			_connector.connect(_uri);
		} catch (URISyntaxException e) {
			throw new InvalidParameterException(e.getMessage());
		}
	}

	public void close() {
		// Ends only because dispose() leads to close() and then onStreamClosed, which removes the
		// entry at index 0 on each pass; the streams' deleteStream commands go out before the
		// connector is closed below.
		while (_streams.size() != 0) {
			InternalNetStream netstream = _streams.valueAt(0);
			netstream.dispose();
		}
		_client = null;

		if (_connector != null) {
			_connector.close();
			_connector = null;
		}
	}

	public void call(String command, Responder responder, Object... arguments) {
		// Id 0 means no reply is expected, and no responder is stored.
		int transactionId = 0;
		if (responder != null) {
			transactionId = ++_nextTransactionId;
			_responders.append(transactionId, responder);

			// 如果超过Responder上限，则删除最早的一份
			while (_responders.size() > MAX_RESPONDERS) {
				Responder r = _responders.valueAt(0);
				r.onError();
				_responders.removeAt(0);
			}
		}
		// Without a connector the command is dropped, but a responder stored above stays pending
		// until it is evicted.
		if (_connector != null) {
			_connector.sendCommand(command, transactionId, 0, null, arguments);
		}
	}

	public void addEventListener(Class<?> type, EventListener listener) {
		String eventName = type.getName();
		Set<EventListener> list;
		// Listeners are keyed by class name, so an event reaches only listeners registered with
		// its exact class.
		if (_listeners.get(eventName) == null) {
			list = new HashSet<EventListener>();
			_listeners.put(eventName, list);
		} else {
			list = _listeners.get(eventName);
		}

		list.add(listener);
	}

	public void removeEventListener(Class<?> type, EventListener listener) {
		String eventName = type.getName();
		Set<EventListener> list = _listeners.get(eventName);
		if (list != null) {
			list.remove(listener);
		}
	}

	public int getObjectEncoding() {
		return _objectEncoding;
	}

	public void setObjectEncoding(int encoding) throws InvalidParameterException {
		// 0 = AMF0, 3 = AMF3
		if (encoding == 0 || encoding == 3) {
			_objectEncoding = encoding;
		} else {
			throw new InvalidParameterException("ObjectEncoding should be AMF0 or AMF3");
		}
	}

	public boolean connected() {
		if (_connector != null) {
			return _connector.connected();
		}
		return false;
	}

	public String protocol() throws InvalidParameterException {
		return _uri.getScheme();
	}

	public URI uri() {
		return _uri;
	}

	public void getClient(Object client) {
		_client = client;
	}

	public Object setClient() {
		return _client;
	}

	// 以下ConnectorHandler的接口函数，由Connector回调
	public void onCommand(Connector connector, String commandName, int transactionId, int streamId, Object commandObject, Object... arguments) {
		// Stream-level messages; an id with no registered stream is ignored.
		if (streamId != 0) {
			InternalNetStream stream = _streams.get(streamId);
			if (stream != null) {
				stream.onCommand(commandName, transactionId, commandObject, arguments);
			}
		} else {
			// Transaction 1 is the reply to the connect command; its first argument, the info
			// object, becomes the event payload.
			if (transactionId == 1 || commandName.equals("onStatus")) {
				NetStatusEvent event = new NetStatusEvent((arguments.length > 0 ? arguments[0] : null));
				dispatchEvent(event);
			} else if (commandName.equals("_result")) {
				// Removed first, so a repeated reply with the same id finds no responder.
				Responder responder = _responders.get(transactionId);
				_responders.remove(transactionId);
				if (responder != null) {
					responder.onResult(arguments);
				}
			} else if (commandName.equals("_error")) {
				Responder responder = _responders.get(transactionId);
				_responders.remove(transactionId);
				if (responder != null) {
					responder.onError(arguments);
				}
			} else if (_client != null) {
				// 通过反射调用client上与命令同名的方法
				if (arguments.length > 0) {
					// The signature is built from the arguments' runtime classes, and getMethod
					// needs an exact match: a String and a Double argument require a public method
					// taking (Responder, String, Double), while primitive or supertype parameters
					// are not found. Commands with no arguments are never invoked.
					Class<?>[] parameterTypes = new Class<?>[arguments.length + 1];
					parameterTypes[0] = Responder.class;
					for (int i = 1; i < parameterTypes.length; i++) {
						parameterTypes[i] = arguments[i - 1].getClass();
					}

					try {
						Method method = _client.getClass().getMethod(commandName, parameterTypes);

						Object[] args = new Object[arguments.length + 1];
						args[0] = null;
						// Transaction 0 means the sender expects no reply, so the client receives
						// a null responder; otherwise InternalResponder answers under the same id.
						if (transactionId != 0) {
							args[0] = new InternalResponder(transactionId, _connector);
						}
						System.arraycopy(arguments, 0, args, 1, arguments.length);

						method.invoke(_client, args);
					} catch (NoSuchMethodException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void onAudio(Connector connector, int timestamp, int streamId, byte[] payload) {
		InternalNetStream stream = _streams.get(streamId);
		if (stream != null) {
			stream.onAudio(timestamp, payload);
		}
	}

	public void onVideo(Connector connector, int timestamp, int streamId, byte[] payload) {
		InternalNetStream stream = _streams.get(streamId);
		if (stream != null) {
			stream.onVideo(timestamp, payload);
		}
	}

	public void onConnected(Connector connector) {
		Map<String, Object> obj = new HashMap<String, Object>();
		// Example: the path "/live/room" splits to ["", "live", "room"], giving app "live"; an
		// empty path gives [""] and app "".
		String pathArray[] = _uri.getPath().split("/");
		if (pathArray.length > 1) {
			obj.put("app", pathArray[1]);
		} else {
			obj.put("app", "");
		}
		obj.put("flashver", "FMSc/1.0");
		obj.put("swfUrl", "java");
		obj.put("tcUrl", _uri.toString());
		obj.put("fpad", false);
		obj.put("audioCodecs", 1024);
		obj.put("videoCodecs", 128);
		obj.put("videoFunction", 0);
		obj.put("pageUrl", "android");
		obj.put("objectEncoding", _objectEncoding);

		// connect命令使用事务号1
		_connector.sendCommand("connect", 1, 0, obj, _arguments);
	}

	public void onClosed(Connector connector) {
		// Clearing the connector makes connected() false and makes call() and onStreamCall drop
		// commands; registered streams are not disposed here.
		_connector = null;
		_client = null;

		Map<String, Object> obj = new HashMap<String, Object>();
		obj.put("level", "status");
		obj.put("code", "NetConnection.Connect.Closed");
		obj.put("description", "connection closed");

		NetStatusEvent event = new NetStatusEvent(obj);
		dispatchEvent(event);
	}

	private void dispatchEvent(Object event) {
		Set<EventListener> set = _listeners.get(event.getClass().getName());
		if (set == null) {
			return;
		}
		// A copy, so a listener may remove itself while handling the event.
		for (EventListener l : new HashSet<EventListener>(set)) {
			l.onEvent(event);
		}
	}
}
