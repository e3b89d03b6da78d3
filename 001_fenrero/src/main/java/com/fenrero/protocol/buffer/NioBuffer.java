/*
 * Adapts a java.nio ByteBuffer to both the reader and the writer interfaces, so reads and writes
 * share one position and one limit. Buffer underflow, and a slice larger than what remains, are
 * rethrown as UnderflowException. slice returns a view over the same bytes, not a copy. readString
 * decodes straight from the backing array, so it needs an array-backed buffer.
 */
package com.fenrero.protocol.buffer;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.fenrero.protocol.BufferReader;
import com.fenrero.protocol.BufferWriter;
import com.fenrero.protocol.UnderflowException;
import com.fenrero.protocol.ProtocolException;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class NioBuffer implements BufferReader, BufferWriter {

    private final ByteBuffer buffer;

    public NioBuffer(ByteBuffer aBuffer) {
        checkNotNull(aBuffer, "aBuffer cannot be null");
        buffer = aBuffer;
    }

    @Override
    public final void writeByte(byte aByte) {
        // At the limit, ByteBuffer.put throws BufferOverflowException, which is passed through
        // unchanged.
        buffer.put(aByte);
    }

    @Override
    public final void writeBytes(byte[] aData) {
        checkNotNull(aData, "aData cannot be null");
        buffer.put(aData);
    }

    @Override
    public final int getPosition() {
        return buffer.position();
    }

    @Override
    public final void setPosition(int aPosition) {
        // ByteBuffer.position throws IllegalArgumentException for a negative value or one past the
        // limit.
        buffer.position(aPosition);
    }

    @Override
    public final int remaining() {
        return buffer.remaining();
    }

    @Override
    public final byte readByte() {
        try {
            return buffer.get();
        } catch (BufferUnderflowException e) {
            throw new UnderflowException(e);
        }
    }

    @Override
    public final void readBytes(byte[] aData) {
        try {
            // When fewer bytes remain than aData.length, ByteBuffer transfers nothing and leaves
            // the position unchanged before the exception is wrapped.
            buffer.get(aData);
        } catch (BufferUnderflowException e) {
            throw new UnderflowException(e);
        }
    }

    @Override
    public final BufferReader slice(int aSize) {
        checkArgument(aSize >= 0, "aSize must be >= 0");
        ByteBuffer slice;
        try {
            // The slice starts at the current position, has a capacity equal to remaining(), and
            // shares content with this buffer.
            slice = buffer.slice();
            // Throws IllegalArgumentException when aSize exceeds what the slice holds: too few
            // bytes remain.
            slice.limit(aSize);
            // The parent moves past the sliced bytes only after limit succeeds. With position 5
            // and 10 remaining, slice(4) covers bytes 5 to 8 and the parent moves to 9. slice(12)
            // leaves the parent at 5.
            buffer.position(buffer.position() + aSize);
        } catch (IllegalArgumentException e) {
            throw new UnderflowException(e);
        }
        return new NioBuffer(slice);
    }

    @Override
    public final String readString(Charset aCharset, int aSize) {
        checkNotNull(aCharset, "aCharset cannot be null");
        checkArgument(aSize >= 0, "aSize must be >= 0");
        if (buffer.remaining() < aSize) {
            throw new UnderflowException();
        }
        try {
            // arrayOffset maps the position onto the shared array. A slice taken at parent
            // position 5 has offset 5, so its position 0 reads array index 5.
            return new String(buffer.array(),
                    buffer.arrayOffset() + buffer.position(), aSize,
                    aCharset.name());
        } catch (UnsupportedEncodingException e) {
            throw new ProtocolException(e);
        } finally {
            // Runs in finally, so the position advances by aSize even when decoding throws.
            buffer.position(buffer.position() + aSize);
        }
    }

    @Override
    public final int writeString(final String aString, final Charset aCharset) {
        checkNotNull(aString, "aString cannot be null");
        checkNotNull(aCharset, "aCharSet cannot be null");
        try {
            // The return value is the encoded byte count, so multi-byte characters count more than
            // once.
            final byte[] bytes = aString.getBytes(aCharset.name());
            buffer.put(bytes);
            return bytes.length;
        } catch (UnsupportedEncodingException e) {
            // This should never happen, all charsets should be supported by JRE
            throw new RuntimeException(e);
        }
    }
}
