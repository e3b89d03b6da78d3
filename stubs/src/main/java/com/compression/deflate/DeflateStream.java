package com.compression.deflate;

import java.util.zip.Deflater;

/**
 * Stand-in for the outside zlib-style deflater that MessageCompressor uses; it hands the work on
 * to java.util.zip.Deflater. One stream per instance; each deflate() call sync-flushes, so the
 * peer can inflate every call's output as soon as it arrives. Returns 0 on success, -5 when the
 * output window was too small to hold all of it.
 */
public final class DeflateStream {

	public byte[] input;
	public int inputOffset;
	public int inputLength;
	public byte[] output;
	public int outputOffset;
	public int outputLength;

	private Deflater deflater;

	/** Starts a new zlib stream. */
	public int init() {
		deflater = new Deflater();
		return 0;
	}

	/** Deflates the whole input window into the output window, moving both. */
	public int deflate() {
		deflater.setInput(input, inputOffset, inputLength);
		final int produced = deflater.deflate(output, outputOffset, outputLength, Deflater.SYNC_FLUSH);
		inputOffset += inputLength;
		inputLength = 0;
		outputOffset += produced;
		outputLength -= produced;
		return outputLength > 0 ? 0 : -5;
	}
}
