/*
 * Callbacks a socket connection uses to report its lifecycle, idle timeouts, received messages and
 * errors to its owner.
 */
package com.fenrero.android.network.clientchannel.internal;

import com.fenrero.protocol.message.type.Message2;

public interface ConnectionListener
{
	/**
	 * Selects which direction's idle timeout is being set or reported.
	 */
	enum IdleStatus
	{
		READ_IDLE,
		WRITE_IDLE
	}
	
	void connected(SocketConnection aConnection);
	
	void disconnected(SocketConnection aConnection);
	
	void closed(SocketConnection aConnection);

	void idle(SocketConnection aConnection, IdleStatus aStatus);
	
	void messageReceived(SocketConnection aConnection, Message2 aMessage);
	
	void exceptionCaught(SocketConnection aConnection, Throwable aThrowable);

}
