/*
 * Stores one bucket of stream data as its own SQLite table. The bucket's revision, sort order and
 * persistence are kept in memory and mirrored in its STREAMDATA_METADATA row, found by the row id
 * in identifier. The public applyChanges and load enqueue work on the shared TaskQueueThread and
 * report through BucketCallback. The protected applyChanges runs every modification of a ChangeSet
 * in one transaction, and queryCursor reads the whole table. A ChangeSet whose first modification
 * is CREATE_TABLE drops and rebuilds the table, and the fields revision, persistent and orderBy
 * keep a new value only if the transaction commits.
 */
package com.fenrero.android.streamdata.internal;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.fenrero.android.log.Logger;
import com.fenrero.android.streamdata.database.SQLUtils;
import com.fenrero.android.streamdata.internal.database.MetadataDatabase;
import com.fenrero.android.streamdata.internal.operation.ChangeSet;
import com.fenrero.android.streamdata.internal.operation.Modification;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Instances are built by BucketManagerImpl with a metadata row id plus the revision and sort order
 * read from that row, or with -1 and null for a new bucket.
 */
final class BucketImpl implements Bucket {

   /**
    * Source of tableName, and the value matched against BucketUUID when reset deletes metadata.
    */
   private final String bucketUuid;
   private final MetadataDatabase database;
   /**
    * Row id of this bucket's metadata row; every metadata update here filters on _id equal to it,
    * and the constructor rejects values of 0 or below.
    */
   private final long identifier;
   /**
    * Bare table name without any database prefix; getTableName adds the prefix when the bucket is
    * not persistent.
    */
   private final String tableName;
   /**
    * Queue shared with the manager; applyChanges(ChangeSet, BucketCallback), load and the
    * read-time update all run as tasks on it.
    */
   private final TaskQueueThread thread;

   /**
    * Revision of the last committed change set, -1 for a new bucket; a ChangeSet with a lower
    * revision is rejected.
    */
   private int revision;
   /**
    * Chooses between the main and the temp database in getTableName; it starts as true and only a
    * committed CREATE_TABLE can leave it false.
    */
   private boolean persistent;
   /**
    * ORDER BY clause used by queryCursor, built from quoted column names with optional ASC or
    * DESC; null means the query gives no order.
    */
   private String orderBy;

   /**
    * aRevision and anOrderBy are taken as given without checks, and anOrderBy may be null.
    */
   BucketImpl(final MetadataDatabase aDatabase, final long aIdentifier, final String aBucketId, final int aRevision,
         final String anOrderBy, final TaskQueueThread aBackgroundThread) {
      Preconditions.checkNotNull(aDatabase, "aDatabase cannot be null");
      Preconditions.checkNotNull(aBucketId, "aBucketId cannot be null");
      Preconditions.checkArgument(aIdentifier > 0, "aIdentifier cannot be less or equal 0");
      Preconditions.checkNotNull(aBackgroundThread, "aBackgroundThread cannot be null");
      database = aDatabase;
      thread = aBackgroundThread;
      bucketUuid = aBucketId;
      revision = aRevision;
      identifier = aIdentifier;
      orderBy = anOrderBy;
      // Example: id 1a2b-3c4d gives Z1a2b3c4d; the leading Z keeps the name starting with a letter
      // even when the id starts with a digit.
      tableName = 'Z' + bucketUuid.toString().replace("-", "");
      persistent = true;
   }

   /**
    * Returns at once; the change set is applied later on the queue thread. A fresh cursor goes to
    * onCursor only when rows > 0, and that count includes the metadata row updated for a revision
    * change, so a change set with a higher revision and no modifications still delivers a cursor.
    * Any exception, including one thrown by onCursor, goes to onError, and onComplete is then not
    * called.
    */
   @Override
   public void applyChanges(final ChangeSet aChangeSet, final BucketCallback aCallback) {
      thread.enqueue(new Runnable() {
         @Override
         public void run() {
            try {
               final long rows = applyChanges(aChangeSet);
               Logger.d("Bucket", "%s rows modified in DB when applying changeset %s", rows, aChangeSet);
               if (rows > 0) {
                  aCallback.onCursor(queryCursor());
               }
               aCallback.onComplete();
            } catch (Exception e) {
               aCallback.onError(e);
            }
         }
      });
   }

   /**
    * Returns at once; on the queue thread it reads the whole table and calls onCursor then
    * onComplete, or onError if the query or a callback throws.
    */
   @Override
   public void load(final BucketCallback aCallback) {
      thread.enqueue(new Runnable() {
         @Override
         public void run() {
            try {
               final Cursor cursor = queryCursor();
               aCallback.onCursor(cursor);
               aCallback.onComplete();
            } catch (Exception e) {
               aCallback.onError(e);
            }
         }
      });
   }

   /**
    * Runs on the calling thread, not on the queue. The metadata delete and the DROP TABLE share
    * one transaction, so both happen or neither does; the caller gets Bucket.EMPTY in place of
    * this bucket.
    */
   @Override
   public Bucket reset() {
      final SQLiteDatabase db = database.getWritableDatabase();

      db.beginTransaction();

      try {
         Logger.d("Bucket", "Delete bucket %s", bucketUuid);
         // Deletes by BucketUUID rather than by _id, so every metadata row carrying this bucket id
         // is removed.
         db.delete("STREAMDATA_METADATA", String.format("%s = ?", "BucketUUID"),
               new String[] { String.valueOf(bucketUuid) });
         // getTableName depends on persistent, so this drops the table in whichever database the
         // current flag points to.
         db.execSQL(String.format("DROP TABLE IF EXISTS %s", getTableName()));

         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }

      return EMPTY;
   }

   /**
    * Reads every row and column of the table in orderBy order on the calling thread and returns
    * the open cursor. The read-time update is only enqueued, so it is not done before this method
    * returns.
    */
   protected Cursor queryCursor() {
      final SQLiteDatabase db = database.getReadableDatabase();
      final Cursor cursor = db.query(getTableName(), null, null, null, null, null, orderBy);
      // Record the read time in the metadata table
      thread.enqueue(new Runnable() {
         @Override
         public void run() {
            // Uses its own transaction, separate from any change set being applied.
            final SQLiteDatabase db = database.getWritableDatabase();
            db.beginTransaction();
            try {
               long now = System.currentTimeMillis();
               final ContentValues value = new ContentValues();
               value.put("LastReadTime", now);
               db.update("STREAMDATA_METADATA", value, String.format("%s = ?", "_id"),
                     new String[] { String.valueOf(identifier) });
               db.setTransactionSuccessful();
            } finally {
               db.endTransaction();
            }
         }
      });

      Logger.d("Bucket", String.format("Query %s has %s results", getTableName(), cursor.getCount()));
      return cursor;
   }

   /**
    * Applies a ChangeSet synchronously and returns the count of rows touched: one for each
    * CREATE_TABLE, each INSERT and the revision update, plus the rows matched by each UPDATE and
    * DELETE. Example: a bucket at revision 3 and change set 5 with one INSERT and one DELETE of an
    * existing row give 1 + 1 + 1 = 3.
    */
   protected long applyChanges(final ChangeSet aChangeSet) {
      Preconditions.checkNotNull(aChangeSet, "aChangeSet cannot be null");
      // Example: a bucket at revision 5 and change set 4 fail here with IllegalArgumentException
      // before any transaction starts; a change set equal to the revision passes and is handled
      // below.
      Preconditions.checkArgument(aChangeSet.getRevision() >= revision,
            String.format("ChangeSet revision (%s) must be >= bucket revision %s", aChangeSet.getRevision(), revision));
      Preconditions.checkNotNull(aChangeSet.getModifications(), "aChangeSet modifications cannot be null");

      final SQLiteDatabase db = database.getWritableDatabase();
      long rowModified = 0;
      // The bucket's own state is put back if the transaction rolls back.
      final int previousRevision = revision;
      final boolean wasPersistent = persistent;
      final String previousOrderBy = orderBy;
      // Set only after setTransactionSuccessful, so every exception path and the no-change path
      // leave it false and restore the three fields.
      boolean committed = false;

      try {
         db.beginTransaction();

         // If first modification is a table recreation
         if (aChangeSet.getModifications().size() > 0
               && aChangeSet.getModifications().get(0).getType() == Modification.ModificationType.CREATE_TABLE
                     .ordinal()) {
            // The drop is part of the transaction, so a later failure brings the old table back.
            // Setting revision to -1 makes any change set revision other than -1 take the apply
            // branch below, and the table no longer exists for the check further down.
            db.execSQL(String.format("DROP TABLE IF EXISTS %s", getTableName()));
            revision = -1;
         }

         // We have no changes
         if (aChangeSet.getRevision() == revision) {
            // With equal revisions only an empty change set is allowed: nothing is written,
            // committed stays false, the transaction rolls back and 0 is returned. After a drop to
            // revision -1, a change set of revision -1 reaches here with its CREATE_TABLE and so
            // throws.
            Preconditions
                  .checkArgument(aChangeSet.getModifications().isEmpty(),
                        "Same revision : should not provide changes. [Bucket revision=%s; ChangesSet=%s", revision,
                        aChangeSet);
         } else {
            // Modifications are applied in list order; the first one that throws ends the loop,
            // and the whole transaction is rolled back.
            for (Modification modification : aChangeSet.getModifications()) {
               int type = modification.getType();
               if (type == Modification.ModificationType.CREATE_TABLE.ordinal()) {
                  // Check if a transaction is opened
                  final SQLiteDatabase transaction = database.getWritableDatabase();
                  Preconditions.checkState(transaction.inTransaction(),
                        "A transaction must be opened before performing operations.");
                  Preconditions
                        .checkState(modification.getType() == Modification.ModificationType.CREATE_TABLE.ordinal(),
                              String.format(
                                    "Column definition is only available for CREATE_TABLE. Cannot be applied to %s",
                                    modification.getType()));
                  // A CREATE_TABLE carries three required keys: _schema, a map of column name to
                  // type code; _sort, a list of sort terms whose value may be null; and
                  // _persistent, a Boolean.
                  final Map<String, Object> properties = modification.getProperties();
                  Preconditions.checkNotNull(properties, "properties must not be null");
                  Preconditions.checkState(properties.containsKey("_schema"),
                        "Create Table modification must contain %s property", "_schema");
                  @SuppressWarnings("unchecked")
                  final Map<String, Integer> schema = (Map<String, Integer>) properties.get("_schema");
                  Preconditions.checkState(schema.size() > 0, "schema must contain at least one property");
                  Preconditions
                        .checkState(modification.getType() == Modification.ModificationType.CREATE_TABLE.ordinal(),
                              String.format(
                                    "Column definition is only available for CREATE_TABLE. Cannot be applied to %s",
                                    modification.getType()));
                  Preconditions.checkNotNull(properties, "properties must not be null");
                  Preconditions.checkState(properties.size() > 0, "properties must contain at least one property");
                  Preconditions.checkState(properties.containsKey("_sort"),
                        "Create Table modification must contain %s property", "_sort");
                  @SuppressWarnings("unchecked")
                  final List<String> order = (List<String>) properties.get("_sort");
                  Preconditions
                        .checkState(modification.getType() == Modification.ModificationType.CREATE_TABLE.ordinal(),
                              String.format(
                                    "Column definition is only available for CREATE_TABLE. Cannot be applied to %s",
                                    modification.getType()));
                  Preconditions.checkNotNull(properties, "properties must not be null");
                  Preconditions.checkState(properties.size() > 0, "properties must contain at least one property");
                  Preconditions.checkState(properties.containsKey("_persistent"),
                        "Create Table modification must contain %s property", "_persistent");
                  // A null _persistent value throws NullPointerException when unboxed on the next
                  // line.
                  final Boolean isPersistent = (Boolean) properties.get("_persistent");
                  // Set before the table name is worked out below, so the existence check, CREATE
                  // TABLE and every later modification in this change set use the new location; a
                  // rollback puts the old value back.
                  persistent = isPersistent;

                  Preconditions.checkState(!schema.isEmpty(), "Schema must not be empty", schema);

                  // Check if all order by column are present in schema
                  final List<String> orderTerms = Lists.newArrayList();
                  if (order != null) {
                     for (String orderByTerm : order) {
                        // Each term is split on whitespace: the first token must be a schema
                        // column, and an optional second token must be ASC or DESC in any case.
                        // Example: 'title desc' becomes the quoted column title followed by desc,
                        // while 'title desc x' or an unknown column throws. A blank term gives no
                        // tokens, so tokens[0] throws ArrayIndexOutOfBoundsException.
                        final String[] tokens = StringUtils.split(orderByTerm);
                        final String orderByColumnName = tokens[0];
                        Preconditions.checkState(schema.containsKey(orderByColumnName),
                              "Cannot sort on %s because it is not a known column", orderByColumnName);
                        Preconditions.checkState(tokens.length == 1
                              || (tokens.length == 2 && ("ASC".equalsIgnoreCase(tokens[1])
                                    || "DESC".equalsIgnoreCase(tokens[1]))),
                              "Invalid sort definition %s", orderByTerm);
                        orderTerms.add(tokens.length == 1 ? quoteIdentifier(orderByColumnName)
                              : quoteIdentifier(orderByColumnName) + ' ' + tokens[1]);
                     }
                  }

                  // Check if table already exist
                  final SQLiteDatabase dbReadable = database.getWritableDatabase();
                  // sqlite_master lists table names without a schema prefix, so the bare name is
                  // searched in either case and the prefix goes on sqlite_master itself: the main
                  // one for persistent buckets, the temp database's one otherwise.
                  final String dbName = persistent ? "" : database.getTempName() + '.';
                  final String tableName = persistent ? getTableName() : this.tableName;
                  final Cursor c = dbReadable.query(dbName + "sqlite_master", null,
                        "type = ? and name = ?", new String[] { "table", tableName }, null, null, null);

                  boolean isTableAlreadyCreated = false;
                  // Only a CREATE_TABLE at the head of the list triggers the drop above, so one
                  // later in the list fails here whenever a table of this name already exists
                  // where it is looked for.
                  if (c != null && c.getCount() == 1) {
                     isTableAlreadyCreated = true;
                  }
                  c.close();
                  Preconditions.checkState(!isTableAlreadyCreated,
                        "Cannot create table %s because it already exists.", getTableName());

                  // Build column definitions
                  final Set<String> columns = Sets.newHashSet();
                  for (Map.Entry<String, Integer> column : schema.entrySet()) {
                     columns.add(String.format("%s %s", quoteIdentifier(column.getKey()),
                           SQLUtils.convertToSQLType(column.getValue())));
                  }

                  // Creation of the table
                  final String sql = String.format("CREATE TABLE %s (%s integer primary key, %s)", getTableName(),
                        "_id", StringUtils.join(columns, ','));
                  Logger.d("Bucket", sql);
                  transaction.execSQL(sql);

                  // Update metadata table
                  orderBy = order != null ? StringUtils.join(orderTerms, ',') : null;
                  final ContentValues values = new ContentValues();
                  values.put("OrderBy", orderBy);
                  // Stored for BucketManagerImpl, which deletes metadata rows whose Persistent
                  // matches 0.
                  values.put("Persistent", persistent);
                  Logger.d("Bucket", "UPDATE %s SET %s = %s WHERE %s = %s", "STREAMDATA_METADATA",
                        "OrderBy", orderBy, "_id", identifier);
                  transaction.update("STREAMDATA_METADATA", values, String.format("%s = ?", "_id"),
                        new String[] { String.valueOf(identifier) });
                  // The table creation counts as one row whatever the schema size.
                  rowModified++;

               } else if (type == Modification.ModificationType.INSERT.ordinal()) {
                  final SQLiteDatabase transaction = database.getWritableDatabase();
                  Preconditions.checkState(transaction.inTransaction(),
                        "A transaction must be opened before performing operations.");
                  final ContentValues values = toContentValues(modification);
                  Preconditions.checkState(values.size() > 0, "Values to insert must not be empty");
                  // Overrides any _id among the properties, so the row id equals the
                  // modification's identifier.
                  values.put("_id", modification.getIdentifier());
                  Logger.d("Bucket", "INSERT INTO %s VALUES %s", getTableName(), values);
                  // insertOrThrow raises SQLException on failure, for example when a row with this
                  // _id already exists, which aborts the change set.
                  long inserted = transaction.insertOrThrow(getTableName(), null, values);
                  // Because _id is the rowid alias, the returned row id must match the identifier
                  // that was set.
                  Preconditions.checkState(inserted == modification.getIdentifier(), String.format(
                        "inserted row have unconsistent id (expected %s, found %s)", modification.getIdentifier(),
                        inserted));
                  rowModified++;

               } else if (type == Modification.ModificationType.UPDATE.ordinal()) {
                  final SQLiteDatabase transaction = database.getWritableDatabase();
                  Preconditions.checkState(transaction.inTransaction(),
                        "A transaction must be opened before performing operations.");
                  final ContentValues values = toContentValues(modification);
                  Preconditions.checkState(values.size() > 0, "Values to insert must not be empty");
                  Logger.d("Bucket", "UPDATE %s WHERE %s=%s SET %s", getTableName(), "_id",
                        modification.getIdentifier(), values);
                  // Adds the number of rows matched, which is 0 when no row has this _id; a
                  // missing row is not an error.
                  rowModified += transaction.update(getTableName(), values, String.format("%s = ?", "_id"),
                        new String[] { String.valueOf(modification.getIdentifier()) });

               } else if (type == Modification.ModificationType.DELETE.ordinal()) {
                  final SQLiteDatabase transaction = database.getWritableDatabase();
                  Preconditions.checkState(transaction.inTransaction(),
                        "A transaction must be opened before performing operations.");
                  Logger.d("Bucket", "DELETE FROM %s WHERE %s=%s", getTableName(), "_id",
                        modification.getIdentifier());
                  // Needs no properties; adds 1 or 0 depending on whether the row existed.
                  rowModified += transaction.delete(getTableName(),
                        String.format("%s = ?", "_id"),
                        new String[] { String.valueOf(modification.getIdentifier()) });
               } else {
                  // Any other type aborts the whole change set through the rollback in finally.
                  throw new UnsupportedOperationException(String.format("Unknown modification type %s",
                        modification.getType()));
               }
            }
            // Reached only when the revisions differ. The new revision is set in memory before the
            // metadata update and the commit, and is restored in finally if either throws.
            int newRevision = aChangeSet.getRevision();
            final SQLiteDatabase transaction = database.getWritableDatabase();
            Preconditions.checkState(transaction.inTransaction(),
                  "A transaction must be opened before performing operations.");
            // Update bucket revision
            this.revision = newRevision;
            final ContentValues values = new ContentValues();
            values.put("BucketRev", newRevision);
            // Adds 1 when the metadata row exists, which is what makes rows > 0 for any committed
            // revision change.
            rowModified += transaction.update("STREAMDATA_METADATA", values, String.format(
                  "%s = ?", "_id"), new String[] { String.valueOf(identifier) });
            db.setTransactionSuccessful();
            committed = true;
         }
      } finally {
         // endTransaction commits only if setTransactionSuccessful ran; otherwise every change
         // above, the drop included, is rolled back.
         db.endTransaction();
         if (!committed) {
            revision = previousRevision;
            persistent = wasPersistent;
            orderBy = previousOrderBy;
         }
      }

      return rowModified;
   }

   /**
    * Wraps a name in double quotes and doubles any quote inside, e.g. my"col becomes "my""col";
    * used for schema and sort column names.
    */
   private static String quoteIdentifier(final String aName) {
      return '"' + aName.replace("\"", "\"\"") + '"';
   }

   /**
    * Copies a modification's properties into ContentValues, choosing the put overload by runtime
    * type. null gives SQL NULL, byte[] a blob, and any unlisted type its toString text, e.g.
    * Character 'x' is stored as the string x. CREATE_TABLE modifications and empty property maps
    * are rejected with IllegalStateException.
    */
   private static ContentValues toContentValues(final Modification aModification) {
      Preconditions.checkState(aModification.getType() != Modification.ModificationType.CREATE_TABLE.ordinal(),
            "Values is not available for CREATE_TABLE modification");
      final Map<String, Object> properties = aModification.getProperties();
      Preconditions.checkNotNull(properties, "properties must not be null");
      Preconditions.checkState(properties.size() > 0, "properties must contain at least one property");
      final ContentValues contentValues = new ContentValues(properties.size());
      for (Map.Entry<String, Object> property : properties.entrySet()) {
         final String key = property.getKey();
         final Object propertyValue = property.getValue();
         if (propertyValue == null) {
            contentValues.putNull(key);
         } else if (propertyValue instanceof Byte) {
            contentValues.put(key, (Byte) propertyValue);
         } else if (propertyValue instanceof Integer) {
            contentValues.put(key, (Integer) propertyValue);
         } else if (propertyValue instanceof Float) {
            contentValues.put(key, (Float) propertyValue);
         } else if (propertyValue instanceof Short) {
            contentValues.put(key, (Short) propertyValue);
         } else if (propertyValue instanceof byte[]) {
            contentValues.put(key, (byte[]) propertyValue);
         } else if (propertyValue instanceof String) {
            contentValues.put(key, (String) propertyValue);
         } else if (propertyValue instanceof Double) {
            contentValues.put(key, (Double) propertyValue);
         } else if (propertyValue instanceof Long) {
            contentValues.put(key, (Long) propertyValue);
         } else if (propertyValue instanceof Boolean) {
            contentValues.put(key, (Boolean) propertyValue);
         } else {
            contentValues.put(key, propertyValue.toString());
         }
      }
      return contentValues;
   }

   @Override
   public String getBucketId() {
      return bucketUuid;
   }

   /**
    * Reflects only committed change sets, since a rollback restores the previous value.
    */
   @Override
   public int getRevision() {
      return revision;
   }

   /**
    * For a temp database name T the result is T.Z followed by the id; persistent buckets use the
    * bare name in the main database.
    */
   private String getTableName() {
      return persistent ? tableName : database.getTempName() + '.' + tableName;
   }

   /**
    * Uses identifier, revision, tableName and bucketUuid, the same fields as equals. revision
    * changes on each committed change set, so the hash of one instance changes with it.
    */
   @Override
   public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Folds the 64-bit identifier into 32 bits by XOR of its high and low halves.
      result = prime * result + (int) (identifier ^ (identifier >>> 32));
      result = prime * result + revision;
      result = prime * result + (tableName == null ? 0 : tableName.hashCode());
      result = prime * result + (bucketUuid == null ? 0 : bucketUuid.hashCode());
      return result;
   }

   /**
    * Two instances are equal when they share metadata row, revision, table name and bucket id;
    * persistent and orderBy are not compared.
    */
   @Override
   public boolean equals(final Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null) {
         return false;
      }
      if (getClass() != obj.getClass()) {
         return false;
      }
      BucketImpl other = (BucketImpl) obj;
      if (identifier != other.identifier) {
         return false;
      }
      if (revision != other.revision) {
         return false;
      }
      if (tableName == null) {
         if (other.tableName != null) {
            return false;
         }
      } else if (!tableName.equals(other.tableName)) {
         return false;
      }
      if (bucketUuid == null) {
         if (other.bucketUuid != null) {
            return false;
         }
      } else if (!bucketUuid.equals(other.bucketUuid)) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      return "BucketImpl [uuid=" + bucketUuid + ", database=" + database + ", identifier=" + identifier
            + ", tableName=" + tableName + ", isPersistent=" + persistent + "]";
   }
}
