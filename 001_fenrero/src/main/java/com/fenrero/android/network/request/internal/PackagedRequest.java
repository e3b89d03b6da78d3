/*
 * Immutable form of a request as sent over the channel: its numeric id, type name and content.
 * Value equality and hashing use all three fields, so two instances built from the same values are
 * interchangeable as map keys or set members.
 */
package com.fenrero.android.network.request.internal;

public final class PackagedRequest
{

	private final int identifier;
	private final String type;
	private final Object content;

	public PackagedRequest(int aIdentificationNumber, String aType, Object aContent)
	{
		super();
		this.identifier = aIdentificationNumber;
		this.type = aType;
		this.content = aContent;
	}

	public final int getIdentifier()
	{
		return this.identifier;
	}

	public final String getType()
	{
		return this.type;
	}

	public final Object getContent()
	{
		return this.content;
	}

	@Override
	public final String toString()
	{
		return "PackagedRequest [identifier=" + identifier + ", type=" + type + ", content=" + content + "]";
	}

	@Override
	public final int hashCode()
	{
		// Standard 31-multiplier hash over content, identifier and type in that order; a null
		// field contributes 0, matching the null handling in equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.content == null) ? 0 : this.content.hashCode());
		result = prime * result + this.identifier;
		result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		// An exact class comparison is used rather than instanceof; since the class is final, this
		// only rejects objects of other types.
		if (getClass() != obj.getClass())
		{
			return false;
		}
		PackagedRequest other = (PackagedRequest) obj;
		// Null and non-null fields are compared field by field, so two requests with null content
		// and the same id and type are equal.
		if (this.content == null)
		{
			if (other.content != null)
			{
				return false;
			}
		}
		else if (!this.content.equals(other.content))
		{
			return false;
		}
		if (this.identifier != other.identifier)
		{
			return false;
		}
		if (this.type == null)
		{
			if (other.type != null)
			{
				return false;
			}
		}
		else if (!this.type.equals(other.type))
		{
			return false;
		}
		return true;
	}

}
