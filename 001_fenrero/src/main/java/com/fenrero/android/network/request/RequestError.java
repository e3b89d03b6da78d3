/*
 * Holds the request id, code and message of a server-side error for one request. The identifier
 * ties the error back to the request that caused it. The empty constructor plus setters allow the
 * fields to be filled one by one.
 */
package com.fenrero.android.network.request;

public class RequestError
{
	private int identifier;
	private String message;
	private int code;

	public RequestError()
	{
		super();
	}

	public RequestError(int aIdentificationNumber, int aCode, String aMessage)
	{
		super();
		this.identifier = aIdentificationNumber;
		this.code = aCode;
		this.message = aMessage;
	}

	public int getCode()
	{
		return this.code;
	}

	public String getMessage()
	{
		return this.message;
	}

	public int getIdentifier()
	{
		return identifier;
	}

	public void setIdentifier(int identifier)
	{
		this.identifier = identifier;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		// Produces, for example, "[RequestError: identifier: 7 + code: 20", then a line break,
		// then " Message: bad input]".
		builder.append("[RequestError: identifier: ");
		builder.append(this.identifier);
		builder.append(" + code: ");
		builder.append(this.getCode());
		builder.append("\n Message: ");
		builder.append(this.getMessage());
		builder.append("]");
		return builder.toString();
	}
}
