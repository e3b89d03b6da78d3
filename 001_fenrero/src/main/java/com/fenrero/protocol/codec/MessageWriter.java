/*
 * Writes a Message2 as one frame that MessageReader can parse. The frame is the 0xAA magic byte
 * and a four-byte size, then the message type name, the current time and a type-specific body.
 * Lengths known only after writing are handled by skipping their space, writing the content,
 * seeking back to fill in the length and returning to the end. The buffer must therefore support
 * repositioning. Each body writer must keep the field count and order that the reader checks.
 */
package com.fenrero.protocol.codec;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.fenrero.protocol.BufferWriter;
import com.fenrero.protocol.message.type.AppMessage;
import com.fenrero.protocol.message.type.HeartbeatMessage;
import com.fenrero.protocol.message.type.Message2;
import com.fenrero.protocol.message.type.ReadyMessage;
import com.fenrero.protocol.message.type.RejectMessage;
import com.fenrero.protocol.message.type.StatusMessage;
import com.fenrero.serial.wire.WireEncoder;

import java.util.Map;

final class MessageWriter {
	private static final Joiner LINE_JOINER = Joiner.on('\n').skipNulls();
	public static void writeMessage(BufferWriter anOutputBuffer,final Message2 aMessage){
		Preconditions.checkNotNull(aMessage, "aMessage cannot be null");
		anOutputBuffer.writeByte((byte)0xAA);
		// reserve 4 bytes for the frame size, written once the content is known
		final int sizePosition = anOutputBuffer.getPosition();
		anOutputBuffer.setPosition(anOutputBuffer.getPosition()+4);
		final int startContentPos = anOutputBuffer.getPosition();
		WireEncoder.writeValue(anOutputBuffer, aMessage.getType().toString());
		// The timestamp is taken at encode time, not from the message.
		WireEncoder.writeValue(anOutputBuffer, System.currentTimeMillis());
		Preconditions.checkNotNull(anOutputBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aMessage, "aMessage cannot be null");
		if ("MESSAGE".equals(aMessage.getType())){
			writeAppMessage(anOutputBuffer, (AppMessage)aMessage);
		}else if ("HEARTBEAT".equals(aMessage.getType())){
			writeHeartbeatMessage(anOutputBuffer, (HeartbeatMessage)aMessage);
		}else if ("READY".equals(aMessage.getType())){
			writeReadyMessage(anOutputBuffer, (ReadyMessage)aMessage);
		}else if ("REJECT".equals(aMessage.getType())){
			writeRejectMessage(anOutputBuffer, (RejectMessage)aMessage);
		}else if ("STATUS".equals(aMessage.getType())){
			writeStatusMessage(anOutputBuffer, (StatusMessage)aMessage);
		}else{
			throw new IllegalArgumentException("Unknown message type '"+aMessage.getType()+"'");
		}
		final int endContentPos = anOutputBuffer.getPosition();
		// The size counts only what follows the size field. For example, a 20-byte type, timestamp
		// and body give size 20 and a 25-byte frame once the magic byte and the size field are
		// added. writeRawInt must fill exactly the four reserved bytes.
		final int size = endContentPos - startContentPos;
		anOutputBuffer.setPosition(sizePosition);
		WireEncoder.writeRawInt(anOutputBuffer, size);
		// Restoring the end position leaves the writer just after the frame, ready for the next
		// one.
		anOutputBuffer.setPosition(endContentPos);
	}
	/**
	 * Writes the five-field record that MessageReader expects for MESSAGE. The content is encoded
	 * as a binary field whose length is filled in after the content is written.
	 */
	private static void writeAppMessage(BufferWriter aBuffer,AppMessage aMttAppMsg){
		Preconditions.checkNotNull(aMttAppMsg, "aMttAppMsg cannot be null.");
		WireEncoder.writeRecordHeader(aBuffer, 5);
		WireEncoder.writeLong(aBuffer, aMttAppMsg.getIdentifier());
		WireEncoder.writeLong(aBuffer, aMttAppMsg.getSync());
		WireEncoder.writeBoolean(aBuffer, aMttAppMsg.isGuaranteedDelivery());
		WireEncoder.writeLong(aBuffer, aMttAppMsg.getTtl());
		// reserve 5 bytes for the binary header of the content
		final int sizePosition = aBuffer.getPosition();
		final int contentStartPosition;
		final int contentEndPosition;
		aBuffer.setPosition(aBuffer.getPosition()+5);
		contentStartPosition = aBuffer.getPosition();
		WireEncoder.writeValue(aBuffer, aMttAppMsg.getContent());
		contentEndPosition = aBuffer.getPosition();
		aBuffer.setPosition(sizePosition);
		// writeBinaryHeader must emit exactly five bytes for any length; otherwise it would
		// overwrite the start of the content or leave a gap before it.
		WireEncoder.writeBinaryHeader(aBuffer, contentEndPosition - contentStartPosition);
		aBuffer.setPosition(contentEndPosition);
	}
	/**
	 * Heartbeats are a single long with no record header, matching the reader, which reads one
	 * long.
	 */
	private static void writeHeartbeatMessage(BufferWriter aBuffer,HeartbeatMessage aMessage){
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aMessage, "aMessage cannot be null");
		WireEncoder.writeLong(aBuffer, aMessage.getDone());
	}
	private static void writeReadyMessage(BufferWriter aBuffer,ReadyMessage aMessage){
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aMessage, "aMessage cannot be null");
		WireEncoder.writeRecordHeader(aBuffer, 7);
		WireEncoder.writeLong(aBuffer, aMessage.getAck());
		WireEncoder.writeInt(aBuffer, aMessage.getLimit());
		WireEncoder.writeBoolean(aBuffer, aMessage.isReset());
		WireEncoder.writeLong(aBuffer, aMessage.getResetAck());
		WireEncoder.writeLong(aBuffer, aMessage.getResetDone());
		WireEncoder.writeString(aBuffer, aMessage.getNotify());
		WireEncoder.writeString(aBuffer, aMessage.getSessionId());
	}
	private static void writeRejectMessage(BufferWriter aBuffer,RejectMessage aMessage){
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aMessage, "aMessage cannot be null");
		WireEncoder.writeRecordHeader(aBuffer, 2);
		WireEncoder.writeString(aBuffer, aMessage.getInfo());
		WireEncoder.writeInt(aBuffer, aMessage.getErrorCode());
	}
	/**
	 * Flattens the user-info map into key=value lines joined by newlines, which the reader splits
	 * again. Keys must not contain '=', neither keys nor values may contain a newline, and
	 * surrounding spaces are trimmed on reading. A null key or value makes Joiner throw
	 * NullPointerException. An empty map yields an empty string, which the reader turns back into
	 * an empty map.
	 */
	private static void writeStatusMessage(BufferWriter aBuffer,StatusMessage aMessage){
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aMessage, "aMessage cannot be null");
		String[] elements = new String[aMessage.getUserInfos().size()];
		final Map<String, String> userInfos = aMessage.getUserInfos();
		final Joiner joiner = Joiner.on('=');
		int idx = 0;
		for(Map.Entry<String, String> currentEntry:userInfos.entrySet()){
			// The empty varargs array selects the join(first, second, rest...) overload, producing
			// for example "host=a".
			elements[idx++] = joiner.join(currentEntry.getKey(), currentEntry.getValue(), new Object[]{});
		}
		String userInfoText = LINE_JOINER.join(elements);
		WireEncoder.writeRecordHeader(aBuffer, 4);
		WireEncoder.writeBinary(aBuffer, aMessage.getProtocolVersion());
		WireEncoder.writeString(aBuffer, aMessage.getId());
		WireEncoder.writeLong(aBuffer, aMessage.getDone());
		WireEncoder.writeString(aBuffer, userInfoText);
	}
}
