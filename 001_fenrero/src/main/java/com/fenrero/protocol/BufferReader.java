/*
 * Read access over a byte sequence through a movable position, with single and bulk reads, slicing
 * and fixed-length string decoding.
 */
package com.fenrero.protocol;

import java.nio.charset.Charset;

public interface BufferReader {

    public int getPosition();

    public void setPosition(int aPosition);

    public int remaining();

    public byte readByte();

    public void readBytes(byte[] aData);

    public BufferReader slice(int aSize);

    public String readString(Charset aCharset, int aSize);

}
