/*
 * Gives each wire element kind a one-byte tag used by WireEncoder and WireDecoder; tags must stay
 * distinct for the decoder's lookup.
 */
package com.fenrero.serial.wire;

import java.io.Serializable;

public interface WireFormat extends Serializable {

	enum ElementType {
		NULL(0x00),
		FALSE(0x11),
		TRUE(0x12),
		INTEGER(0x13),
		LONG(0x14),
		FLOAT(0x15),
		DOUBLE(0x16),
		TEXT(0x17),
		BINARY(0x18),
		RECORD(0x19),
		LIST(0x1a);

		private final int tag;

		private ElementType(final int aTag) {
			this.tag = aTag;
		}

		public final int getTag() {
			return this.tag;
		}

	}
}
