package com.a.a;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the outside zlib-style inflater that InflaterDecoder uses; it hands the work on to
 * java.util.zip.Inflater. Fields: a/b/c are the input array, offset and bytes left, e/f_2/g the
 * output array, offset and room left. Return codes are zlib's: 0 progress, 1 end of stream, -5 no
 * progress possible, -3 corrupt input.
 */
public final class i {

	public byte[] a;
	public int b;
	public int c;
	public byte[] e;
	public int f_2;
	public int g;

	private Inflater inflater;

	/** Starts a new zlib stream. */
	public int a() {
		inflater = new Inflater();
		return 0;
	}

	/** Inflates from the input window into the output window, moving both. */
	public int b() {
		if (c > 0) {
			inflater.setInput(a, b, c);
		}
		try {
			final int produced = inflater.inflate(e, f_2, g);
			final int used = c - inflater.getRemaining();
			b += used;
			c -= used;
			f_2 += produced;
			g -= produced;
			if (inflater.finished()) {
				return 1;
			}
			return produced > 0 || used > 0 ? 0 : -5;
		} catch (DataFormatException exception) {
			return -3;
		}
	}

	/** Ends the stream and releases the inflater. */
	public int c() {
		inflater.end();
		return 0;
	}
}
