/*
 * Writes values in the tagged wire format that WireDecoder reads back: one ElementType tag byte,
 * then a little-endian fixed-width number, a length-prefixed payload, or a count followed by
 * nested elements. writeValue picks the form from the Java type and recurses into collections and
 * Object[] records. The header methods let callers such as ObjectGraphEncoder write a count and
 * then the elements themselves. String lengths are back-patched by moving the buffer position, so
 * the buffer must allow seeking back over bytes already written.
 */
package com.fenrero.serial.wire;

import com.google.common.base.Preconditions;
import com.fenrero.protocol.BufferWriter;
import com.fenrero.protocol.message.type.ObjectContent;
import com.fenrero.serial.wire.WireFormat.ElementType;

import java.nio.charset.Charset;
import java.util.Collection;

/**
 * Protocol element encoder.
 * 
 */
public final class WireEncoder {

	private static final Charset utf8Charset = Charset.forName("UTF-8");

	/**
	 * Checks run in order, so ObjectContent is matched before the Object[] branch; any type not
	 * listed, including other Number subclasses, throws IllegalArgumentException. Null becomes a
	 * bare NULL tag with no payload.
	 */
	public static void writeValue(final BufferWriter aBuffer, final Object anObject) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		if (anObject == null) {
			aBuffer.writeByte((byte) ElementType.NULL.getTag());
		} else if (anObject instanceof byte[]) {
			WireEncoder.writeBinary(aBuffer, (byte[]) anObject);
		} else if (anObject instanceof String) {
			WireEncoder.writeString(aBuffer, (String) anObject);
		} else if (anObject instanceof Integer) {
			WireEncoder.writeInt(aBuffer, ((Integer) anObject).intValue());
		} else if (anObject instanceof Long) {
			WireEncoder.writeLong(aBuffer, ((Long) anObject).longValue());
		} else if (anObject instanceof Boolean) {
			WireEncoder.writeBoolean(aBuffer, ((Boolean) anObject).booleanValue());
		} else if (anObject instanceof Float) {
			WireEncoder.writeFloat(aBuffer, ((Float) anObject).floatValue());
		} else if (anObject instanceof Double) {
			WireEncoder.writeDouble(aBuffer, ((Double) anObject).doubleValue());
		} else if (anObject instanceof Collection) {
			// Any Collection, sets included, becomes a LIST and decodes as a List.
			WireEncoder.writeList(aBuffer, (Collection<?>) anObject);
		} else if (anObject instanceof ObjectContent) {
			WireEncoder.writeObjectContent(aBuffer, (ObjectContent) anObject);
		} else if (anObject instanceof Object[]) {
			WireEncoder.writeRecord(aBuffer, (Object[]) anObject);
		} else {
			throw new IllegalArgumentException("Unsupported element type '" + anObject.getClass().getName() + "'."); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Lowest byte first: 513 is written 01 02 00 00. The arithmetic shift does no harm because
	 * each byte is masked.
	 */
	public static void writeRawInt(final BufferWriter aBuffer, final int anInt) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		aBuffer.writeByte((byte) (anInt & 0xff));
		aBuffer.writeByte((byte) (anInt >> 8 & 0xff));
		aBuffer.writeByte((byte) (anInt >> 16 & 0xff));
		aBuffer.writeByte((byte) (anInt >> 24 & 0xff));
	}

	private static void writeRawLong(final BufferWriter aBuffer, final long aLong) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		aBuffer.writeByte((byte) (aLong & 0xff));
		aBuffer.writeByte((byte) (aLong >> 8 & 0xff));
		aBuffer.writeByte((byte) (aLong >> 16 & 0xff));
		aBuffer.writeByte((byte) (aLong >> 24 & 0xff));
		aBuffer.writeByte((byte) (aLong >> 32 & 0xff));
		aBuffer.writeByte((byte) (aLong >> 40 & 0xff));
		aBuffer.writeByte((byte) (aLong >> 48 & 0xff));
		aBuffer.writeByte((byte) (aLong >> 56 & 0xff));
	}

	/**
	 * The value is the tag itself; no payload follows.
	 */
	public static void writeBoolean(final BufferWriter aBuffer, final boolean aBoolean) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		if (aBoolean) {
			aBuffer.writeByte((byte) ElementType.TRUE.getTag());
		} else {
			aBuffer.writeByte((byte) ElementType.FALSE.getTag());
		}
	}

	private static void writeDouble(final BufferWriter aBuffer, final double aDouble) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		aBuffer.writeByte((byte) ElementType.DOUBLE.getTag());
		WireEncoder.writeRawLong(aBuffer, Double.doubleToLongBits(aDouble));
	}

	private static void writeFloat(final BufferWriter aBuffer, final float aFloat) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		aBuffer.writeByte((byte) ElementType.FLOAT.getTag());
		WireEncoder.writeRawInt(aBuffer, Float.floatToIntBits(aFloat));
	}

	/**
	 * Five bytes in all: tag, then raw int.
	 */
	public static void writeInt(final BufferWriter aBuffer, final int anInt) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		aBuffer.writeByte((byte) ElementType.INTEGER.getTag());
		WireEncoder.writeRawInt(aBuffer, anInt);
	}

	public static void writeLong(final BufferWriter aBuffer, final long aLong) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		aBuffer.writeByte((byte) ElementType.LONG.getTag());
		WireEncoder.writeRawLong(aBuffer, aLong);
	}

	private static void writeList(final BufferWriter aBuffer, final Collection<?> aList) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aList, "aList cannot be null");
		WireEncoder.writeListHeader(aBuffer, aList.size());
		for (final Object o : aList) {
			WireEncoder.writeValue(aBuffer, o);
		}
	}

	/**
	 * Writes the type name and date as elements, then the content bytes with no tag or length, so
	 * this must be the last thing in the buffer for WireDecoder.readEnvelope to find where content
	 * ends.
	 */
	private static void writeObjectContent(final BufferWriter aBuffer, final ObjectContent anObject) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(anObject, "anObject cannot be null");
		WireEncoder.writeString(aBuffer, anObject.getObjectType());
		WireEncoder.writeLong(aBuffer, anObject.getDate());
		aBuffer.writeBytes(anObject.getContent());
	}

	/**
	 * A null value fails the check; write null through writeValue to get a NULL tag.
	 */
	public static void writeString(final BufferWriter aBuffer, final String aValue) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aValue, "aValue cannot be null");
		aBuffer.writeByte((byte) ElementType.TEXT.getTag());
		final int beginIndex = aBuffer.getPosition();
		// Skips four bytes for the length, which is known only after encoding; it counts bytes,
		// not chars, so "é" gives 2.
		aBuffer.setPosition(aBuffer.getPosition() + 4);
		final int length = aBuffer.writeString(aValue, WireEncoder.utf8Charset);
		final int endIndex = aBuffer.getPosition();

		/*
		 * Writes the length of the string as a raw int.
		 */
		aBuffer.setPosition(beginIndex);
		WireEncoder.writeRawInt(aBuffer, length);
		// Returns to the end of the string so the next write follows it.
		aBuffer.setPosition(endIndex);
	}

	/**
	 * Writes only the header, so the caller must follow with exactly aLength bytes.
	 */
	public static void writeBinaryHeader(final BufferWriter aBuffer, final int aLength) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkArgument(aLength >= 0, "aLength must be >= 0"); //$NON-NLS-1$
		aBuffer.writeByte((byte) ElementType.BINARY.getTag());
		WireEncoder.writeRawInt(aBuffer, aLength);
	}

	public static void writeBinary(final BufferWriter aBuffer, final byte[] aBinary) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aBinary, "aBinary cannot be null");
		WireEncoder.writeBinaryHeader(aBuffer, aBinary.length);
		aBuffer.writeBytes(aBinary);
	}

	/**
	 * Always 5 bytes, tag plus raw int; the caller then writes aSize elements.
	 */
	public static void writeRecordHeader(final BufferWriter aBuffer, final int aSize) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkArgument(aSize >= 0, "aSize must be >= 0"); //$NON-NLS-1$
		aBuffer.writeByte((byte) ElementType.RECORD.getTag());
		WireEncoder.writeRawInt(aBuffer, aSize);
	}

	/**
	 * ObjectGraphEncoder's one-element references come through here as records holding an Integer.
	 */
	private static void writeRecord(final BufferWriter aBuffer, final Object[] aRecord) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkNotNull(aRecord, "aRecord cannot be null");
		WireEncoder.writeRecordHeader(aBuffer, aRecord.length);
		for (final Object o : aRecord) {
			WireEncoder.writeValue(aBuffer, o);
		}
	}

	/**
	 * Same 5-byte layout as a record header; ObjectGraphEncoder reserves exactly this many bytes
	 * to patch a count in later.
	 */
	public static void writeListHeader(final BufferWriter aBuffer, final int aSize) {
		Preconditions.checkNotNull(aBuffer, "aBuffer cannot be null");
		Preconditions.checkArgument(aSize >= 0, "aSize must be >= 0"); //$NON-NLS-1$
		aBuffer.writeByte((byte) ElementType.LIST.getTag());
		WireEncoder.writeRawInt(aBuffer, aSize);
	}
}
