package com.fenrero.android.network.clientchannel.internal;

import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.Message;

public interface MessageSender<T>
{
	public void send(Message<T> aMessage);
	
	/**
	 * aTtl sets how long the message stays valid in the queue.
	 */
	public void sendWithDelivery(Message<T> aMessage, ClientChannel.DeliveryMode aDeliveryMode, long aTtl);
}
