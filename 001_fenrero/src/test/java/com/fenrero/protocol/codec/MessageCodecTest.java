/*
 * Round-trips protocol messages through MessageCodec. encode writes a frame into a ByteBuffer2
 * wrapped in AndroidBuffer, and the buffer is flipped and then decoded. When a frame is only
 * partly there, decode returns null and leaves the read position where it was, through both
 * AndroidBuffer and NioBuffer. A wrong magic byte, or records that run past the end of a whole
 * frame, make it throw ProtocolException.
 */
package com.fenrero.protocol.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.fenrero.android.util.ByteBuffer2;
import com.fenrero.protocol.ProtocolException;
import com.fenrero.protocol.UnderflowException;
import com.fenrero.protocol.buffer.AndroidBuffer;
import com.fenrero.protocol.buffer.NioBuffer;
import com.fenrero.protocol.message.type.AppMessage;
import com.fenrero.protocol.message.type.HeartbeatMessage;
import com.fenrero.protocol.message.type.Message2;
import com.fenrero.protocol.message.type.ObjectContent;
import com.fenrero.protocol.message.type.ReadyMessage;
import com.fenrero.protocol.message.type.RejectMessage;
import com.fenrero.protocol.message.type.StatusMessage;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageCodecTest {

	private final MessageCodec codec = new MessageCodec();

	/**
	 * Encodes into a growing ByteBuffer2, flips it for reading and copies out exactly the
	 * remaining bytes, so the array holds just the frame.
	 */
	private byte[] encode(Message2 aMessage) {
		ByteBuffer2 buffer = new ByteBuffer2();
		codec.encode(aMessage, new AndroidBuffer(buffer));
		buffer.flip();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.read(bytes);
		return bytes;
	}

	/**
	 * Wraps the bytes so decoding starts at position 0.
	 */
	private Message2 decode(byte[] aBytes) {
		return codec.decode(new AndroidBuffer(ByteBuffer2.wrap(aBytes)));
	}

	@Test
	public void eachMessageKindSurvivesARoundTrip() {
		// Protocol version, id, done count and the user-info map all come back equal, which checks
		// that strings and maps are carried in the frame.
		StatusMessage status = (StatusMessage) decode(encode(new StatusMessage(Message2.PROTOCOL_VERSION, "s1", 4,
				ImmutableMap.of("appName", "demo", "url", "a=b"))));
		assertArrayEquals(Message2.PROTOCOL_VERSION, status.getProtocolVersion());
		assertEquals("s1", status.getId());
		assertEquals(4, status.getDone());
		assertEquals(ImmutableMap.of("appName", "demo", "url", "a=b"), status.getUserInfos());

		// The fields are compared through toString, which maps the constructor arguments to ack=3,
		// limit=60, reset=true, resetAck=2, resetDone=7, notify and sessionId.
		ReadyMessage ready = (ReadyMessage) decode(encode(new ReadyMessage(3, 60, true, 2, 7, "t|m|u", "s1")));
		assertEquals("MttReadyMsg [sessionId=s1, ack=3, limit=60, reset=true, resetAck=2, resetDone=7, notify=t|m|u]",
				ready.toString());

		// Identifier 5, sync 9, ttl 1000 and guaranteed delivery are read back, and the content
		// bytes are compared only as bytes; the 11L argument is not checked.
		AppMessage app = (AppMessage) decode(encode(new AppMessage(5, 9, new ObjectContent("chat", 77L,
				new byte[] { 0x17, 1, 0, 0, 0, 'x' }), 11L, 1000, true)));
		assertEquals(5, app.getIdentifier());
		assertEquals(9, app.getSync());
		assertEquals(1000, app.getTtl());
		assertEquals(true, app.isGuaranteedDelivery());
		assertEquals("chat", app.getContent().getObjectType());
		assertEquals(77L, app.getContent().getDate());
		assertArrayEquals(new byte[] { 0x17, 1, 0, 0, 0, 'x' }, app.getContent().getContent());

		assertEquals(12, ((HeartbeatMessage) decode(encode(new HeartbeatMessage(12)))).getDone());
		// The decoded reject message must be equal to the TRY_LATER constant.
		assertEquals(RejectMessage.TRY_LATER, decode(encode(RejectMessage.TRY_LATER)));
	}

	@Test
	public void aFrameOfSeveralKilobytesKeepsEveryByte() {
		// 300 copies of a 10-character string give 3000 characters in a single user-info value.
		String big = Strings.repeat("0123456789", 300);
		byte[] bytes = encode(new StatusMessage(Message2.PROTOCOL_VERSION, "", 1, ImmutableMap.of("big", big)));
		assertEquals(big, ((StatusMessage) decode(bytes)).getUserInfos().get("big"));
	}

	@Test
	public void aFrameInTwoPiecesIsDecodedOnceWhole() {
		byte[] bytes = encode(new HeartbeatMessage(42));
		ByteBuffer2 buffer = new ByteBuffer2();
		// With only the first 10 bytes of the frame, decode returns null and the read position
		// stays at 0, so nothing is consumed.
		buffer.write(Arrays.copyOf(bytes, 10));
		buffer.flip();
		assertNull(codec.decode(new AndroidBuffer(buffer)));
		assertEquals(0, buffer.getReadPosition());

		// compact keeps the 10 unread bytes, and writing the rest after them makes the frame
		// whole.
		buffer.compact();
		buffer.write(Arrays.copyOfRange(bytes, 10, bytes.length));
		buffer.flip();
		assertEquals(42, ((HeartbeatMessage) codec.decode(new AndroidBuffer(buffer))).getDone());
		// Decoding the whole frame consumes every byte of it.
		assertEquals(0, buffer.remaining());

		// A bare java.nio ByteBuffer through NioBuffer behaves the same way: null, and position
		// still 0.
		ByteBuffer piece = ByteBuffer.wrap(Arrays.copyOf(bytes, 10));
		assertNull(codec.decode(new NioBuffer(piece)));
		assertEquals(0, piece.position());
	}

	@Test
	public void aWholeFrameWhoseRecordsRunPastItsEndIsRefused() {
		byte[] bytes = encode(new HeartbeatMessage(42));
		// one byte less, and a size that says so: the frame is whole, its last record is cut
		byte[] cut = Arrays.copyOf(bytes, bytes.length - 1);
		// Lowering the byte at index 1 by one makes the frame look whole to decode, so the failure
		// comes from the record check instead of a null for more data.
		cut[1]--;
		try {
			decode(cut);
			fail();
		} catch (ProtocolException expected) {
			assertEquals("Records run past the end of their frame", expected.getMessage());
		}
		try {
			// Asking readString for 5 bytes when only 2 remain throws UnderflowException.
			new AndroidBuffer(ByteBuffer2.wrap(new byte[] { 'a', 'b' })).readString(StandardCharsets.UTF_8, 5);
			fail();
		} catch (UnderflowException expected) {
		}
	}

	@Test
	public void aWrongMagicByteIsRefused() {
		byte[] bytes = encode(new HeartbeatMessage(1));
		// With the first byte set to 0x55, the message shows both the byte found and the expected
		// one in hex.
		bytes[0] = 0x55;
		try {
			decode(bytes);
			fail();
		} catch (ProtocolException expected) {
			assertEquals("Unexpected magic number '55', expecting 'aa'", expected.getMessage());
		}
	}
}
