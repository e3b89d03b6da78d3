package com.fenrero.android.network.request.internal;

/**
 * Runs when a request's timeout elapses and hands the timeout over to the request manager on its handler thread.
 * 
 */
final class RequestTimeoutTask implements Runnable
{

	final RequestManager requestManager;
	final int identifier;
	
	RequestTimeoutTask(RequestManager aRequestManager,int aIdentificationNumber)
	{
		this.requestManager = aRequestManager;
		this.identifier = aIdentificationNumber;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public final void run() 
	{
		// Runs on the executor thread and only hands the work over, so pendingRequests and
		// callbacks are used on the handler thread.
		requestManager.handler.post(new Runnable() 
		{			
			public final void run() 
			{
				requestManager.handleTimeout(identifier);
			}
		});
	}

}
