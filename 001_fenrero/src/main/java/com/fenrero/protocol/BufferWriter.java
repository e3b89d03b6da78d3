/*
 * Write access over a byte sequence with a movable position, covering single bytes, byte arrays
 * and encoded strings.
 */
package com.fenrero.protocol;

import java.nio.charset.Charset;

public interface BufferWriter {

    public void writeByte(byte aByte);

    public int writeString(String aString, Charset aCharSet);

    public void writeBytes(byte[] aData);

    public int getPosition();

    public void setPosition(int aPosition);

}
