package com.fenrero.android.network.clientchannel.internal;

import com.google.common.base.Preconditions;
import com.a.a.i;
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
	private final i inflater = new i();
	
	/**
	 * Creates the decoder and initializes its inflater.
	 */
	public InflaterDecoder()
    {
        int space = this.inflater.a();
        // Any nonzero return from initialisation means the inflater cannot be used, so
        // construction fails.
        if (space != 0)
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
	        	inflater.a = array;
	        	inflater.b = 0;
	        	inflater.c = length;
	        	// Output is drained in chunks of twice the input length, for example 512 bytes for
	        	// a 256-byte input; larger results take more loop passes.
	        	byte[] outputTemp = new byte[length << 1]; //output buffer is assumed to be at most 2 times bigger than the input
	        	inflater.e = outputTemp;
	        	inflater.f_2 = 0;
	        	inflater.g = outputTemp.length;
	            do
	            {
	            	statusFlag = inflater.b();
	                switch (statusFlag)
	                {
	                	case -5:
	                    case 0:
	                    case 1:
	                    {
                            // Status codes -5, 0 and 1 are accepted; whatever was produced so far
                            // is appended and the output window is reset.
                            output.writeBytes(outputTemp, inflater.f_2);
	                        inflater.f_2 = 0;	                        
	                        inflater.g = outputTemp.length;
	                        if (statusFlag == 1)
	                        {
	                            // Status 1 ends the stream, and this call runs before leaving the
	                            // loop.
	                            inflater.c();
	                        }
                        }
	                    break;
	                    default:
	                    	Logger.d("MttDecoder", "decompression failure %s", statusFlag);
	                    break;
	                }
	            }
	            while (inflater.c > 0 && statusFlag == 0);
	        }
	        finally 
	        {
	        	// References to the caller's and temporary arrays are dropped, even on failure, so
	        	// the shared inflater does not keep them.
	        	inflater.a = null;
	        	inflater.e = null;
	        }
        }

        return statusFlag;
	}
}
