package com.fenrero.android.streamdata.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.common.base.Preconditions;
import com.fenrero.android.log.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * SQLite open helper for the STREAMDATA_METADATA table that keeps one connection, opened by
 * open(), and hands it out from both getter overrides.
 */
public final class MetadataDatabase extends SQLiteOpenHelper {

    private static final int VERSION = 3;

    private boolean closed;
    private SQLiteDatabase database;
    private final String databaseName;
    private final long maximumSize;
    private final String tempName;

    public MetadataDatabase(Context aContext,
                            String aDatabaseName,
                            long aMaximumSize) {
        // The helper is built before the argument checks run, so a blank name or a size of 0 is
        // rejected only after super() returns.
        super(aContext, aDatabaseName, null, VERSION);

        Preconditions.checkArgument(StringUtils.isNotBlank(aDatabaseName),
                "aDatabaseName cannot be blank");
        Preconditions.checkArgument(aMaximumSize > 0,
                "aMaximumSize must be > 0");

        databaseName = aDatabaseName;
        maximumSize = aMaximumSize;
        // The name "x" gives an attached in-memory schema called "xTMP", quoted so that any file
        // name makes a valid schema name.
        tempName = '"' + databaseName.replace("\"", "\"\"") + "TMP\"";
        closed = false;
    }

    @Override
    public final void onCreate(SQLiteDatabase aDb) {
        Logger.d("Database", "onCreate: Create tables");
        createMetadataTable(aDb);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase aDb,
                                int aOldVersion,
                                int aNewVersion) {
        // Any version change, including a downgrade, drops the metadata table, so all stored
        // metadata is lost on upgrade.
        final String sql = String.format("DROP TABLE IF EXISTS %s",
                "STREAMDATA_METADATA");
        Logger.d("Database", sql);
        aDb.execSQL(sql);
        createMetadataTable(aDb);
    }

    @Override
    public final synchronized void close() {
        super.close();
        // database is still null if open() was never called.
        if (database != null) {
            database.close();
        }
        closed = true;
    }

    /**
     * Preconditions: The database must be open.
     *
     * @return a writable database
     */
    @Override
    public final synchronized SQLiteDatabase getWritableDatabase() {
        // Unlike the base class, this never opens the database; open() must have run first or the
        // check throws.
        Preconditions.checkNotNull(database, "db cannot be null");

        return database;
    }

    /**
     * Preconditions: The database must be open.
     *
     * @return a readable database
     */
    @Override
    public final synchronized SQLiteDatabase getReadableDatabase() {
        // Returns the same writable connection as getWritableDatabase(); there is no separate
        // read-only handle.
        Preconditions.checkNotNull(database, "db cannot be null");

        return database;
    }

    /**
     * Get the name of the attached in-memory database.
     *
     * @return the name of the attached in-memory database
     */
    public final String getTempName() {
        return tempName;
    }

    /**
     * Open the database, attach an in-memory database and set the maximum size.
     */
    public final void open() {
        database = super.getWritableDatabase();
        // The attached schema lives only as long as this connection, so its contents are gone
        // after close() or a reopen.
        database.execSQL("ATTACH DATABASE ':memory:' AS " + tempName + ";");
        // The limit is in bytes and SQLite rounds it to a whole number of pages.
        database.setMaximumSize(maximumSize);
    }

    /**
     * The caller supplies the database so this works inside onCreate and onUpgrade, before the
     * field is set.
     */
    private static void createMetadataTable(SQLiteDatabase aDb) {
        final String sql =
                "CREATE TABLE STREAMDATA_METADATA("
                        + " _id INTEGER primary key"
                        + ", BucketUUID TEXT"
                        + ", KeyHashCode INTEGER"
                        + ", KeyValue BLOB"
                        + ", BucketRev INTEGER"
                        + ", Persistent INTEGER"
                        + ", LastReadTime INTEGER"
                        + ", OrderBy TEXT)";
        Logger.d("Database", sql);
        aDb.execSQL(sql);
    }
}
