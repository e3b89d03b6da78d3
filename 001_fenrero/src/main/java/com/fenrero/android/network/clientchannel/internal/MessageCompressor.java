/*
 * Compresses each encoded message with one persistent zlib deflater and writes the output to a
 * stream. A sync flush on each call ends every message on a byte boundary while keeping the
 * compression history, so the receiving side must inflate the stream in the order it was written.
 */
package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.fenrero.android.log.Logger;
import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.JZlib;

import java.io.OutputStream;

import lombok.SneakyThrows;

final class MessageCompressor
{
	private final Deflater deflater; 
	
	public MessageCompressor()
	{
        this.deflater = new Deflater();
        
        // A failed init fails construction, so a constructed compressor has an initialised
        // deflater.
        if (deflater.init(JZlib.Z_DEFAULT_COMPRESSION) != JZlib.Z_OK)
        {
        	 throw new IllegalStateException("Unable to create output deflater");
        }
	}
	
	@SneakyThrows
	public int compress(final byte[] aData, final OutputStream anOutputStream)
	{
		checkNotNull(aData);
		checkNotNull(anOutputStream);
		
		int lResult = 0;
		
        // Locks the deflater because its input and output fields are set anew on each call.
        synchronized (deflater)
        {
        	try
        	{
        		deflater.next_in = aData;
        		deflater.next_in_index = 0;
        		deflater.avail_in = aData.length;
        	
        		// Sized for incompressible data: a 1000-byte message gets ceil(1001.0) + 12 = 1013
        		// bytes.
        		final byte[] lOutputBuffer = new byte[(int) Math.ceil(1.001 * aData.length) + 12];
        		
        		deflater.next_out = lOutputBuffer;
        		deflater.next_out_index = 0;
        		deflater.avail_out = lOutputBuffer.length;
        		
        		// A result other than OK is only logged; whatever output was produced is still
        		// written.
        		if (deflater.deflate(JZlib.Z_SYNC_FLUSH) != JZlib.Z_OK)
        		{
        			Logger.d("MttEncoder","compression failure");
        		}
        		if (deflater.next_out_index != 0) 
        		{
        			anOutputStream.write(lOutputBuffer, 0, deflater.next_out_index );
        			// Returns the number of compressed bytes written, or 0 when nothing was
        			// produced.
        			lResult = deflater.next_out_index;
        		}
        	}
        	finally
        	{
        		// Clears the array references so the deflater holds neither buffer between calls.
        		deflater.next_in = null;
                deflater.next_out = null;
        	}
        }
        
        return lResult;
	}
}
