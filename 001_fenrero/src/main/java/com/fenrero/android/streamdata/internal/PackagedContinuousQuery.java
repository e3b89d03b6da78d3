/*
 * Bundles a Query's string and parameters with an identifier, a bucket id and a revision into one
 * mutable value object, along with the protocol version pair {1, 0}. Every setter replaces one
 * field in place. The constructor sets the six query fields, and setters can change them later.
 * The protocol version field is set once and never changes. Equality, hashing and the string form
 * all work on the six query fields and leave out the protocol version.
 */
package com.fenrero.android.streamdata.internal;

import com.fenrero.android.streamdata.Query;

import java.util.List;
import java.util.Map;

final public class PackagedContinuousQuery {
	/**
	 * Every instance stores this same array object. The constructor assigns it and does not copy
	 * it.
	 */
	private static final int[] PROTOCOL_VERSION = { 1, 0 };

	/** The query string. */
	private String queryString;

	/** The positional parameters. */
	private List<Object> positionalParameters;

	/** The named parameters. */
	private Map<String, Object> namedParameters;

	/** The identifier. */
	private Integer identifier;

	/** The bucket id. */
	private String bucketId;

	/** The revision. */
	private Integer revision;

	/**
	 * Set only in the constructor. It is left out of equals, hashCode and toString.
	 */
	private final int[] streamDataProtocolVersion;

	/**
	 * Instantiates a new continuous query.
	 * 
	 * @param aQuery the query
	 * @param anIdentifier the identifier
	 * @param aBucketId the bucket id
	 * @param aRevision the revision
	 */
	public PackagedContinuousQuery(final Query aQuery, final Integer anIdentifier, final String aBucketId,
			final Integer aRevision) {

		// The parameter collections are taken from the Query as they are, not copied. A null
		// aQuery throws NullPointerException here, before any field is set.
		queryString = aQuery.getQueryString();
		positionalParameters = aQuery.getPositionalParameters();
		namedParameters = aQuery.getNamedParameters();
		identifier = anIdentifier;
		bucketId = aBucketId;
		revision = aRevision;

		streamDataProtocolVersion = PROTOCOL_VERSION;
	}

	public final String getQueryString() {
		return queryString;
	}

	public final void setQueryString(final String aQueryString) {
		queryString = aQueryString;
	}

	public final Integer getIdentifier() {
		return identifier;
	}

	public final void setIdentifier(final Integer anIdentifier) {
		identifier = anIdentifier;
	}

	public final String getBucketId() {
		return bucketId;
	}

	public final void setBucketId(final String aBucketId) {
		bucketId = aBucketId;
	}

	public final Integer getRevision() {
		return revision;
	}

	public final void setRevision(final Integer aRevision) {
		revision = aRevision;
	}

	public final Map<String, Object> getNamedParameters() {
		return namedParameters;
	}

	public final void setNamedParameters(final Map<String, Object> aNamedParameters) {
		namedParameters = aNamedParameters;
	}

	public final void setPositionalParameters(final List<Object> aPositionalParameters) {
		positionalParameters = aPositionalParameters;
	}

	public final List<Object> getPositionalParameters() {
		return positionalParameters;
	}

	/**
	 * Returns the shared PROTOCOL_VERSION array itself, not a copy.
	 */
	public final int[] getStreamDataProtocolVersion() {
		return streamDataProtocolVersion;
	}

	@Override
	public final int hashCode() {
		// Fields are combined null-safely, with null counting as 0, and in the same order as
		// equals compares them, so equal objects hash alike. Because setters can change these
		// fields, the hash of an instance changes with them.
		int prime = 31;
		int result = 1;
		result = prime * result + (bucketId == null ? 0 : bucketId.hashCode());
		result = prime * result + (identifier == null ? 0 : identifier.hashCode());
		result = prime * result + (namedParameters == null ? 0 : namedParameters.hashCode());
		result = prime * result + (positionalParameters == null ? 0 : positionalParameters.hashCode());
		result = prime * result + (queryString == null ? 0 : queryString.hashCode());
		result = prime * result + (revision == null ? 0 : revision.hashCode());
		return result;
	}

	@Override
	public final boolean equals(final Object aOther) {
		if (this == aOther) {
			return true;
		}
		if (aOther == null) {
			return false;
		}
		// Requires the exact same class. Each field is then compared in turn, and two nulls count
		// as equal.
		if (getClass() != aOther.getClass()) {
			return false;
		}
		PackagedContinuousQuery other = (PackagedContinuousQuery) aOther;
		if (bucketId == null) {
			if (other.bucketId != null) {
				return false;
			}
		} else if (!bucketId.equals(other.bucketId)) {
			return false;
		}
		if (identifier == null) {
			if (other.identifier != null) {
				return false;
			}
		} else if (!identifier.equals(other.identifier)) {
			return false;
		}
		if (namedParameters == null) {
			if (other.namedParameters != null) {
				return false;
			}
		} else if (!namedParameters.equals(other.namedParameters)) {
			return false;
		}
		if (positionalParameters == null) {
			if (other.positionalParameters != null) {
				return false;
			}
		} else if (!positionalParameters.equals(other.positionalParameters)) {
			return false;
		}
		if (queryString == null) {
			if (other.queryString != null) {
				return false;
			}
		} else if (!queryString.equals(other.queryString)) {
			return false;
		}
		if (revision == null) {
			if (other.revision != null) {
				return false;
			}
		} else if (!revision.equals(other.revision)) {
			return false;
		}
		return true;
	}

	@Override
	public final String toString() {
		// The protocol version is not included in this text.
		return "PackagedContinuousQuery [queryString=" + queryString + ", positionalParameters="
				+ positionalParameters + ", namedParameters=" + namedParameters + ", identifier=" + identifier
				+ ", bucketId=" + bucketId + ", revision=" + revision + "]";
	}
}
