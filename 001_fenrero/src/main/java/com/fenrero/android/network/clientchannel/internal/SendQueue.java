package com.fenrero.android.network.clientchannel.internal;

import com.fenrero.protocol.message.type.AppMessage;

/**
 *
 * Message queue used to store messages before send if connectionEstablished is still not established.
 *
 */
public interface SendQueue
{
	/**
	 * Enqueue process a message.
	 * @param aMessage
	 */
	public abstract void enqueue(AppMessage aMessage);

	/**
	 * Enqueue a socket connection.
	 * @param aSocket
	 */
	public abstract void enqueue(SocketConnection aSocket);

	/**
	 * Dequeue all message from queue and perform send.
	 */
	public abstract void flush();
}
