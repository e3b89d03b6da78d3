/*
 * Mutable form of a reply as received from the channel: the id of the request it answers, a
 * response code and the content. Its fields are filled through setters after construction.
 */
package com.fenrero.android.network.request.internal;

public final class PackagedResponse
{
	private int identifier;
	private int code;
	private Object content;

	public final int getIdentifier()
	{
		return identifier;
	}

	public final void setIdentifier(int identificationNumber)
	{
		this.identifier = identificationNumber;
	}

	public final int getCode()
	{
		return code;
	}

	public final void setCode(int code)
	{
		this.code = code;
	}

	public final Object getContent()
	{
		return content;
	}

	public final void setContent(Object content)
	{
		this.content = content;
	}

	@Override
	public final String toString()
	{
		return "PackagedResponse [identifier=" + identifier + ", code=" + code + ", content=" + content + "]";
	}

}
