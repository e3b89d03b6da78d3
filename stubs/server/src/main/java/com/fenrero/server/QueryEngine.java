package com.fenrero.server;

import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.streamdata.ContinuousQueryError;
import com.fenrero.android.streamdata.database.SQLUtils;
import com.fenrero.android.streamdata.internal.ContinuousResponse;
import com.fenrero.android.streamdata.internal.operation.ChangeSetImpl;
import com.fenrero.android.streamdata.internal.operation.Modification;
import com.fenrero.android.streamdata.internal.operation.ModificationImpl;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the message server: the data that continuous queries run on, an
 * in-memory H2 database filled from an SQL file, and the change sets sent for each query.
 */
final class QueryEngine {

	private static final Pattern PARAMETER = Pattern.compile("\\?|:(\\w+)");

	private final StandInServer server;
	private final Connection database;
	/** The data's version: 1 at start, one more with each update. */
	private int version = 1;

	QueryEngine(final StandInServer aServer, final String aDataFile) {
		server = aServer;
		try {
			database = DriverManager.getConnection("jdbc:h2:mem:");
			if (aDataFile != null) {
				final Statement theStatement = database.createStatement();
				theStatement.execute("RUNSCRIPT FROM '" + aDataFile + "'");
				theStatement.close();
			}
		} catch (SQLException e) {
			throw new IllegalArgumentException("Unable to load " + aDataFile, e);
		}
	}

	void close() {
		try {
			database.close();
		} catch (SQLException e) {
			server.event("close failed %s", e);
		}
	}

	/** "query.start": the whole result, or an empty change set when the client holds it already. */
	synchronized void start(final StandInServer.Session aSession, final ServerMapper.QueryBean aQuery) {
		server.event("query.start #%s %s bucket=%s revision=%s", aQuery.getIdentifier(), aQuery.getQueryString(),
				aQuery.getBucketId(), aQuery.getRevision());
		aSession.queries.put(aQuery.getIdentifier(), aQuery);
		if (bucketId(aQuery).equals(aQuery.getBucketId()) && aQuery.getRevision() == version) {
			send(aSession, aQuery, new ChangeSetImpl(version, Lists.<Modification> newArrayList()));
		} else {
			sendResult(aSession, aQuery);
		}
	}

	/** "query.stop": forgets that query. */
	synchronized void stop(final StandInServer.Session aSession, final Integer anIdentifier) {
		server.event("query.stop #%s", anIdentifier);
		aSession.queries.remove(anIdentifier);
	}

	/** Request "stop": the server stops that query itself. */
	synchronized void stopped(final StandInServer.Session aSession, final Integer anIdentifier) {
		aSession.queries.remove(anIdentifier);
		aSession.connection.send("query.stopped", anIdentifier);
	}

	/** Request "sql": runs an update, then sends every running query of the session its new result. */
	synchronized Integer update(final StandInServer.Session aSession, final String anUpdate) throws SQLException {
		final Statement theStatement = database.createStatement();
		final int theCount = theStatement.executeUpdate(anUpdate);
		theStatement.close();
		version++;
		server.event("sql %s: %s rows, revision %s", anUpdate, theCount, version);
		for (ServerMapper.QueryBean theQuery : aSession.queries.values()) {
			sendResult(aSession, theQuery);
		}
		return theCount;
	}

	/** The same id for the same query text and parameters. */
	private static String bucketId(final ServerMapper.QueryBean aQuery) {
		final Map<String, Object> theNamed = aQuery.getNamedParameters() == null
				? ImmutableMap.<String, Object> of() : new TreeMap<String, Object>(aQuery.getNamedParameters());
		final String theKey = aQuery.getQueryString() + '|' + aQuery.getPositionalParameters() + '|' + theNamed;
		return UUID.nameUUIDFromBytes(theKey.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private void sendResult(final StandInServer.Session aSession, final ServerMapper.QueryBean aQuery) {
		try {
			send(aSession, aQuery, new ChangeSetImpl(version, result(aQuery)));
		} catch (SQLException e) {
			server.event("query #%s failed: %s", aQuery.getIdentifier(), e.getMessage());
			aSession.queries.remove(aQuery.getIdentifier());
			aSession.connection.send("exception", new ExceptionContainer(21,
					new ContinuousQueryError(aQuery.getIdentifier(), e.getErrorCode(), e.getMessage())));
		}
	}

	private void send(final StandInServer.Session aSession, final ServerMapper.QueryBean aQuery,
			final ChangeSetImpl aChangeSet) {
		server.event("changes #%s revision=%s modifications=%s", aQuery.getIdentifier(), aChangeSet.getRevision(),
				aChangeSet.getModifications().size());
		aSession.connection.send("changes", new ContinuousResponse(aQuery.getIdentifier(), bucketId(aQuery), aChangeSet));
	}

	/** CREATE_TABLE from the result's columns, then one INSERT per row, numbered from 1. */
	private List<Modification> result(final ServerMapper.QueryBean aQuery) throws SQLException {
		final List<Object> theValues = Lists.newArrayList();
		final Matcher theMatcher = PARAMETER.matcher(aQuery.getQueryString());
		final StringBuffer theSql = new StringBuffer();
		int thePosition = 0;
		while (theMatcher.find()) {
			theValues.add(theMatcher.group(1) == null ? aQuery.getPositionalParameters().get(thePosition++)
					: aQuery.getNamedParameters().get(theMatcher.group(1)));
			theMatcher.appendReplacement(theSql, "?");
		}
		theMatcher.appendTail(theSql);

		final PreparedStatement theStatement = database.prepareStatement(theSql.toString());
		try {
			for (int i = 0; i < theValues.size(); i++) {
				theStatement.setObject(i + 1, theValues.get(i));
			}
			final ResultSet theRows = theStatement.executeQuery();
			final ResultSetMetaData theColumns = theRows.getMetaData();
			final Map<String, Object> theSchema = Maps.newHashMap();
			for (int i = 1; i <= theColumns.getColumnCount(); i++) {
				theSchema.put(theColumns.getColumnLabel(i), dataType(theColumns.getColumnType(i)).ordinal());
			}
			final List<Modification> theModifications = Lists.newArrayList();
			final Map<String, Object> theTable = Maps.newHashMap();
			theTable.put("_schema", theSchema);
			theTable.put("_sort", Lists.newArrayList());
			theTable.put("_persistent", Boolean.TRUE);
			theModifications.add(new ModificationImpl(Modification.ModificationType.CREATE_TABLE.ordinal(), 0, theTable));
			int theRow = 0;
			while (theRows.next()) {
				final Map<String, Object> theProperties = Maps.newHashMap();
				for (int i = 1; i <= theColumns.getColumnCount(); i++) {
					theProperties.put(theColumns.getColumnLabel(i), value(theRows, i, dataType(theColumns.getColumnType(i))));
				}
				theModifications.add(new ModificationImpl(Modification.ModificationType.INSERT.ordinal(), ++theRow,
						theProperties));
			}
			return theModifications;
		} finally {
			theStatement.close();
		}
	}

	private static SQLUtils.DataType dataType(final int aSqlType) {
		switch (aSqlType) {
		case Types.BOOLEAN:
		case Types.BIT:
			return SQLUtils.DataType.BOOLEAN;
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return SQLUtils.DataType.INTEGER;
		case Types.BIGINT:
			return SQLUtils.DataType.LONG;
		case Types.REAL:
			return SQLUtils.DataType.FLOAT;
		case Types.FLOAT:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return SQLUtils.DataType.DOUBLE;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.BLOB:
			return SQLUtils.DataType.BLOB;
		default:
			return SQLUtils.DataType.STRING;
		}
	}

	/** The column's value as a type that the wire codec carries. */
	private static Object value(final ResultSet aRows, final int aColumn, final SQLUtils.DataType aType)
			throws SQLException {
		final Object theValue;
		switch (aType) {
		case BOOLEAN:
			theValue = aRows.getBoolean(aColumn);
			break;
		case INTEGER:
			theValue = aRows.getInt(aColumn);
			break;
		case LONG:
			theValue = aRows.getLong(aColumn);
			break;
		case FLOAT:
			theValue = aRows.getFloat(aColumn);
			break;
		case DOUBLE:
			theValue = aRows.getDouble(aColumn);
			break;
		case BLOB:
			theValue = aRows.getBytes(aColumn);
			break;
		default:
			theValue = aRows.getString(aColumn);
		}
		return aRows.wasNull() ? null : theValue;
	}
}
