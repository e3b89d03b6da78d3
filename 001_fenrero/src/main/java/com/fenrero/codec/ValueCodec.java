/*
 * Writes a value to a BufferWriter and reads one back, using a ClassNameMapper for class names.
 */
package com.fenrero.codec;

import com.fenrero.protocol.BufferReader;
import com.fenrero.protocol.BufferWriter;

public interface ValueCodec {

    void encode(Object aValue, ClassNameMapper aClassNameMapper, BufferWriter aBufferWriter);

    Object decode(ClassNameMapper aClassNameMapper, BufferReader aBufferReader);
}
