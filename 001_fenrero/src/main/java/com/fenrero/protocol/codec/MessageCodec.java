/*
 * Adapts the message codec interface to the static MessageReader and MessageWriter helpers. decode
 * passes the whole input buffer to MessageReader.parse, which returns null for an incomplete
 * frame. encode rejects null arguments before framing the message.
 */
package com.fenrero.protocol.codec;

import com.google.common.base.Preconditions;
import com.fenrero.protocol.BufferReader;
import com.fenrero.protocol.BufferWriter;
import com.fenrero.protocol.message.type.Message2;

public final class MessageCodec implements com.fenrero.protocol.message.MessageCodec {
	@Override
	public final Message2 decode(BufferReader anInputBuffer) {
		return MessageReader.parse(anInputBuffer);
	}
	@Override
	public final void encode(Message2 aMessage, BufferWriter anOutputBuffer) {
		Preconditions.checkNotNull(aMessage, "aMessage cannot be null");
		Preconditions.checkNotNull(anOutputBuffer, "anOutputBuffer cannot be null");
		MessageWriter.writeMessage(anOutputBuffer, aMessage);
	}
}
