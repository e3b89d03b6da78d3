package com.fenrero.android.streamdata;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * The Class Query is responsible to delegate a weak query validation to the target StreamData.
 * 
 * 
 */
public class Query implements Serializable {

	private final String queryString;

	private final List<Object> positionalParameters;

	private final Map<String, Object> namedParameters;

	/**
	 * Instantiates a new query object.
	 * 
	 * @param aQueryString the query string
	 */
	public Query(final String aQueryString) {
		this(aQueryString, Collections.<Object> emptyList(), Collections.<String, Object> emptyMap());
	}

	/**
	 * Instantiates a new query object.
	 * 
	 * @param aQueryString the query string
	 * @param aNamedParameters the named parameters
	 */
	public Query(final String aQueryString, final Map<String, Object> aNamedParameters) {
		this(aQueryString, Collections.<Object> emptyList(), aNamedParameters);
	}

	/**
	 * Instantiates a new query object.
	 * 
	 * @param aQueryString the query string
	 * @param aPositionalParameters the positional parameters
	 */
	public Query(final String aQueryString, final List<Object> aPositionalParameters) {
		this(aQueryString, aPositionalParameters, Collections.<String, Object> emptyMap());
	}

	/**
	 * Instantiates a new query object.
	 * 
	 * @param aQueryString the query string
	 * @param aPositionalParameters the positional parameters
	 * @param aNamedParameters the named parameters
	 */
	public Query(final String aQueryString, final List<Object> aPositionalParameters,
			final Map<String, Object> aNamedParameters) {
		// An empty or null query string is rejected with IllegalArgumentException, while parameter
		// mismatches below raise IllegalStateException.
		Preconditions.checkArgument(StringUtils.isNotEmpty(aQueryString), "aQueryString cannot e empty");
		Preconditions.checkNotNull(aPositionalParameters, "aPositionalParameters cannot be null");
		Preconditions.checkNotNull(aNamedParameters, "aNamedParameters cannot be null");

		// positional parameter check
		Pattern thePositionalParameterPattern = Pattern.compile("\\?");
		// Every '?' counts as a placeholder, including one inside a quoted literal, so the list
		// size must match that raw count.
		Matcher theMatcher = thePositionalParameterPattern.matcher(aQueryString);
		int thePositionalParametersCount = 0;
		while (theMatcher.find()) {
			thePositionalParametersCount++;
		}
		Preconditions.checkState(
				aPositionalParameters.size() == thePositionalParametersCount,
				String.format("Unexpected number of positional parameters : Expected %s got %s",
						thePositionalParametersCount, aPositionalParameters.size()));

		// named parameter check
		Pattern theNamedPattern = Pattern.compile(":\\b(\\w*)\\b");
		// Distinct names are counted, so a name used twice counts once.
		Matcher theNamedParameterMatcher = theNamedPattern.matcher(aQueryString);
		Set<String> theNamedParameters = new HashSet<String>();
		while (theNamedParameterMatcher.find()) {
			// Drop the leading ':' so the name matches a map key, e.g. ":id" looks up "id".
			String theParameter = theNamedParameterMatcher.group().substring(1);
			theNamedParameters.add(theParameter);
			Preconditions.checkState(
					aNamedParameters.containsKey(theParameter),
					String.format("Named parameter not found : expected %s not found in %s", theParameter,
							aNamedParameters));
		}
		// Extra unused entries in the map also fail, since the sizes must be equal.
		Preconditions.checkState(
				aNamedParameters.size() == theNamedParameters.size(),
				"Unexpected number of named parameters : Expected " + theNamedParameters.size() + " got "
						+ aNamedParameters.size());

		queryString = aQueryString;
		// Immutable copies, so later changes to the caller's list or map do not affect this query;
		// copyOf rejects null elements and values.
		positionalParameters = ImmutableList.copyOf(aPositionalParameters);
		namedParameters = ImmutableMap.copyOf(aNamedParameters);

	}

	/**
	 * Gets the query string.
	 * 
	 * @return the queryString
	 */
	public String getQueryString() {
		return queryString;
	}

	/**
	 * Gets the list of positional parameters.
	 * 
	 * @return the positionalParameters
	 */
	public List<Object> getPositionalParameters() {
		return positionalParameters;
	}

	/**
	 * Gets the map of named parameters.
	 * 
	 * @return the namedParameters
	 */
	public Map<String, Object> getNamedParameters() {
		return namedParameters;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = 1;
		// The null checks never trigger after construction, since all three fields are always set.
		result = 31 * result + (namedParameters == null ? 0 : namedParameters.hashCode());
		result = 31 * result + (positionalParameters == null ? 0 : positionalParameters.hashCode());
		result = 31 * result + (queryString == null ? 0 : queryString.hashCode());
		return result;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Query other = (Query) obj;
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
		return true;
	}

	@Override
	public String toString() {
		return "Query [queryString=" + queryString + ", positionalParameters=" + positionalParameters
				+ ", namedParameters=" + namedParameters + "]";
	}

}
