/*
 * Sends typed messages over a channel, either plainly or with a delivery mode and a time to live.
 */
package com.fenrero.android.network.clientchannel.internal;

import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.Message;

public interface MessageSender<T>
{
	public void send(Message<? extends T> aMessage);
	
	public void sendWithDelivery(Message<? extends T> aMessage, ClientChannel.DeliveryMode aDeliveryMode, long aTtl);
}
