package com.fenrero.android.network.clientchannel.internal;

import com.google.common.base.Preconditions;
import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;
import com.fenrero.android.log.Logger;
import com.fenrero.android.util.ByteBuffer2;

/**
 *
 * Inflater for deflated messages.
 *
 */
final class InflaterDecoder
{
	/**
	 * One inflater per decoder; inflate() locks on it because its input and output fields are
	 * shared state.
	 */
	private final Inflater inflater = new Inflater();
	
	/**
	 * Creates the decoder and initializes its inflater.
	 */
	public InflaterDecoder()
    {
        int status = this.inflater.init();
        // Any nonzero return from initialisation means the inflater cannot be used, so
        // construction fails.
        if (status != JZlib.Z_OK)
        {
            throw new IllegalStateException("Unable to create input inflater"); //$NON-NLS-1$
        }
    }
	
	/**
	 * Writes inflated copy of the given array to the output buffer stream.
	 * @param length Array length to inflate.
	 * @param array Encoded message array.
	 * @param output Stream to write inflated data to.
	 * @return inflater return code
	 */
	public final int inflate(final int length, final byte[] array, ByteBuffer2 output)
	{
		Preconditions.checkNotNull(array);
		
        int statusFlag;
        synchronized (this.inflater)  //to limit extra array copy we just inflate message in this array
        {
	        try
	        {
	        	// The caller's array is read in place, starting at offset 0 for length bytes, to
	        	// avoid an extra copy.
	        	inflater.next_in = array;
	        	inflater.next_in_index = 0;
	        	inflater.avail_in = length;
	        	// Output is drained in chunks of twice the input length, for example 512 bytes for
	        	// a 256-byte input; larger results take more loop passes.
	        	byte[] outputTemp = new byte[length << 1]; //output buffer is assumed to be at most 2 times bigger than the input
	        	inflater.next_out = outputTemp;
	        	inflater.next_out_index = 0;
	        	inflater.avail_out = outputTemp.length;
	            do
	            {
	            	statusFlag = inflater.inflate(JZlib.Z_NO_FLUSH);
	                switch (statusFlag)
	                {
	                	case JZlib.Z_BUF_ERROR:
	                    case JZlib.Z_OK:
	                    case JZlib.Z_STREAM_END:
	                    {
                            // Z_BUF_ERROR, Z_OK and Z_STREAM_END are accepted; whatever was produced
                            // so far is appended and the output window is reset.
                            output.writeBytes(outputTemp, inflater.next_out_index);
	                        inflater.next_out_index = 0;	                        
	                        inflater.avail_out = outputTemp.length;
	                        if (statusFlag == JZlib.Z_STREAM_END)
	                        {
	                            // Z_STREAM_END ends the stream, and this call runs before leaving the
	                            // loop.
	                            inflater.end();
	                        }
                        }
	                    break;
	                    default:
	                    	Logger.d("MttDecoder", "decompression failure %s", statusFlag);
	                    break;
	                }
	            }
	            while (inflater.avail_in > 0 && statusFlag == JZlib.Z_OK);
	        }
	        finally 
	        {
	        	// References to the caller's and temporary arrays are dropped, even on failure, so
	        	// the shared inflater does not keep them.
	        	inflater.next_in = null;
	        	inflater.next_out = null;
	        }
        }

        return statusFlag;
	}
}
