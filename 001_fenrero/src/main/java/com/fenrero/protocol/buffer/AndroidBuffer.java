/*
 * Adapts a ByteBuffer2 to both the reader and the writer interfaces. Every write goes through its
 * write method, while position, remaining and every read use its read position. Reads compare the
 * remaining count with the request first and throw UnderflowException rather than reading past the
 * end. slice copies the requested bytes into a new array and returns a separate AndroidBuffer over
 * that copy.
 */
package com.fenrero.protocol.buffer;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.fenrero.android.util.ByteBuffer2;
import com.fenrero.protocol.BufferReader;
import com.fenrero.protocol.BufferWriter;
import com.fenrero.protocol.ProtocolException;
import com.fenrero.protocol.UnderflowException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public final class AndroidBuffer implements BufferReader, BufferWriter {

    private final ByteBuffer2 buffer;

    public AndroidBuffer(ByteBuffer2 aBuffer) {
        checkNotNull(aBuffer, "aBuffer cannot be null");
        buffer = aBuffer;
    }

    @Override
    public final void writeByte(byte aByte) {
        buffer.write(new byte[] { aByte });
    }

    @Override
    public final int writeString(String aString, Charset aCharSet) {
        try {
            // The return value is the encoded byte count, not the character count: "é" in UTF-8
            // gives 2.
            byte[] array = aString.getBytes(aCharSet.name());
            buffer.write(array);
            return array.length;
        } catch (UnsupportedEncodingException e) {
            // This should never happen, all charsets should be supported by JRE
            throw new ProtocolException(e);
        }
    }

    @Override
    public final void writeBytes(byte[] aData) {
        buffer.write(aData);
    }

    @Override
    public final int getPosition() {
        // Both interfaces share this read position, so a writer's getPosition reports where
        // reading stands.
        return buffer.getReadPosition();
    }

    @Override
    public final void setPosition(int aPosition) {
        buffer.setReadPosition(aPosition);
    }

    @Override
    public final int remaining() {
        return buffer.remaining();
    }

    @Override
    public final byte readByte() {
        if (buffer.remaining() > 0) {
            return buffer.readByte();
        } else {
            throw new UnderflowException();
        }
    }

    @Override
    public final void readBytes(byte[] aData) {
        // The check runs before read is called, so a request larger than what remains never
        // reaches the wrapped buffer.
        if (buffer.remaining() < aData.length) {
            throw new UnderflowException();
        }
        buffer.read(aData);
    }

    @Override
    public final BufferReader slice(int aSize) {
        checkArgument(aSize >= 0, "aSize must be >= 0");
        checkArgument(aSize >= 0, "aSize must be >= 0");
        // The bytes are copied before the new buffer is built, so an UnderflowException from
        // readBytes leaves no slice behind.
        byte[] data = new byte[aSize];
        readBytes(data);
        return new AndroidBuffer(ByteBuffer2.wrap(data));
    }

    @Override
    public final String readString(Charset aCharset, int aSize) {
        checkNotNull(aCharset, "aCharset cannot be null");
        checkArgument(aSize >= 0, "aSize must be >= 0");
        if (buffer.remaining() < aSize) {
            throw new UnderflowException();
        }
        try {
            // Decodes straight from the backing array starting at the read position: with read
            // position 10 and aSize 4, it decodes bytes 10 to 13.
            return new String(buffer.getBuffer(), buffer.getReadPosition(), aSize, aCharset.name());
        } catch (UnsupportedEncodingException e) {
            throw new ProtocolException(e);
        } finally {
            // Runs in finally, so the position moves by aSize even when decoding throws, giving 14
            // in the example above.
            buffer.setReadPosition(buffer.getReadPosition() + aSize);
        }
    }
}
