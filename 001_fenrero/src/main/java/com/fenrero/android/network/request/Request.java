/*
 * Describes a typed request with a type name and content, plus the response code and content
 * filled in later, and the callback set that reports success, error or timeout.
 */
package com.fenrero.android.network.request;

public interface Request<Q, R>
{
	public interface Callback<Q, R> 
	{
		void requestDidSucceed(Request<Q, R> request);
		void requestDidFailWithError(Request<Q, R> request, RequestError registrationError);
		void requestDidTimeout(Request<Q, R> request);		
	}
	
	Q getContent();
	
	String getType();
	
	int getCodeResponse();
	
	R getResponseContent();
	
	public void setResponseCode(int code);

	public void setResponseContent(R responseContent);
}
