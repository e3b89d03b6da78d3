/*
 * Maps Serializable keys to BucketImpl instances through rows of STREAMDATA_METADATA, and owns the
 * metadata database and one TaskQueueThread. Lookups and inserts are enqueued on that thread while
 * the caller blocks on a SettableFuture for the result. Each key is stored as its hashCode plus
 * its Java-serialized bytes; a lookup selects rows by hash, then deserializes each one to compare
 * with equals. Rows marked non-persistent are deleted when the database is created and on close,
 * and purge deletes and recreates the whole database file once it grows past 75% of the maximum
 * size.
 */
package com.fenrero.android.streamdata.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.SettableFuture;
import com.fenrero.android.log.Logger;
import com.fenrero.android.streamdata.internal.database.MetadataDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

final class BucketManagerImpl implements BucketManager {

   private final String databaseName;
   private final Long maxDbSize;
   /**
    * Started in the constructor and passed to every BucketImpl created here, so bucket tasks and
    * metadata lookups share one queue.
    */
   private final TaskQueueThread thread;
   private final Context context;
   /**
    * Not final because purge closes it and builds a new one; BucketImpl instances keep the
    * reference they were created with.
    */
   private MetadataDatabase database;

   /**
    * Example: 'stream_1' passes the name check, while 'my-db' or a blank name throws
    * IllegalArgumentException. The queue thread is started before the database is opened.
    */
   public BucketManagerImpl(final String aDatabaseName, final long aMaxDbSize, final Context anApplicationContext) {
      Preconditions.checkNotNull(anApplicationContext, "anApplicationContext cannot be null");
      Preconditions.checkArgument(StringUtils.isNotBlank(aDatabaseName), "aDatabaseName cannot be blank");
      Preconditions.checkArgument(aDatabaseName.matches("^[a-zA-Z0-9_]*$"),
            "Invalid database name %s. Should match regular expression %s", aDatabaseName, "^[a-zA-Z0-9_]*$");
      Preconditions.checkArgument(aMaxDbSize > 0, "aMaxDbSize must  be > 0");
      context = anApplicationContext;
      thread = new TaskQueueThread("ContinuousQueryThread");
      thread.start();
      databaseName = aDatabaseName;
      maxDbSize = aMaxDbSize;

      createDatabase();
   }

   /**
    * Deletes non-persistent metadata rows while the database is still open, then closes it, then
    * interrupts the queue thread.
    */
   @Override
   public void close() {
      Logger.d("BucketManager", "Closing BucketManager");
      deleteNonPersistent();
      database.close();
      thread.interrupt();
   }

   /**
    * Never returns null: no match, or any failure during lookup, gives Bucket.EMPTY.
    */
   @Override
   public Bucket getBucket(final Serializable aKey) {
      Bucket bucket = findBucket(aKey);
      Logger.d("BucketManager", "%s is associated to %s", aKey, bucket);
      if (bucket == null) {
         bucket = Bucket.EMPTY;
      }
      return bucket;
   }

   /**
    * Runs the hash query on the queue thread and blocks on the future, then compares keys on the
    * calling thread. Rows that fail to deserialize are logged and skipped, and the first row whose
    * stored key equals aKey wins.
    */
   private Bucket findBucket(final Serializable aKey) {
      Preconditions.checkNotNull(aKey, "aKey can not be null");

      final SettableFuture<Cursor> future = SettableFuture.create();
      // The hash only narrows the search: the Strings 'Aa' and 'BB' share a hash, so both rows
      // come back and the equals check below separates them.
      final int hashCode = aKey.hashCode();
      thread.enqueue(new Runnable() {
         @Override
         public void run() {
            future.set(selectByHashCode(hashCode));
         }
      });
      Cursor cursor = null;
      try {
         cursor = future.get();
         if (cursor != null) {
            final int rowIdIndex = cursor.getColumnIndexOrThrow("_id");
            final int keyValueIndex = cursor.getColumnIndexOrThrow("KeyValue");
            final int bucketUuidIndex = cursor.getColumnIndexOrThrow("BucketUUID");
            final int bucketRevisionIndex = cursor.getColumnIndexOrThrow("BucketRev");
            final int orderByIndex = cursor.getColumnIndexOrThrow("OrderBy");
            for (boolean cont = cursor.moveToFirst(); cont; cont = cursor.moveToNext()) {
               // Get key value bytes
               try {
                  final byte[] blob = cursor.getBlob(keyValueIndex);
                  Preconditions.checkNotNull(blob, "aBlob cannot be null");
                  // Deserialize key value
                  final Object deserializedKeyValue;
                  final ByteArrayInputStream in = new ByteArrayInputStream(blob);
                  final ObjectInputStream stream = new ObjectInputStream(in);

                  deserializedKeyValue = stream.readObject();
                  stream.close();
                  in.close();

                  // If keys are equals
                  if (aKey.equals(deserializedKeyValue)) {
                     final String uuid = cursor.getString(bucketUuidIndex);
                     final int revision = cursor.getInt(bucketRevisionIndex);
                     final long id = cursor.getLong(rowIdIndex);
                     final String orderBy = cursor.getString(orderByIndex);
                     // All values are read before the cursor is closed in finally.
                     return new BucketImpl(database, id, uuid, revision, orderBy, thread);
                  }
                  Logger.d("BucketManager", "Same hashCode %s, but %s != %s", hashCode, aKey, deserializedKeyValue);
               } catch (Exception e) {
                  Logger.e("BucketManager", "Unable to deserialize key", e);
               }
            }
         }
      } catch (Exception e) {
         // Any outer failure, including an interrupted or failed future, is logged and ends in
         // null.
         Logger.e("BucketManager", "Unable to get metadata for hashcode %s", e, hashCode);
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return null;
   }

   /**
    * Blocks until the metadata row is inserted on the queue thread. A serialization IOException
    * becomes a null result and so a NullPointerException from checkNotNull. SQLiteDatabase.insert
    * returns -1 on failure, which passes that check but makes the BucketImpl constructor throw
    * IllegalArgumentException, since ids must be above 0.
    */
   @Override
   public Bucket createBucket(final Serializable aKey, final String aBucketUuid) {
      final SettableFuture<Long> future = SettableFuture.create();
      thread.enqueue(new Runnable() {
         @Override
         public void run() {
            Long result;
            try {
               result = insertMetadata(aKey, aBucketUuid);
            } catch (IOException e) {
               result = null;
            }
            future.set(result);
         }
      });
      Long result;
      try {
         result = future.get();
      } catch (Exception e) {
         // Propagate the failure unchanged to the caller
         throw BucketManagerImpl.<RuntimeException> sneakyThrow(e);
      }
      final long insertedRowId = Preconditions.checkNotNull(result, "Unable to create repository metadata");

      // Revision -1 and a null order match the BucketRev written by insertMetadata; the first
      // applied change set sets real values.
      return new BucketImpl(database, insertedRowId, aBucketUuid, -1, null, thread);
   }

   /**
    * Persistent and OrderBy are not written here; a later CREATE_TABLE sets them.
    */
   protected long insertMetadata(final Serializable aKey, final String aBucketUuid) throws IOException {
      final int hashCode = aKey.hashCode();
      final ContentValues values = new ContentValues();
      values.put("KeyHashCode", hashCode);

      // Serialize key to insert it
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      final ObjectOutputStream stream = new ObjectOutputStream(out);
      // Flushed before the bytes are read, so none are left in the stream's buffer.
      stream.writeObject(aKey);
      stream.flush();

      final byte[] bucketKey = out.toByteArray();
      stream.close();
      out.close();

      values.put("KeyValue", bucketKey);
      values.put("BucketUUID", aBucketUuid.toString());
      values.put("BucketRev", -1);

      long insertedRowId = database.getWritableDatabase().insert("STREAMDATA_METADATA", null, values);

      return insertedRowId;
   }

   /**
    * The hash is bound as a string parameter; findBucket closes the returned cursor.
    */
   Cursor selectByHashCode(final int aHashCode) {
      Logger.d("BucketManager", "Select * from %s where %s=%s", "STREAMDATA_METADATA", "KeyHashCode",
            String.valueOf(aHashCode));
      final Cursor cursor = database.getReadableDatabase().query("STREAMDATA_METADATA", null,
            String.format("%s = ?", "KeyHashCode"), new String[] { String.valueOf(aHashCode) }, null, null, null);

      Logger.d("BucketManager", "Cursor has %s elements", cursor.getCount());
      return cursor;
   }

   /**
    * Removes only metadata rows whose Persistent column matches 0; its callers ignore the returned
    * count.
    */
   private int deleteNonPersistent() {
      return database.getWritableDatabase().delete("STREAMDATA_METADATA", String.format("%s = ?", "Persistent"),
            new String[] { "0" });
   }

   @Override
   public void purge() {
      // Delete database if it uses more than 75% of the maximum database size
      final SQLiteDatabase db = database.getReadableDatabase();
      final File dbFile = context.getDatabasePath(databaseName);
      final long dbLength = dbFile.length();
      final long maxDiskSize = db.getMaximumSize();
      // Example: with a maximum size of 1,000,000 bytes, a file longer than 750,000 bytes triggers
      // the purge. This runs on the calling thread, not on the queue.
      if (dbLength > maxDiskSize * 0.75) {
         Logger.i("BucketManager", "Max DB size is about to be reached. Purge database");
         db.close();
         database.close();
         // Nulled so that createDatabase's precondition holds when it builds the replacement.
         database = null;
         context.deleteDatabase(databaseName);
         createDatabase();
      }
   }

   /**
    * Must only run with no database open. Non-persistent rows left from an earlier session are
    * cleared before any lookup can return them.
    */
   private void createDatabase() {
      Preconditions.checkState(database == null, "Database already created");
      database = new MetadataDatabase(context, databaseName, maxDbSize);
      database.open();
      // Clean database of non persistent data
      deleteNonPersistent();
   }

   /**
    * Throws any Throwable, checked or not, without wrapping it; the cast to T is unchecked and
    * erased, so the original exception reaches the caller. The declared return type only lets
    * callers write throw in front of the call.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable aThrowable) throws T {
      throw (T) aThrowable;
   }
}
