/*
 * Plain Request holder in which the type and content are fixed at construction. The response code
 * and content stay at 0 and null until a caller sets them after a reply.
 */
package com.fenrero.android.network.request;

import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

public class RequestImpl<Q, R> implements Request<Q, R>
{
	private final String type;
	private final Q content;

	private int responseCode;
	private R responseContent;

	public RequestImpl(String anType, Q aContent)
	{
		// StringUtils.isNotBlank rejects null, "" and whitespace-only types with
		// IllegalArgumentException; content itself may be null.
		Preconditions.checkArgument(StringUtils.isNotBlank(anType), "aType can not be blank");
		this.type = anType;
		this.content = aContent;
	}

	@Override
	public void setResponseCode(int aCode)
	{
		this.responseCode = aCode;
	}

	@Override
	public void setResponseContent(R aResponseContent)
	{
		this.responseContent = aResponseContent;
	}

	@Override
	public Q getContent()
	{
		return content;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public int getCodeResponse()
	{
		return responseCode;
	}

	@Override
	public R getResponseContent()
	{
		return responseContent;
	}

	@Override
	public String toString()
	{
		return "Request [type=" + type + ", content=" + content + ", responseCode=" + responseCode + ", responseContent=" + responseContent + "]";
	}
}
