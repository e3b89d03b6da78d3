/*
 * Holds a message selector and its listener for a client channel; unsubscribing asks that channel
 * to remove this subscription.
 */
package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import com.fenrero.android.network.clientchannel.MessageListener;

final class SubscriptionImpl<T> implements Subscription<T>
{
	private final InternalClientChannel channel;
	
	private final String messageSelector;
	
	/**
	 * Null until setListener is called, so getListener can return null.
	 */
	private MessageListener<T> listener;
	
	public SubscriptionImpl(final String aMessageSelector, final InternalClientChannel aClientChannel)
	{
		// Rejects null, empty and whitespace-only selectors.
		checkArgument(isNotBlank(aMessageSelector), "aMessageSelector cannot be blank"); 
		checkNotNull(aClientChannel, "aClientChannel cannot be null");
		
		this.channel = aClientChannel;
		this.messageSelector = aMessageSelector;
	}

	@Override
	public MessageListener<T> getListener()
	{
		return this.listener;
	}

	@Override
	public void setListener(final MessageListener<T> aListener)
	{
		checkNotNull(aListener, "aMessageListener cannot be null");
		
		this.listener = aListener;
	}

	@Override
	public void unsubscribe()
	{
		// Removal is left to the channel; this object keeps its selector and listener afterwards.
		this.channel.removeSubscription(this);
	}

	@Override
	public String getMessageSelector()
	{
		return this.messageSelector;
	}
}
