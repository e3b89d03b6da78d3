/*
 * Sends a request with a timeout, delivery mode and ttl, returns an id, and allows that id to be
 * cancelled later.
 */
package com.fenrero.android.network.request.internal;

import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.request.Request;

public interface RequestDispatcher
{
	public abstract <Q, R> int sendRequest(final Request<Q, R> request, final Request.Callback<Q, R> callback, final long timeout, ClientChannel.DeliveryMode deliveryMode, long ttl);

	public abstract void cancelRequest(final int identifier);
}
