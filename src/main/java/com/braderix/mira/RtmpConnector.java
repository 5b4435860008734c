/*
 * Runs an RTMP client session over a MINA NIO socket. connect starts a worker thread that opens
 * the TCP connection and then blocks until the session closes. MINA callbacks on this object drive
 * _state through the handshake (hello, keying, verify) and then into chunk parsing. Received bytes
 * build up in _input and are passed to recv, which picks the parser from _state. Decoded commands,
 * audio and video go to the ConnectorHandler, while chunk-size and ping messages are handled here.
 * Outgoing messages need the MessageWriter, which exists only after the handshake verifies.
 */
package com.braderix.mira;

import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

class RtmpConnector extends Connector implements IoHandler {

	/**
	 * Twenty seconds, given in milliseconds to setConnectTimeoutMillis.
	 */
	private static final int CONNECT_TIMEOUT = 20 * 1000;
	/**
	 * Used when the URI carries no port, which URI.getPort reports as -1.
	 */
	private static final int DEFAULT_RTMP_PORT = 1935;
	/**
	 * If more than 64 KiB stay unparsed after a read, the connection is closed.
	 */
	private static final int MAX_INPUT_BUFFER_LENGTH = 64 * 1024;

	/**
	 * _state starts at NONE, moves to HELLO_SENT in sessionOpened, and each valid handshake reply
	 * advances it one step to CONNECTED; recv ignores bytes while it is NONE.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_HELLO_SENT = 1;
	private static final int STATE_KEYING_SENT = 2;
	private static final int STATE_VERIFY_SENT = 3;
	private static final int STATE_CONNECTED = 4;

	private URI _uri;
	private SocketConnector _socket;
	private IoSession _session;
	private ConnectorHandler _handler;
	/**
	 * Holds received bytes across messageReceived calls so a packet split over reads can be
	 * parsed; created lazily and dropped by close.
	 */
	private IoBuffer _input;
	private Thread _thread;
	private MessageReader _reader;
	private MessageWriter _writer;
	/**
	 * Digest of the keying packet this side sent, kept so onVerify can check the server's verify
	 * against it; cleared once connected.
	 */
	private byte[] _digest;
	private int _state = STATE_NONE;
	/**
	 * Guards _socket between the worker's connect call and close, which is why the worker checks
	 * _socket again inside the lock.
	 */
	private Object mLock = new Object();

	public RtmpConnector() {
		_state = STATE_NONE;
	}

	@Override
	public boolean connected() {
		return _state == STATE_CONNECTED;
	}

	@Override
	public void connect(URI uri) {
		_uri = uri;
		// A new connector is made on every call, with this object as its IoHandler so all session
		// callbacks arrive here.
		_socket = new NioSocketConnector();
		_socket.setConnectTimeoutMillis(CONNECT_TIMEOUT);
		_socket.setHandler(this);
		_thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// close may already have run before the thread was scheduled.
				if (_socket == null || _socket.isDisposing())
					return;
				ConnectFuture future = null;
				synchronized (mLock) {
					// For example, a URI with no port connects to host:1935.
					int port = _uri.getPort() == -1 ? DEFAULT_RTMP_PORT : _uri
							.getPort();
					if (_socket != null) {
						future = _socket.connect(new InetSocketAddress(_uri
								.getHost(), port));
					}
				}
				// A failed or timed-out connect reports onClosed once and drops the handler so
				// nothing reports it again.
				if (future == null
						|| !future.awaitUninterruptibly().isConnected()) {
					if (_handler != null) {
						_handler.onClosed(RtmpConnector.this);
						_handler = null;
					}
					return;
				}
				future.getSession().getCloseFuture().awaitUninterruptibly();
			}
		}, getClass().getSimpleName());
		_thread.start();
	}

	@Override
	public void close() {
		synchronized (mLock) {
			// close does not notify the handler itself; callers that need onClosed call it before
			// close.
			_handler = null;
			if (_socket != null) {
				_socket.dispose();
				_socket = null;
			}
			if (_input != null) {
				_input.clear();
				_input = null;
			}
			if (_thread != null && _thread.isAlive()) {
				_thread.interrupt();
				_thread = null;
			}
		}
	}

	@Override
	public void sendCommand(String name, int transactionId, int streamId,
			Object commandInfo, Object... args) {
		Command command = new Command();
		command.setName(name);
		command.setTransactionId(transactionId);
		command.setCommandInfo(commandInfo);
		command.setArguments(args);
		try {
			// Any failure here, including a send before the handshake has created _writer,
			// disposes the connector without telling the handler.
			sendMessage((byte) 20, 0, streamId, command);
		} catch (Exception e) {
			e.printStackTrace();
			_socket.dispose();
			_socket = null;
		}
	}

	@Override
	public void sendAudio(int time, int streamId, byte[] payload) {
		try {
			sendMessage((byte) 8, time, streamId, payload);
		} catch (Exception e) {
			e.printStackTrace();
			_socket.dispose();
			_socket = null;
		}
	}

	@Override
	public void sendVideo(int time, int streamId, byte[] payload) {
		try {
			sendMessage((byte) 9, time, streamId, payload);
		} catch (Exception e) {
			e.printStackTrace();
			_socket.dispose();
			_socket = null;
		}
	}

	@Override
	public void setHandler(ConnectorHandler handler) {
		_handler = handler;
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {

	}

	@Override
	public void messageReceived(IoSession session, Object message)
			throws Exception {
		if (_input == null) {
			_input = IoBuffer.allocate(0);
			_input.setAutoExpand(true);
			_input.setAutoShrink(true);
		}
		IoBuffer buf = (IoBuffer) message;
		// Drops consumed bytes by moving any unread leftover to the front, then appends the new
		// bytes after it so a partial message from an earlier read is parsed first.
		// (on the ByteBuffer itself: IoBuffer.compact() of MINA 2.0.7 spins when it would shrink)
		_input.buf().compact();
		_input.put(buf.array(), buf.position(), buf.remaining());
		_input.flip();
		// flip() drops the mark, which Rtmp.read resets to while a packet is partial.
		_input.mark();
		// Each recv call parses at most one handshake packet or one MessageReader read. The loop
		// stops once a pass consumes nothing: with 10 bytes left and 10 still left afterwards, the
		// packet is incomplete and waits for the next read.
		while (_input.hasRemaining()) {
			int remaining = _input.remaining();
			try {
				recv();
			} catch (Exception e) {
				e.printStackTrace();
				if (_handler != null) {
					_handler.onClosed(this);
				}
				close();
				break;
			}
			if (remaining == _input.remaining())
				break;
		}
		if (_input.remaining() > MAX_INPUT_BUFFER_LENGTH) {
			if (_handler != null) {
				_handler.onClosed(this);
			}
			close();
		}
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {

	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		if (_handler != null) {
			_handler.onClosed(this);
		}
		close();
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		_session = session;
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {

	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		// The handshake begins as soon as TCP opens; the state is set only after the hello is
		// written, so replies are parsed as hello replies.
		send(new HandshakeHello((byte) 3));
		_state = STATE_HELLO_SENT;
	}

	private void recv() throws Exception {
		switch (_state) {
		case STATE_HELLO_SENT:
			onHello(_input);
			break;
		case STATE_KEYING_SENT:
			onKeying(_input);
			break;
		case STATE_VERIFY_SENT:
			onVerify(_input);
			break;
		case STATE_CONNECTED:
			onChunk(_input);
			break;
		// In STATE_NONE no bytes are consumed, so the read loop in messageReceived exits at once.
		default:
			break;
		}
	}

	private void send(Packet packet) throws Exception {
		// _session is set in sessionCreated, so packets sent before then throw.
		if (_session == null) {
			throw new Exception("write packet before connected");
		}
		Rtmp.write(packet, _session);
	}

	private void sendMessage(byte type, int time, int streamId, Packet packet)
			throws Exception {
		sendMessage(new RtmpMessage(type, time, streamId, packet));
	}

	private void sendMessage(byte type, int time, int streamId, byte[] payload)
			throws Exception {
		sendMessage(new RtmpMessage(type, time, streamId, payload));
	}

	private void sendMessage(RtmpMessage message) throws Exception {
		// The extra 128 bytes leave room for headers, and auto-expand grows the buffer beyond that
		// if needed; a 1000-byte payload starts with 1128 bytes.
		IoBuffer buffer = IoBuffer.allocate(message.getPayload().length + 128);
		buffer.setAutoExpand(true);
		_writer.write(message, buffer);
		// flip makes the written bytes readable before the session takes them.
		_session.write(buffer.flip());
	}

	private void onHello(IoBuffer in) throws Exception {
		HandshakeHello hello = new HandshakeHello();
		// Rtmp.read returns false while the reply is incomplete, leaving the state as it is so the
		// next data retries.
		if (Rtmp.read(hello, in)) {
			HandshakeKeying keying = new HandshakeKeying(0, 83886337,
					new byte[128]);
			send(keying);
			// The digest is taken from the packet just sent, to check the server's verify later.
			_digest = keying.getDigest();
			_state = STATE_KEYING_SENT;
		}
	}

	private void onKeying(IoBuffer in) throws Exception {
		HandshakeKeying keying = new HandshakeKeying();
		if (Rtmp.read(keying, in)) {
			if (!keying.isValid()) {
				throw new Exception("handshake keying not valid");
			}
			// The verify that is sent is built from the digest of the server's keying packet.
			send(new HandshakeVerify(keying.getDigest()));
			_state = STATE_VERIFY_SENT;
		}
	}

	private void onVerify(IoBuffer in) throws Exception {
		HandshakeVerify verify = new HandshakeVerify(_digest);
		if (Rtmp.read(verify, in)) {
			if (!verify.isValid()) {
				throw new Exception("handshake verify not valid");
			}
			// Reader and writer are created only here, so chunk parsing and every sendMessage call
			// depend on the handshake finishing.
			_reader = new MessageReader();
			_writer = new MessageWriter();
			_digest = null;
			_state = STATE_CONNECTED;
			// The state is already CONNECTED, so connected() returns true inside onConnected.
			if(_handler != null){
				_handler.onConnected(this);
			}
		}
	}

	private void onChunk(IoBuffer in) throws Exception {
		// read returns null until the chunks of a whole message have arrived.
		RtmpMessage message = _reader.read(in);
		if (message != null) {
			onMessage(message);
		}
	}

	private void onMessage(RtmpMessage message) throws Exception {
		switch (message.getType()) {
		// Types: 1 set chunk size, 4 user control, 20 AMF0 command, 8 audio, 9 video, 22
		// aggregate; all other types are dropped.
		case 1:
			// the size that the server's later chunks are cut at: 4 bytes, the top bit zero
			_reader.setChunkSize(IoBuffer.wrap(message.getPayload()).getInt() & 0x7fffffff);
			break;
		case 4: {
			UserControl userControl = new UserControl();
			message.read(userControl);
			onUserControl(userControl, message);
			break;
		}
		case 20: {
			Command command = new Command();
			message.read(command);
			onCommand(command, message);
			break;
		}
		case 8:
			onAudio(message);
			break;
		case 9:
			onVideo(message);
			break;
		case 22: {
			Aggregate aggregate = new Aggregate();
			message.read(aggregate);
			onAggregate(aggregate, message);
			break;
		}
		default:
			break;
		}
	}

	private void onCommand(Command command, RtmpMessage message)
			throws Exception {
		if (_handler != null) {
			// Copies the argument collection into an array for the handler's varargs call.
			Object[] args = new Object[command.getArguments().size()];
			int i = 0;
			for (Object object : command.getArguments()) {
				args[i++] = object;
			}
			_handler.onCommand(this, command.getName(),
					command.getTransactionId(), message.getStreamId(),
					command.getCommandInfo(), args);
		}
	}

	private void onUserControl(UserControl userControl, RtmpMessage message)
			throws Exception {
		switch (userControl.getEvent()) {

		case UserControlEvents.STREAM_BEGIN:
			break;

		case UserControlEvents.STREAM_EOF:
			break;

		case UserControlEvents.STREAM_DRY:
			break;

		case UserControlEvents.STREAM_IS_RECORDED:
			break;

		// Only pings get an answer: a ping response that echoes the request's timestamp, sent as a
		// user control message on stream 0 at time 0.
		case UserControlEvents.PING_REQUEST: {
			UserControl ping = new UserControl();
			ping.setEvent(UserControlEvents.PING_RESPONSE);
			ping.setTimestamp(userControl.getTimestamp());
			sendMessage((byte) 4, 0, 0, ping);
			break;
		}

		default:
			break;
		}
	}

	private void onAudio(RtmpMessage message) throws Exception {
		if(_handler != null){
			_handler.onAudio(this, message.getTimestamp(), message.getStreamId(), message.getPayload());
		}
	}

	private void onVideo(RtmpMessage message) throws Exception {
		if(_handler != null){
			_handler.onVideo(this, message.getTimestamp(), message.getStreamId(), message.getPayload());
		}
	}

	private void onAggregate(Aggregate aggregate, RtmpMessage message)
			throws Exception {
		// Each inner message goes back through onMessage, so nested aggregates are handled
		// recursively.
		for (RtmpMessage payload : aggregate.getMessages()) {
			onMessage(payload);
		}
	}

}
