/*
 * Watches Android connectivity broadcasts and reports loss of network to one callback that can be
 * replaced. The constructor registers a broadcast receiver on the given context straight away, so
 * unregister must be called to detach it. isConnected asks the connectivity service each time it
 * is called rather than caching a state.
 */
package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenrero.android.log.Logger;

public final class AndroidConnectivityMonitor implements ConnectivityMonitor
{
	private final ConnectivityManager connectivityManager;  
	
	private final BroadcastReceiver receiver;
	
	private final Context context;
	
	/**
	 * Not final so that setCallback can swap it after construction; it starts as the no-op
	 * callback.
	 */
	private ConnectivityCallback callback;
	
	public AndroidConnectivityMonitor(final Context anApplicationContext)
	{
		this(anApplicationContext, ConnectivityCallback.noOp);
	}
	
	private AndroidConnectivityMonitor(final Context anApplicationContext, final ConnectivityCallback aCallback)
	{
		checkNotNull(anApplicationContext, "anApplicationContext cannot be null");
		checkNotNull(aCallback, "aCallback cannot be null");
		
		this.context = anApplicationContext;
		// getSystemService may return null; isConnected then reports false.
		this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.callback = aCallback;
		this.receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Only the presence of the no-connectivity extra is checked, not its boolean
				// value; broadcasts without that extra are ignored.
				if (intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY))
				{
					Logger.d("ConnectivityManager", "No network available : disconnect");
					AndroidConnectivityMonitor.this.callback.onNoConnectivity();
				}
			}
		};
		this.context.registerReceiver(this.receiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	}
	
	@Override
	public void setCallback(final ConnectivityCallback aCallback)
	{
		checkNotNull(aCallback, "aCallback cannot be null");
		this.callback = aCallback;
	}
	
	@Override
	public boolean isConnected()
	{
		final boolean isConnected;
		NetworkInfo lNetworkInfo = null;
		
		// The assignment inside the condition fetches the active network only when the manager
		// exists; having no active network counts as disconnected.
		if (this.connectivityManager != null && (lNetworkInfo = this.connectivityManager.getActiveNetworkInfo()) != null)
		{
			isConnected = lNetworkInfo.isConnected();
		}
		else
		{
			isConnected = false;
		}
		
		Logger.d("ConnectivityManager", "Network is %s", isConnected ? "available" : "not available");
		return isConnected;
	}
	
	public void unregister()
	{
		// Pairs with the registration in the constructor; Android throws IllegalArgumentException
		// when the receiver is not registered, for example on a second call.
		this.context.unregisterReceiver(this.receiver);
	}
}
