package com.fenrero.android.network.request.internal;

import com.google.common.base.Preconditions;
import com.fenrero.android.network.request.Request;

import java.util.concurrent.ScheduledFuture;

/**
 * Book-keeping for one outstanding request: its id, callback, pending timeout task and expiry
 * flag.
 */
final class QueuedRequest<Q, R>
{
	private final Request<Q, R> request;
	/**
	 * May be null; RequestManager checks for null before calling it.
	 */
	private final Request.Callback<Q, R> callback;
	private final ScheduledFuture<?> timeoutFuture;
	private final int identifier;
	/**
	 * Not volatile or synchronised; it is set in cancelRequest and read where responses and
	 * timeouts are handled.
	 */
	private boolean expired;
	
	/**
	 * Create new QueuedRequest with the given parameters.
	 * 
	 * @param requestId
	 * @param aRequest
	 * @param aCallback
	 * @param timeoutFuture
	 */
	public QueuedRequest(final int requestId, final Request<Q, R> aRequest, final Request.Callback<Q, R> aCallback, final ScheduledFuture<?> timeoutFuture)
	{
		Preconditions.checkNotNull(aRequest, "aRequest cannot be null");
		Preconditions.checkNotNull(timeoutFuture, "aTimeoutFuture cannot be null");
		
		this.identifier = requestId;
		this.request = aRequest;		
		this.callback = aCallback;
		this.timeoutFuture = timeoutFuture;
	}

	/**
	 * Registered request to queue.
	 */
	public final Request<Q, R> getRequest()
	{
		return this.request;
	}

	/**
	 * Callback registered with request.
	 */
	public final Request.Callback<Q, R> getCallback()
	{
		return this.callback;
	}
	
	public final int getIdentifier()
	{
		return identifier;
	}

	/**
	 * Was request canceled?
	 */
	protected final boolean isExpired()
	{
		return this.expired;
	}

	/**
	 * Marks request as expired, received response won't be propagated to related callback.
	 */
	protected final void markExpired()
	{
		this.expired = true;
	}

	@Override
	public final String toString()
	{
		return "QueuedRequest [request=" + request + ", identifier=" + identifier + "]";
	}

	/**
	 * Interrupts the timeout task if it is already running; returns false if it has already run or
	 * was cancelled, which callers treat as expired.
	 */
	public final boolean cancelTimeout()
	{
		return this.timeoutFuture.cancel(true);
	}
}
