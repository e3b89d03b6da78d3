/*
 * Feeds the output of MessageCompressor to InflaterDecoder in pieces of uneven size and checks
 * that each message comes out whole. The compressor writes both messages to one stream, and a
 * single decoder carries its state from the first message into the second.
 */
package com.fenrero.android.network.clientchannel.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.fenrero.android.util.ByteBuffer2;
import com.google.common.base.Strings;
import com.google.common.primitives.Bytes;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressionTest {

	@Test
	public void compressedMessagesAreInflatedFromPieces() {
		byte[] first = "first message".getBytes(StandardCharsets.UTF_8);
		byte[] second = Strings.repeat("second message ", 4000).getBytes(StandardCharsets.UTF_8);
		MessageCompressor compressor = new MessageCompressor();
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		compressor.compress(first, wire);
		// firstEnd marks where the first compressed message ends in the shared stream.
		int firstEnd = wire.size();
		compressor.compress(second, wire);
		byte[] bytes = wire.toByteArray();

		InflaterDecoder decoder = new InflaterDecoder();
		ByteBuffer2 output = new ByteBuffer2();
		// the zlib header alone, then the rest of the first message: it is whole once its piece ends
		assertEquals(0, decoder.inflate(2, Arrays.copyOf(bytes, 2), output));
		assertEquals(0, decoder.inflate(firstEnd - 2, Arrays.copyOfRange(bytes, 2, firstEnd), output));
		output.flip();
		byte[] read = new byte[output.remaining()];
		output.read(read);
		assertArrayEquals(first, read);

		output.compact();
		// The second message, 60000 bytes of text, is fed in 7-byte pieces, the last one shorter,
		// and inflate must return 0 for each piece.
		for (int start = firstEnd; start < bytes.length; start += 7) {
			byte[] piece = Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + 7));
			assertEquals(0, decoder.inflate(piece.length, piece, output));
		}
		output.flip();
		read = new byte[output.remaining()];
		output.read(read);
		assertArrayEquals(second, read);
	}
}
