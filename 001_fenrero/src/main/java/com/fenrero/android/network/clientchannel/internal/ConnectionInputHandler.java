/*
 * Reads one socket's input stream on its own thread, inflates the bytes when compression is on,
 * and decodes as many whole messages as the accumulated buffer holds, passing each one to the
 * listener. Bytes of a partial message stay in the buffer until the next read completes them. It
 * also records the time of the last read, so that the connection thread can ask whether reading
 * has gone idle.
 */
package com.fenrero.android.network.clientchannel.internal;

import com.fenrero.protocol.buffer.AndroidBuffer;
import com.fenrero.protocol.message.MessageCodec;
import com.fenrero.protocol.message.type.Message2;
import com.fenrero.android.log.Logger;
import com.fenrero.android.util.ByteBuffer2;

import java.io.IOException;
import java.io.InputStream;

final class ConnectionInputHandler extends Thread implements InputHandler
{
	private final SocketConnection connection;
	
	private final boolean compressed;
	
	private final InputStream inputStream;
	
	private final InflaterDecoder decompressor;
	
	private final ConnectionListener listener;
	
	private final MessageCodec messageDecoder;
	
	/**
	 * Accumulates raw or inflated bytes across reads; run writes to it and decodeMessages consumes
	 * it, both on this thread.
	 */
	private final ByteBuffer2 buffer;
	
	/**
	 * Starts at 0, so once a read timeout is set the handler reports idle until the first bytes
	 * arrive.
	 */
	private long lastReadTime;
	private long readIdleTimeout;
	
	public ConnectionInputHandler(final SocketConnection aConnection,
								  final InputStream anInputStream,
								  final MessageCodec aMessageDecoder,
								  final boolean aCompressed,
								  final ConnectionListener aListener)
	{
		super("ConnectionInputHandler");
		this.buffer = new ByteBuffer2();
		this.connection = aConnection;
		this.inputStream = anInputStream;
		this.listener = aListener;
		this.compressed = aCompressed;
		this.messageDecoder = aMessageDecoder;
		this.lastReadTime = 0;
		this.decompressor = new InflaterDecoder();
		
		Logger.d("ConnectionInputHandler", "%s Created", this);
	}

	@Override
	public void run()
	{
		Logger.d("ConnectionInputHandler", "%s Started", this);
		
		int lBufferLength = 8192;
		int l = 0;
		final byte[] lBuffer = new byte[lBufferLength];
		int p; 
		
		// The loop runs until end of stream (read returns -1) or any Throwable, and each read is
		// at most 8192 bytes. Either end is handed on so that the connection gets disconnected.
		while (l >= 0)
		{
			try
			{
				if ((l = this.inputStream.read(lBuffer, 0, lBufferLength)) > 0)
				{
					this.lastReadTime = System.currentTimeMillis();
					
					if (this.compressed)
					{
						// Only the inflate results 0 and 1 are accepted; any other value raises an
						// IOException, which the catch below turns into the end of this thread.
						if ((p = this.decompressor.inflate(l, lBuffer, this.buffer)) !=0 && p != 1)
						{
							throw new IOException("Unable to uncompress incoming data");
						}
					}
					else
					{
						// Without compression, exactly the l bytes just read are appended.
						this.buffer.writeBytes(lBuffer, l);
					}
					this.decodeMessages(buffer);
				}
				else if (l < 0)
				{
					// The server closed the connection: the connection handler drops the socket.
					this.connection.disconnect();
				}
			}
			catch (Throwable aThrowable)
			{
				// Any throwable from reading, inflating, decoding or the listener stops the loop.
				l = -1;
				this.listener.exceptionCaught(connection, aThrowable);
			}
		}
		
		Logger.d("ConnectionInputHandler","%s Stopped", this);
	}

	private void decodeMessages(ByteBuffer2 aBuffer)
	{
		// flip switches the buffer to reading; compact at the end moves unread bytes to the front
		// and returns the buffer to writing.
		aBuffer.flip();
		Message2 lMessage;
		do
		{
			// Each attempt marks its start; when the decoder returns null for an incomplete
			// message, reset rewinds to that mark so the partial bytes are kept.
			aBuffer.mark();
			
			if ((lMessage = this.messageDecoder.decode(new AndroidBuffer(aBuffer))) == null)
			{
				aBuffer.reset();
			}
			else 
			{
				this.listener.messageReceived(connection, lMessage);
			}
		}
		while (lMessage != null);
		
		aBuffer.compact();
	}
	
	@Override
	public void setReadIdleTimeout(final long aTimeout)
	{
		this.readIdleTimeout = aTimeout;
	}

	@Override
	public boolean isReadIdle()
	{
		// A timeout of zero or less turns the check off; lastReadTime is written by this thread
		// and read by the connection thread.
		return this.readIdleTimeout > 0 && this.lastReadTime + this.readIdleTimeout <= System.currentTimeMillis();
	}
}
