/*
 * Reads tagged elements written by WireEncoder from a BufferReader. Each element starts with one
 * tag byte mapped to an ElementType, followed by a little-endian raw int or long, a
 * length-prefixed payload, or a count of nested elements. Typed readers such as readInt and
 * readString check the tag and throw on a mismatch, while readValue accepts any tag and builds
 * Java values recursively, turning records into Object[] and lists into List. Every read consumes
 * bytes, so calls must follow the order the writer used.
 */
package com.fenrero.serial.wire;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.fenrero.protocol.BufferReader;
import com.fenrero.protocol.ProtocolException;
import com.fenrero.protocol.message.type.ObjectContent;
import com.fenrero.serial.wire.WireFormat.ElementType;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Protocol element decoder.
 * 
 */
public final class WireDecoder {

	/**
	 * Maps each tag to its type; Guava's uniqueIndex throws at class load if two types share a
	 * tag.
	 */
	private static final Map<Integer, ElementType> tagTypes = Maps.uniqueIndex(Iterators.forArray(ElementType.values()),
			new Function<ElementType, Integer>() {
				@Override
				public Integer apply(final ElementType from) {
					return from.getTag();
				}
			});

	private static final Charset utf8Charset = Charset.forName("UTF-8");

	/**
	 * Mirror of WireEncoder.writeObjectContent; the content has no length prefix, so this consumes
	 * the buffer to its end and the envelope must come last.
	 */
	public static ObjectContent readEnvelope(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");

		/*
		 * Reads the first string with the object type.
		 */
		String type = WireDecoder.readString(aBuffer);

		/*
		 * Reads the second element as a date.
		 */
		long date = WireDecoder.readLong(aBuffer);

		/*
		 * Finally the rest of the buffer is the encoded payload.
		 */
		byte[] content = new byte[aBuffer.remaining()];
		aBuffer.readBytes(content);
		return new ObjectContent(type, date, content);
	}

	/**
	 * Reads the next protocol element type.
	 * 
	 * @param aBuffer
	 * @return
	 */
	private static ElementType readType(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "abuffer cannot be null");
		// The tag is read as a signed byte, and every ElementType tag lies between 0x00 and 0x1a,
		// so bytes above 0x7f turn negative and are reported as unknown.
		final byte tag = aBuffer.readByte();
		final ElementType type = WireDecoder.tagTypes.get(Integer.valueOf(tag));
		if (type == null) {
			throw new IllegalStateException(String.format("Unknown element's type '%02x'.", Integer.valueOf(tag)));
		}
		return type;
	}

	/**
	 * Consumes one tag byte and throws ProtocolException unless it is aType; the payload is left
	 * for the caller to read.
	 */
	private static ElementType expectType(final BufferReader aBuffer, final ElementType aType) {
		Preconditions.checkNotNull(aType, "aType cannot be null");
		final ElementType type = WireDecoder.readType(aBuffer);
		if (!aType.equals(type)) {
			throw new ProtocolException("Unexpected type '" + type + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return type;
	}

	/**
	 * Booleans carry no payload: the tag alone is the value.
	 */
	public static boolean readBoolean(final BufferReader aBuffer) {
		final ElementType type = WireDecoder.readType(aBuffer);
		switch (type) {
		case TRUE:
			return true;
		case FALSE:
			return false;
		default:
			throw new ProtocolException("Unexpected type '" + type + "'"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public static int readInt(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		WireDecoder.expectType(aBuffer, ElementType.INTEGER);
		return WireDecoder.readRawInt(aBuffer);
	}

	public static long readLong(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		WireDecoder.expectType(aBuffer, ElementType.LONG);
		return WireDecoder.readRawLong(aBuffer);
	}

	/**
	 * Accepts only NULL or TEXT; TEXT is followed by a raw int byte length, then that many UTF-8
	 * bytes (bytes, not chars).
	 */
	public static String readString(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		final ElementType type = WireDecoder.readType(aBuffer);
		switch (type) {
		case NULL:
			return null;
		case TEXT:
			final int length = WireDecoder.readRawInt(aBuffer);
			return aBuffer.readString(WireDecoder.utf8Charset, length);
		default:
			throw new ProtocolException("Unexpected type '" + type + "r"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Returns aBuffer.slice(length) for the payload rather than a byte array; NULL gives null.
	 */
	public static BufferReader readBinary(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		final ElementType type = WireDecoder.readType(aBuffer);
		switch (type) {
		case NULL:
			return null;
		case BINARY:
			final int length = WireDecoder.readRawInt(aBuffer);
			return aBuffer.slice(length);
		default:
			throw new ProtocolException("Unexpected type '" + type + "r"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Returns only the declared field count; the fields themselves are left for the caller to read
	 * in order.
	 */
	public static int readRecordLength(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		WireDecoder.expectType(aBuffer, ElementType.RECORD);
		return WireDecoder.readRawInt(aBuffer);
	}

	/**
	 * The casts are unchecked, so the caller's T must match what the tag yields; e.g. a LIST
	 * assigned to a String fails with ClassCastException at the caller. Nested records and lists
	 * recurse, using stack in proportion to nesting depth.
	 */
	public static <T> T readValue(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");

		final byte tag = aBuffer.readByte();
		final ElementType type = WireDecoder.tagTypes.get(Integer.valueOf(tag));
		if (type == null) {
			throw new IllegalArgumentException("Unknown element type " + tag); //$NON-NLS-1$
		}

		T result;

		switch (type) {
		case NULL:
			result = null;
			break;
		case TRUE:
			result = (T) Boolean.TRUE;
			break;
		case FALSE:
			result = (T) Boolean.FALSE;
			break;
		case INTEGER:
			result = (T) Integer.valueOf(WireDecoder.readRawInt(aBuffer));
			break;
		case LONG:
			result = (T) Long.valueOf(WireDecoder.readRawLong(aBuffer));
			break;
		case FLOAT:
			// Float and double payloads are IEEE bit patterns in a raw int or long, the inverse of
			// Float.floatToIntBits and Double.doubleToLongBits on the writer side.
			result = (T) Float.valueOf(Float.intBitsToFloat(WireDecoder.readRawInt(aBuffer)));
			break;
		case DOUBLE:
			result = (T) Double.valueOf(Double.longBitsToDouble(WireDecoder.readRawLong(aBuffer)));
			break;
		case BINARY:
			final int length = WireDecoder.readRawInt(aBuffer);
			result = (T) aBuffer.slice(length);
			break;
		case TEXT:
			final int textLength = WireDecoder.readRawInt(aBuffer);
			result = (T) aBuffer.readString(WireDecoder.utf8Charset, textLength);
			break;
		case RECORD:
			// A record decodes to Object[]; ObjectGraphEncoder's references arrive as one-element
			// arrays holding an Integer index.
			final int size = WireDecoder.readElementCount(aBuffer);
			final Object[] array = new Object[size];
			for (int i = 0; i < size; i++) {
				array[i] = WireDecoder.readValue(aBuffer);
			}
			result = (T) array;
			break;
		case LIST:
			final int listSize = WireDecoder.readElementCount(aBuffer);
			final List<Object> list = Lists.newArrayListWithExpectedSize(listSize);
			for (int i = 0; i < listSize; i++) {
				list.add(WireDecoder.readValue(aBuffer));
			}
			result = (T) list;
			break;
		default:
			throw new IllegalArgumentException("Unsupported element type '" + tag + "'."); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	/**
	 * A negative count, which any raw int with its top byte at 0x80 or above produces, or a count
	 * above the remaining bytes, is rejected before allocation; e.g. count 1000 with 10 bytes left
	 * throws.
	 */
	private static int readElementCount(final BufferReader aBuffer) {
		final int count = WireDecoder.readRawInt(aBuffer);
		// Every element takes at least one byte (its tag).
		if (count < 0 || count > aBuffer.remaining()) {
			throw new ProtocolException("Invalid element count " + count); //$NON-NLS-1$
		}
		return count;
	}

	/**
	 * Masking with 0xff stops sign extension: bytes 01 02 00 00 give 0x0201 = 513, and ff ff ff ff
	 * give -1.
	 */
	public static int readRawInt(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		// Little-endian, bytes read as unsigned values.
		final int b1 = aBuffer.readByte() & 0xff;
		final int b2 = aBuffer.readByte() & 0xff;
		final int b3 = aBuffer.readByte() & 0xff;
		final int b4 = aBuffer.readByte() & 0xff;
		return b4 << 24 | b3 << 16 | b2 << 8 | b1;
	}

	/**
	 * Bytes are widened to long before shifting, since an int shift uses only the low five bits of
	 * the count and would wrap at 32 and above.
	 */
	private static long readRawLong(final BufferReader aBuffer) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		// Little-endian, bytes read as unsigned values.
		final long b1 = aBuffer.readByte() & 0xff;
		final long b2 = aBuffer.readByte() & 0xff;
		final long b3 = aBuffer.readByte() & 0xff;
		final long b4 = aBuffer.readByte() & 0xff;
		final long b5 = aBuffer.readByte() & 0xff;
		final long b6 = aBuffer.readByte() & 0xff;
		final long b7 = aBuffer.readByte() & 0xff;
		final long b8 = aBuffer.readByte() & 0xff;
		return b8 << 56 | b7 << 48 | b6 << 40 | b5 << 32 | b4 << 24 | b3 << 16 | b2 << 8 | b1;
	}
}
