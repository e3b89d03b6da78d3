/*
 * Parses one framed message from a buffer: a 0xAA magic byte, a raw int size, then that many bytes
 * holding an envelope. The envelope's object type selects how its content is read into a Message2
 * subclass. Most bodies are records whose field count is checked before the fields are read, in
 * the order MessageWriter writes them; heartbeats carry a bare long with no record header.
 * Underflow before the frame content is sliced rewinds the buffer and returns null, so the caller
 * can retry once more data arrives. Underflow inside a sliced frame becomes a ProtocolException.
 */
package com.fenrero.protocol.codec;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Maps;
import com.fenrero.protocol.BufferReader;
import com.fenrero.protocol.ProtocolException;
import com.fenrero.protocol.UnderflowException;
import com.fenrero.protocol.buffer.NioBuffer;
import com.fenrero.protocol.message.type.AppMessage;
import com.fenrero.protocol.message.type.HeartbeatMessage;
import com.fenrero.protocol.message.type.Message2;
import com.fenrero.protocol.message.type.ObjectContent;
import com.fenrero.protocol.message.type.ReadyMessage;
import com.fenrero.protocol.message.type.RejectMessage;
import com.fenrero.protocol.message.type.StatusMessage;
import com.fenrero.serial.wire.WireDecoder;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Map;

public final class MessageReader {
	/**
	 * Splits the status user-info text into non-empty, trimmed lines; EQUALS_SPLITTER then splits
	 * each line on every '=' and trims each piece.
	 */
	private static final Splitter LINE_SPLITTER = Splitter.on('\n').omitEmptyStrings().trimResults();
	private static final Splitter EQUALS_SPLITTER = Splitter.on('=').trimResults();
	public static Message2 parse(BufferReader anInputBuffer){
		Preconditions.checkNotNull(anInputBuffer, "anInputBuffer cannot be null");
		Message2 rMessage = null;
		// Remembered so that an incomplete frame can be rewound to its magic byte.
		int startPosition = anInputBuffer.getPosition();
		// Stays false until the slice succeeds, and decides whether an UnderflowException means
		// more data is needed or the frame is malformed.
		boolean wholeFrame = false;
		try{
			// every frame starts with the 0xAA magic byte
			final byte magicNumber = anInputBuffer.readByte();
			if (magicNumber != (byte)0xAA){
				throw new ProtocolException(String.format("Unexpected magic number '%02x', expecting '%02x'", magicNumber,(byte)0xAA));
			}
			final int size = WireDecoder.readRawInt(anInputBuffer);
			// Content is read from this slice, so the records are bounded by the declared size
			// rather than by whatever follows in the input.
			BufferReader contentBuffer = anInputBuffer.slice(size);
			wholeFrame = true;
			ObjectContent object = WireDecoder.readEnvelope(contentBuffer);
			Preconditions.checkNotNull(object, "anObject cannot be null");
			final String type = object.getObjectType();
			NioBuffer contentInput = new NioBuffer(ByteBuffer.wrap(object.getContent()));
			if ("MESSAGE".equals(type)){
				Preconditions.checkNotNull(contentInput, "anInput cannot be null");
				final int recordSize = WireDecoder.readRecordLength(contentInput);
				if (recordSize != 5){
					throw new ProtocolException("Unexpected record size: "+recordSize);
				}
				long identifier = WireDecoder.readLong(contentInput);
				long sync = WireDecoder.readLong(contentInput);
				boolean guaranteedDelivery = WireDecoder.readBoolean(contentInput);
				long ttl = WireDecoder.readLong(contentInput);
				BufferReader messageBuffer = WireDecoder.readBinary(contentInput);
				if (messageBuffer == null){
					throw new ProtocolException("Message has no content.");
				}
				// The content bytes are themselves an envelope, and its date becomes the
				// AppMessage date.
				ObjectContent content = WireDecoder.readEnvelope(messageBuffer);
				rMessage = new AppMessage(identifier, sync, content, content.getDate(), ttl, guaranteedDelivery);
			}else if ("HEARTBEAT".equals(type)){
				Preconditions.checkNotNull(contentInput, "anInput cannot be null");
				long done = WireDecoder.readLong(contentInput);
				rMessage = new HeartbeatMessage(done);
			}else if ("READY".equals(type)){
				Preconditions.checkNotNull(contentInput, "anInput cannot be null");
				final int recordSize = WireDecoder.readRecordLength(contentInput);
				if (recordSize != 7){
					throw new ProtocolException("Unexpected record size: "+recordSize);
				}
				long ack = WireDecoder.readLong(contentInput);
				int limit = WireDecoder.readInt(contentInput);
				boolean reset = WireDecoder.readBoolean(contentInput);
				long resetAck = WireDecoder.readLong(contentInput);
				long resetDone = WireDecoder.readLong(contentInput);
				String notify = WireDecoder.readString(contentInput);
				String sessionId = WireDecoder.readString(contentInput);
				rMessage = new ReadyMessage(ack, limit, reset, resetAck, resetDone, notify, sessionId);
			}else if ("REJECT".equals(type)){
				Preconditions.checkNotNull(contentInput, "anInputBuffer cannot be null");
				final int recordSize = WireDecoder.readRecordLength(contentInput);
				if (recordSize != 2){
					throw new ProtocolException("Unexpected record size: "+recordSize);
				}
				String info = WireDecoder.readString(contentInput);
				int errorCode = WireDecoder.readInt(contentInput);
				rMessage = new RejectMessage(info, errorCode);
			}else if ("STATUS".equals(type)){
				rMessage = parseStatus(contentInput);
			}else{
				throw new IllegalArgumentException("Unknown message type '"+type+"'");
			}
		}catch (UnderflowException e) {
			// Once the slice succeeded the whole frame was available, so running out of bytes
			// means the records disagree with the declared size.
			if (wholeFrame){
				throw new ProtocolException("Records run past the end of their frame");
			}
			// incomplete frame: rewind so it can be read again once more data arrived
			rMessage = null;
			anInputBuffer.setPosition(startPosition);
		}
		return rMessage;
	}
	/**
	 * Reads a four-field STATUS record: a binary protocol version, an id, a done counter and
	 * newline-separated key=value text that becomes a map. For the line 'a = b=c' the trimmed
	 * pieces are a, b and c, so the key is a and the rejoined value is b=c. A line without '='
	 * maps to an empty value, and a repeated key keeps its last value.
	 */
	private static Message2 parseStatus(final BufferReader anInputBuffer){
		Message2 rMessage = null;
		Preconditions.checkNotNull(anInputBuffer, "anInputBuffer cannot be null");
		final int size = WireDecoder.readRecordLength(anInputBuffer);
		if (size != 4){
			throw new ProtocolException("Unexpected record size: "+size);
		}
		BufferReader protocolVersionBuffer = WireDecoder.readBinary(anInputBuffer);
		String id = WireDecoder.readString(anInputBuffer);
		long done = WireDecoder.readLong(anInputBuffer);
		String userInfoText = WireDecoder.readString(anInputBuffer);
		Iterable<String> lines = LINE_SPLITTER.split(userInfoText);
		StringBuilder builder = new StringBuilder();
		final Map<String,String> userInfos = Maps.newHashMap();
		for(String line:lines){
			final Iterator<String> it = EQUALS_SPLITTER.split(line).iterator();
			final String key = it.next();
			// The builder is reused across lines, so it is emptied before each value is rebuilt.
			builder.delete(0, builder.length());
			while(it.hasNext()){
				builder.append(it.next());
				if (it.hasNext()){
					builder.append('=');
				}
			}
			userInfos.put(key, builder.toString());
		}
		// Exactly two version bytes are copied out of the binary field read at the start of the
		// record.
		byte[] protocolVersion = new byte[2];
		protocolVersionBuffer.readBytes(protocolVersion);
		rMessage = new StatusMessage(protocolVersion, id, done, userInfos);
		return rMessage;
	}
}
