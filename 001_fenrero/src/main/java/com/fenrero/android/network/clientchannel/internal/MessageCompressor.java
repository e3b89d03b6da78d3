package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.compression.deflate.DeflateStream;
import com.fenrero.android.log.Logger;

import java.io.OutputStream;

import lombok.SneakyThrows;

/**
 * Deflates each message whole; one instance is made per connection.
 */
final class MessageCompressor
{
	private final DeflateStream deflater; 
	
	public MessageCompressor()
	{
        this.deflater = new DeflateStream();
        
        if (deflater.init() !=0)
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
		
        synchronized (deflater)
        {
        	try
        	{
        		deflater.input = aData;
        		deflater.inputOffset = 0;
        		deflater.inputLength = aData.length;
        	
        		// Output size is input plus 0.1% plus 12 bytes, to leave room for incompressible
        		// data: 1000 bytes gives a 1013-byte buffer.
        		final byte[] lOutputBuffer = new byte[(int) Math.ceil(1.001 * aData.length) + 12];
        		
        		deflater.output = lOutputBuffer;
        		deflater.outputOffset = 0;
        		deflater.outputLength = lOutputBuffer.length;
        		
        		if (deflater.deflate() != 0)
        		{
        			Logger.d("MttEncoder","compression failure");
        		}
        		// Returns 0 and writes nothing when the deflater produced no output, so the caller
        		// does not update the last write time.
        		if (deflater.outputOffset != 0) 
        		{
        			anOutputStream.write(lOutputBuffer, 0, deflater.outputOffset );
        			lResult = deflater.outputOffset;
        		}
        	}
        	finally
        	{
        		// The buffers are released after each call so the deflater holds no references to
        		// them.
        		deflater.input = null;
                deflater.output = null;
        	}
        }
        
        return lResult;
	}
}
