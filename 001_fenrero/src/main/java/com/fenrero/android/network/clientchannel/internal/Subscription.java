/*
 * A listener registration for a message selector that can be replaced or cancelled.
 */
package com.fenrero.android.network.clientchannel.internal;

import com.fenrero.android.network.clientchannel.MessageListener;

public interface Subscription<T>
{
	MessageListener<T> getListener();
	
	void setListener(MessageListener<T> aListener);
	
	void unsubscribe();
	
	String getMessageSelector();
}
