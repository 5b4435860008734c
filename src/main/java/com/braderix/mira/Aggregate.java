/*
 * Packs and unpacks an aggregate payload: a run of sub-messages, each an 11-byte header (1-byte
 * type, 3-byte length, 4-byte timestamp, 3-byte stream id) followed by its payload bytes.
 */
package com.braderix.mira;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * 类：Aggregate
 * 摘要：聚合多条RTMP消息
 */
class Aggregate implements Packet {
	
	/**
	 * 类成员属性：messages
	 * 摘要：聚合的消息
	 */
	private Collection<RtmpMessage> _messages;

	/**
	 * 类成员函数：getMessages()
	 */
	public Collection<RtmpMessage> getMessages() {
		return _messages;
	}
	/**
	 * 类成员函数：setMessages (Collection<RtmpMessage> messages)
	 * 参数：messages - 信息容器
	 * 摘要：设置消息集合
	 */
	public void setMessages(Collection<RtmpMessage> messages) {
		_messages = messages;
	}

	public boolean pack(IoBuffer buffer) throws Exception {
		// A null collection writes nothing and still reports success. Otherwise each message is
		// written as header then payload, in collection order.
		if (_messages == null) {
			return true;
		}
		
		for (RtmpMessage rtmpMessage : _messages) {
			Rtmp.writeInt(rtmpMessage.getType(), buffer, 1);
			Rtmp.writeInt(rtmpMessage.getPayload().length, buffer, 3);
			Rtmp.writeInt(rtmpMessage.getTimestamp(), buffer, 4);
			Rtmp.writeInt(rtmpMessage.getStreamId(), buffer, 3);
			buffer.put(rtmpMessage.getPayload());
		}
		
		return true;
	}

	public boolean unpack(IoBuffer buffer) throws Exception {
		// A fresh list replaces any earlier contents, even when this call later throws.
		_messages = new ArrayList<RtmpMessage>();
		
		while (buffer.hasRemaining()) {
			int msgType = Rtmp.readInt(buffer, 1);
			int msgLength = Rtmp.readInt(buffer, 3);
			int timestamp = Rtmp.readInt(buffer, 4);
			int streamId = Rtmp.readInt(buffer, 3);

			// A declared length past the end of the buffer aborts with an exception. _messages
			// keeps whatever entries were added before that point.
			if (buffer.remaining() < msgLength) {
				throw new Exception("message length bigger than input remaining");
			}
			byte payload[] = new byte[msgLength];
			buffer.get(payload);
			// Skip the 4-byte back pointer that follows each payload.
			if (buffer.remaining() >= 4) {
				// If fewer than four bytes remain, the payload ended the buffer and nothing is
				// skipped.
				buffer.skip(4);
			}
			
			_messages.add(new RtmpMessage((byte)msgType, timestamp, streamId, payload));
		}
		
		return true;
	}
}
