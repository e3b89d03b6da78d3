package com.fenrero.android.streamdata.database;

/**
 * Class SQLUtils is a helper class to access SQL.
 */
public class SQLUtils {

	/** The primary key. */
	public static final String PRIMARY_KEY = "_id";

	/** The SQL text type. */
	public static final String SQL_TEXT = "TEXT";

	/** The SQL integer type. */
	public static final String SQL_INT = "INTEGER";

	/** The SQL blob type. */
	public static final String SQL_BLOB = "BLOB";

	/** The SQL float type. */
	public static final String SQL_FLOAT = "REAL";

	/** The SQL boolean type. */
	public static final String SQL_BOOLEAN = "INTEGER";

	/** The SQL double type. */
	public static final String SQL_DOUBLE = "DOUBLE";

	/**
	 * Prevents construction of helper.
	 */
	private SQLUtils() {
	}

	/**
	 * Converts a data type ordinal into a SQL type.
	 * 
	 * @param aType the ordinal of the data type
	 * @return the SQL corresponding type, or null if unknown
	 */
	public static String convertToSQLType(int aType) {
		// Returns null for UNKNOWN or any ordinal outside the enum, so callers must handle a
		// missing type.
		String theSQLType = null;
		if (aType == DataType.STRING.ordinal()) {
			theSQLType = SQL_TEXT;
		} else if (aType == DataType.BOOLEAN.ordinal()) {
			// Booleans are stored as integers, so SQL_BOOLEAN equals SQL_INT.
			theSQLType = SQL_BOOLEAN;
		} else if (aType == DataType.INTEGER.ordinal()) {
			theSQLType = SQL_INT;
		} else if (aType == DataType.LONG.ordinal()) {
			// LONG shares INTEGER because the SQL INTEGER type holds 64-bit values.
			theSQLType = SQL_INT;
		} else if (aType == DataType.FLOAT.ordinal()) {
			theSQLType = SQL_FLOAT;
		} else if (aType == DataType.DOUBLE.ordinal()) {
			theSQLType = SQL_DOUBLE;
		} else if (aType == DataType.BLOB.ordinal()) {
			theSQLType = SQL_BLOB;
		}
		return theSQLType;
	}

	/**
	 * The enum DataType supported by the database.
	 */
	public static enum DataType {
		/** The UNKNOWN type. */
		UNKNOWN,
		/** The STRING type. */
		STRING,
		/** The BOOLEAN type. */
		BOOLEAN,
		/** The INTEGER type. */
		INTEGER,
		/** The LONG type. */
		LONG,
		/** The FLOAT type. */
		FLOAT,
		/** The DOUBLE type. */
		DOUBLE,
		/** The BLOB type. */
		BLOB;
	}
}
