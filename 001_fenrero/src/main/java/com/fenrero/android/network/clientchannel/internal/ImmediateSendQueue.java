/*
 * Sends each message straight to the current connection while ready and drops it otherwise,
 * keeping nothing for later; enqueueing a connection makes the queue ready, and flush stops
 * sending.
 */
package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.fenrero.protocol.message.type.AppMessage;
import com.fenrero.android.log.Logger;

public final class ImmediateSendQueue implements SendQueue
{
	private SocketConnection connection;
	
	private boolean ready;
	
	@Override
	public synchronized void enqueue(final SocketConnection aConnection)
	{
		checkNotNull(aConnection, "aConnection cannot be null");
		
		this.connection = aConnection;
		// Messages enqueued before this call were logged and dropped, and are not replayed.
		this.ready = true;
	}

	@Override
	public synchronized void flush()
	{
		this.ready = false;
	}

	@Override
	public synchronized void enqueue(final AppMessage aMessage)
	{
		if (this.ready)
		{
			this.connection.send(aMessage);
		}
		else
		{
			Logger.d("ImmediateSendQueue", "Queue is not ready. Message %s ignored", aMessage);
		}
	}
}
