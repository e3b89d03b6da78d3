/*
 * Runs one connection on its own thread, driven by a blocking queue of actions. open, disconnect,
 * send and release only enqueue, and run performs the actions one at a time, so socket work
 * happens on that thread. When no action arrives for a second, run checks read and write idleness,
 * or, when disconnected with auto-reconnect on, enqueues a new connect. CONNECT opens a socket and
 * starts a ConnectionInputHandler that decodes incoming data, WRITE encodes, optionally compresses
 * and writes a message, and CLOSE ends the loop. After the loop the connectivity receiver is
 * unregistered and the listener is told the handler closed.
 */
package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import android.content.Context;

import com.fenrero.protocol.buffer.AndroidBuffer;
import com.fenrero.protocol.message.MessageCodec;
import com.fenrero.protocol.message.type.Message2;
import com.fenrero.android.log.Logger;
import com.fenrero.android.util.ByteBuffer2;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encapsulates the details of a connection handling
 */
public final class ConnectionHandler extends Thread implements SocketConnection
{
	private static final String TAG = "ConnectionHandler";
	
	/**
	 * Shared between the caller threads that put actions and the run loop that takes them; it is
	 * unbounded, so put does not wait for space.
	 */
	private final LinkedBlockingQueue<ChannelAction> eventQueue;
	
	private final boolean compressed; 
	
	private final SocketProvider socketFactory;
	
	private final ConnectivityMonitor connectivityMonitor;
	
	private final ConnectionListener listener;
	
	private final MessageCodec encoder;
	
	/**
	 * Counts failed connects since the last success; once it passes 30, the next connect asks the
	 * socket provider for a reset.
	 */
	private int connectAttempts;
	
	private boolean autoReconnect;
	private long readIdleTimeout;
	private long writeIdleTimeout;
	/**
	 * Time of the last write that reported at least one byte; it starts at 0, so once a write
	 * timeout is set the check reports idle until the first write.
	 */
	private long lastWriteTime;
	
	private MessageCompressor compressor;
	private Socket socket;
	private InputHandler inputHandler;
	
	/**
	 * Creates a new connection
	 */
	public ConnectionHandler(Context anApplicationContext, String aServerUrl, ConnectionListener aListener)
	{
		this(anApplicationContext, 
			 aServerUrl, 
			 aListener,
			 new UrlSocketFactory(aServerUrl), 
			 new AndroidConnectivityMonitor(anApplicationContext));
		
		// Loss of network arrives through the broadcast receiver and is turned into a queued
		// DISCONNECT, so the socket is still handled only by this thread.
		this.connectivityMonitor.setCallback(new ConnectivityMonitor.ConnectivityCallback()
		{
			@Override
			public void onNoConnectivity()
			{
				ConnectionHandler.this.disconnect();
			}
		});
	}
	
	private ConnectionHandler(Context anApplicationContext,
							  String aServerUrl, 
							  ConnectionListener aListener,
							  SocketProvider aSocketFactory, 
							  ConnectivityMonitor aConnectivityMonitor)
	{
		super("ConnectionHandler");
		checkNotNull(anApplicationContext, "anApplicationContext cannot be null");
		checkArgument(isNotBlank(aServerUrl), "aServerUrl cannot be blank");
		checkNotNull(aListener, "aListener cannot be null");
		checkNotNull(aSocketFactory, "aSocketFactory cannot be null");
		checkNotNull(aConnectivityMonitor, "aConnectivityManager cannot be null");
		
		this.socketFactory = aSocketFactory;
		this.connectivityMonitor = aConnectivityMonitor;
		this.compressed = this.socketFactory.isConnected();
		this.eventQueue = new LinkedBlockingQueue<ChannelAction>();
		this.encoder = new com.fenrero.protocol.codec.MessageCodec();
		
		this.listener = aListener;
		this.connectAttempts = 0;
		
		// The thread starts inside the constructor, before the public constructor sets the
		// connectivity callback; actions queued early simply wait in the queue.
		this.start();
	}
	
	@Override
	public void open()
	{
		try
		{
			// put fails only when the calling thread is interrupted; the failure is passed to the
			// listener instead of being thrown.
			this.eventQueue.put(ChannelAction.CONNECT);
		}
		catch (InterruptedException e)
		{
			this.listener.exceptionCaught(this, e);
		}
	}
	
	@Override
	public void disconnect()
	{
		try
		{
			this.eventQueue.put(ChannelAction.DISCONNECT);
		}
		catch (InterruptedException e)
		{
			this.listener.exceptionCaught(this, e);
		}
	}

	@Override
	public void send(Message2 aMessage)
	{
		try
		{
			this.eventQueue.put(new ChannelAction(ChannelAction.Action.WRITE, aMessage));
		}
		catch (InterruptedException e)
		{
			this.listener.exceptionCaught(this, e);
		}
	}
	
	/**
	 * Asks to the network handler to close definitively
	 */
	@Override
	public void release()
	{
		try
		{
			this.eventQueue.put(ChannelAction.CLOSE);
		}
		catch (InterruptedException e)
		{
			this.listener.exceptionCaught(this, e);
		}
	}
	
	/**
	 * Processes the queued network events until the handler is closed
	 */
	public void run()
	{
		Logger.d(TAG, "Start %s", TAG);
		
		// Any non-null value enters the loop; the first poll replaces it.
		ChannelAction lEvent = ChannelAction.CHECK_IDLE_OR_DISCONNECTED;
		
		while (lEvent != null)
		{
			try
			{
				// Waits at most one second, so idle and reconnect checks run about once a second
				// whenever no action arrives.
				if ((lEvent = this.eventQueue.poll(1000, TimeUnit.MILLISECONDS)) == null)
				{
					lEvent = ChannelAction.CHECK_IDLE_OR_DISCONNECTED;
				}
				
				switch (lEvent.getAction())
				{
					case CHECK_IDLE_OR_DISCONNECTED:
						if (isSocketConnected())
						{
							// Read and write idleness are checked separately, so both callbacks
							// can fire on the same tick, and they repeat every second while the
							// idle state lasts.
							if (this.inputHandler.isReadIdle())
							{
								this.listener.idle(this, ConnectionListener.IdleStatus.READ_IDLE);
							}
							
							if (this.isWriteIdle())
							{
								this.listener.idle(this, ConnectionListener.IdleStatus.WRITE_IDLE);
							}
						}
						else
						{
							Logger.d(TAG,"disconnected. Autoreconnect = %s", this.autoReconnect);
							
							if (this.autoReconnect)
							{
								// The reconnect is queued rather than run here, so actions already
								// queued run first; a failed connect leaves no connected socket,
								// and the next one-second tick queues another attempt.
								this.eventQueue.put(ChannelAction.CONNECT);
							}
						}
						break;
						
					case CONNECT:
						// An open connection is kept: a second CONNECT does not replace its socket.
						if (!this.isSocketConnected() && this.connectivityMonitor.isConnected())
						{
							try
							{
								Logger.d(TAG, "doConnect for the %d time.", this.connectAttempts);
								
								// Example: after 31 failed attempts the count is 31, so this
								// connect passes true and the count restarts at 0.
								final boolean lReset = this.connectAttempts > 30;
								
								if (lReset)
								{
									this.connectAttempts = 0;
								}
								
								this.socket = socketFactory.openSocket(lReset);
								
								checkNotNull(this.socket, "SocketFactory cannot not create null sockets");
								
								final InputStream inputStream = this.socket.getInputStream();
								
								// A new input thread reads each new socket and shares this
								// handler's codec for decoding.
								final InputHandler inputHandler = new ConnectionInputHandler(this, inputStream, this.encoder, this.compressed, this.listener); 
								inputHandler.setReadIdleTimeout(this.readIdleTimeout);
								
								inputHandler.start();
								
								this.inputHandler = inputHandler;
								this.compressor = new MessageCompressor();
								// The count is reset only after the socket and the input thread
								// are set up; any exception above counts as a failed attempt
								// instead.
								this.connectAttempts = 0;
								this.listener.connected(this);
							}
							catch (Exception e)
							{
								this.listener.exceptionCaught(this, e);
								this.connectAttempts++;
							}
						}
						break;
					
					case DISCONNECT:
						// With no socket the listener is still told disconnected, so each
						// DISCONNECT produces one callback.
						if (this.socket == null)
						{
							Logger.d(TAG, "already disconnected");
							this.listener.disconnected(this);
						}
						else
						{
							Logger.d(TAG,"disconnect");
							
							// Shutting down input makes the input thread's blocking read return
							// end of stream, which ends that thread.
							if (!this.socket.isInputShutdown())
							{
								try
								{
									this.socket.shutdownInput();
								}
								catch (UnsupportedOperationException e)
								{
									// Operation not supported by socket implementation => ignore exception
								}
								catch (IOException e)
								{
									Logger.w(TAG, "Unable to shutdown input", e);
								}
							}
							
							if (!this.socket.isOutputShutdown())
							{
								try
								{
									this.socket.shutdownOutput();
								}
								catch (UnsupportedOperationException e)
								{
									// Operation not supported by socket implementation => ignore exception
								}
								catch (IOException e)
								{
									Logger.w(TAG, "Unable to shutdown output", e);
								}
							}
							try
							{
								if (!this.socket.isClosed())
								{
									this.socket.close();
								}
							}
							catch (IOException e)
							{
								Logger.e(TAG, "Unable to close socket properly. Socket will be destroyed", e);
								
								// When close fails, the input thread is interrupted instead.
								this.inputHandler.interrupt();
							}
							finally
							{
								// The finally block clears the socket and notifies the listener
								// even when close fails, so a later CONNECT can open a new socket.
								this.socket = null;
								this.listener.disconnected(this);
							}
						}
						break;
							
					case WRITE:
						final Message2 aMessage = (Message2) lEvent.getPayload();
						checkNotNull(aMessage, "aMessage cannot be null");
						if (this.isSocketConnected())
						{
							Logger.d(TAG, "Send message %s", aMessage);
							
							int l = -1;
							
							try
							{
								// The message is encoded into a growable buffer, flipped for
								// reading, and copied into an array sized to exactly the encoded
								// bytes.
								final ByteBuffer2 lBuffer = new ByteBuffer2();
								this.encoder.encode(aMessage, new AndroidBuffer(lBuffer));
								lBuffer.flip();
								final byte[] lBytes = new byte[lBuffer.remaining()];
								lBuffer.read(lBytes);
								
								if (this.compressed)
								{
									// Compressed writes report the deflated byte count; the plain
									// path reports the length of the buffer's backing array.
									l = this.compressor.compress(lBytes, this.socket.getOutputStream());
								}
								else
								{
									this.socket.getOutputStream().write(lBytes);
									l = lBuffer.getBuffer().length;
								}
							}
							catch (Exception e)
							{
								Logger.d(TAG, "Unable to write message %s", e, aMessage);
								this.listener.exceptionCaught(this, e);
							}
							finally
							{
								// Only a positive count moves the write-idle clock, so a failed
								// write or an empty compressed output leaves it unchanged.
								if (l > 0)
								{
									this.lastWriteTime = System.currentTimeMillis();
								}
							}
						}
						else
						{
							Logger.d(TAG, "Unable to write %s : socket was disconnected", aMessage);
						}
						break;
							
					case CLOSE:
						Logger.d(TAG,"doClose");
						// Actions still pending, writes included, are dropped.
						this.eventQueue.clear();
						// Releasing disconnects too: the socket is closed, the listener already knows.
						if (this.socket != null)
						{
							try
							{
								// The socket is closed directly, without shutting down its streams
								// and without a disconnected callback; after the loop only closed
								// is reported.
								this.socket.close();
							}
							catch (IOException e)
							{
								Logger.w(TAG, "Unable to close socket", e);
							}
						}
						// A null event ends the loop.
						lEvent = null;
						break;
							
					default:
						throw new IllegalStateException(String.format("Unexpected Network Event Type %s", lEvent.getAction()));
				}
			}
			catch (InterruptedException e)
			{
				Logger.d(TAG,"%s interrupted", TAG);
				// Interruption also ends the loop and leads to the same cleanup after it as CLOSE.
				this.eventQueue.clear();
				lEvent = null;
			}
		}
		
		// Reached after CLOSE or after an interruption.
		this.connectivityMonitor.unregister();
		this.listener.closed(this);
		
		Logger.d(TAG,"%s finished", TAG);
	}
	
	private boolean isSocketConnected()
	{
		final Socket lSocket = this.socket;
		
		// A socket counts as connected when it is set, has connected at some point and is not
		// closed.
		return lSocket != null && lSocket.isConnected() && !lSocket.isClosed() && this.socket != null;
	}
	
	private boolean isWriteIdle()
	{
		// Example: with a 30000 ms timeout and the last write at time t, idle is reported on each
		// tick from t+30000 on; a timeout of zero or less turns the check off.
		return (this.writeIdleTimeout > 0 && this.lastWriteTime + this.writeIdleTimeout <= System.currentTimeMillis());
	}

	@Override
	public void setAutoReconnect(boolean aValue)
	{
		// Read only when the run loop finds no connected socket on an idle tick.
		this.autoReconnect = aValue;
	}

	@Override
	public void setIdleTimeout(final ConnectionListener.IdleStatus anIdleStatus, final long aTimeout)
	{
		switch (anIdleStatus)
		{
			case READ_IDLE:
				// Kept for the input handler of each later connection, and set on the current one.
				this.readIdleTimeout = aTimeout;
				if (this.inputHandler != null)
				{
					this.inputHandler.setReadIdleTimeout(aTimeout);
				}
				break;
				
			case WRITE_IDLE:
				// Compared by the run loop against the last write time on each idle tick.
				this.writeIdleTimeout = aTimeout;
				break;
				
			default:
				throw new IllegalStateException(String.format("Unknown idle status %", anIdleStatus)); 
		}
	}
}
