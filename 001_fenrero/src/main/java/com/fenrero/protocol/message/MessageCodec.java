/*
 * Converts Message2 objects to and from bytes: encode writes through a BufferWriter and decode
 * reads back through a BufferReader.
 */
package com.fenrero.protocol.message;

import com.fenrero.protocol.BufferReader;
import com.fenrero.protocol.BufferWriter;
import com.fenrero.protocol.message.type.Message2;

public interface MessageCodec {

	public void encode(final Message2 aMessage, final BufferWriter aBuffer);

	public Message2 decode(final BufferReader aBuffer);

}
