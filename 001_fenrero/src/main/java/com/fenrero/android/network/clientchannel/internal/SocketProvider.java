package com.fenrero.android.network.clientchannel.internal;

import java.net.Socket;

/**
 *
 * Provides a Socket after the connectionEstablished to the network has been established
 * or null when no connectivity is available.
 *
 */
public interface SocketProvider
{
	/**
	 * Initialize network connectivity if needed.
	 * 
	 * @param retry  If true connectivity will be enabled if it is disabled.
	 */
	public abstract Socket openSocket(boolean retry);

	/**
	 * No network or no socket connectionEstablished to network has been established.
	 */
	public abstract boolean isConnected();
}
