package com.fenrero.server;

import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.network.request.RequestError;
import com.fenrero.android.network.request.internal.PackagedResponse;
import com.fenrero.android.streamdata.ContinuousQueryError;
import com.fenrero.android.streamdata.internal.ContinuousResponse;
import com.fenrero.android.streamdata.internal.operation.ChangeSetImpl;
import com.fenrero.android.streamdata.internal.operation.ModificationImpl;
import com.fenrero.codec.ClassNameMapper;
import com.google.common.collect.ImmutableBiMap;

import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in for the message server: the wire names of the client's classes. "Request"
 * and "Query" map to beans of the stand-in, because the client's PackagedRequest and
 * PackagedContinuousQuery have no setters; the answers use the client's own classes.
 */
final class ServerMapper implements ClassNameMapper {

	private static final ImmutableBiMap<String, Class<?>> NAMES = ImmutableBiMap.<String, Class<?>> builder()
			.put("Request", RequestBean.class)
			.put("Query", QueryBean.class)
			.put("Response", PackagedResponse.class)
			.put("QueryResponse", ContinuousResponse.class)
			.put("ChangeSet", ChangeSetImpl.class)
			.put("Modification", ModificationImpl.class)
			.put("Exception", ExceptionContainer.class)
			.put("RequestException", RequestError.class)
			.put("QueryException", ContinuousQueryError.class)
			.build();

	@Override
	public Class<?> classFor(final String aName) {
		return NAMES.get(aName);
	}

	@Override
	public String nameFor(final Class<?> aClass) {
		return NAMES.inverse().get(aClass);
	}

	/** A request as the client sends it. */
	public static final class RequestBean {
		private int identifier;
		private String type;
		private Object content;

		public int getIdentifier() { return identifier; }
		public void setIdentifier(final int anIdentifier) { identifier = anIdentifier; }
		public String getType() { return type; }
		public void setType(final String aType) { type = aType; }
		public Object getContent() { return content; }
		public void setContent(final Object aContent) { content = aContent; }
	}

	/** A continuous query start as the client sends it. */
	public static final class QueryBean {
		private String queryString;
		private List<Object> positionalParameters;
		private Map<String, Object> namedParameters;
		private Integer identifier;
		private String bucketId;
		private Integer revision;
		private int[] streamDataProtocolVersion;

		public String getQueryString() { return queryString; }
		public void setQueryString(final String aQueryString) { queryString = aQueryString; }
		public List<Object> getPositionalParameters() { return positionalParameters; }
		public void setPositionalParameters(final List<Object> aList) { positionalParameters = aList; }
		public Map<String, Object> getNamedParameters() { return namedParameters; }
		public void setNamedParameters(final Map<String, Object> aMap) { namedParameters = aMap; }
		public Integer getIdentifier() { return identifier; }
		public void setIdentifier(final Integer anIdentifier) { identifier = anIdentifier; }
		public String getBucketId() { return bucketId; }
		public void setBucketId(final String aBucketId) { bucketId = aBucketId; }
		public Integer getRevision() { return revision; }
		public void setRevision(final Integer aRevision) { revision = aRevision; }
		public int[] getStreamDataProtocolVersion() { return streamDataProtocolVersion; }
		public void setStreamDataProtocolVersion(final int[] aVersion) { streamDataProtocolVersion = aVersion; }
	}
}
