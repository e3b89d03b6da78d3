/*
 * Common contract for messages: a type tag and a shared two-byte protocol version.
 */
package com.fenrero.protocol.message.type;

import java.io.Serializable;

public interface Message2 extends Serializable {

	public final byte[] PROTOCOL_VERSION = new byte[] { 1, 2 };

	public String getType();

}
