/*
 * Abstracts the network availability check and a loss-of-network callback, together with a
 * registration that must be released.
 */
package com.fenrero.android.network.clientchannel.internal;

public interface ConnectivityMonitor
{
	public static interface ConnectivityCallback
	{
		void onNoConnectivity();
		
		/**
		 * Default callback that ignores loss of network.
		 */
		ConnectivityCallback noOp = new ConnectivityCallback()
		{
			public void onNoConnectivity()
			{
				// Do nothing 
			}
		};
	}
	
	boolean isConnected();
	
	void unregister();
	
	void setCallback(ConnectivityCallback aCallback);
}
