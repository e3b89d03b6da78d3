/*
 * Exercises BucketManagerImpl and BucketImpl on a Robolectric Context by applying change sets made
 * of CREATE_TABLE, INSERT, UPDATE and DELETE modifications and reading the rows back through
 * queryCursor. The tests cover the revision rules, the refusal of unknown sort columns and the
 * loss of non-persistent buckets when a manager is reopened on the same database name. They also
 * check that purge drops a bucket after many large rows are written to a small database. A last
 * test checks that a ContinuousResponse naming another bucket id replaces the cached bucket, seen
 * through a listener and then by reopening the database.
 */
package com.fenrero.android.streamdata.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import com.fenrero.android.Host;
import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.ClientChannelFactory;
import com.fenrero.android.streamdata.ContinuousQueryCallback;
import com.fenrero.android.streamdata.ContinuousQueryController;
import com.fenrero.android.streamdata.ContinuousQueryFactory;
import com.fenrero.android.streamdata.ContinuousQueryFactoryBuilder;
import com.fenrero.android.streamdata.Query;
import com.fenrero.android.streamdata.database.SQLUtils;
import com.fenrero.android.streamdata.internal.operation.ChangeSetImpl;
import com.fenrero.android.streamdata.internal.operation.Modification;
import com.fenrero.android.streamdata.internal.operation.ModificationImpl;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BucketTest {

	/**
	 * Every manager and factory in these tests is built on this one device Context.
	 */
	private final Context context = Host.device();

	/**
	 * Builds a CREATE_TABLE modification with id 0: a schema of NAME as string and SIZE as
	 * integer, sent as SQLUtils.DataType ordinals, the sort terms as a list and the persistence
	 * flag; a call with no sort terms sends an empty list.
	 */
	private static ModificationImpl table(boolean aPersistent, String... someSortTerms) {
		Map<String, Object> theProperties = Maps.newHashMap();
		theProperties.put("_schema", ImmutableMap.of("NAME", SQLUtils.DataType.STRING.ordinal(), "SIZE",
				SQLUtils.DataType.INTEGER.ordinal()));
		theProperties.put("_sort", Lists.newArrayList(someSortTerms));
		theProperties.put("_persistent", aPersistent);
		return new ModificationImpl(Modification.ModificationType.CREATE_TABLE.ordinal(), 0, theProperties);
	}

	/**
	 * Reads someValues as name, value pairs, so row(INSERT, 1, "NAME", "Lyon", "SIZE", 5) gives id
	 * 1 with {NAME=Lyon, SIZE=5}; an odd count makes someValues[i + 1] throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private static ModificationImpl row(Modification.ModificationType aType, int anId, Object... someValues) {
		Map<String, Object> theProperties = Maps.newHashMap();
		for (int i = 0; i < someValues.length; i += 2) {
			theProperties.put((String) someValues[i], someValues[i + 1]);
		}
		return new ModificationImpl(aType.ordinal(), anId, theProperties);
	}

	private static ChangeSetImpl changes(int aRevision, Modification... someModifications) {
		return new ChangeSetImpl(aRevision, Lists.newArrayList(someModifications));
	}

	/**
	 * Renders each cursor row as "id:NAME", taking the id from column 0, and joins them with
	 * spaces, for example "1:Lyon 2:Graz"; the cursor is closed before returning.
	 */
	private static String rows(BucketImpl aBucket) {
		Cursor theCursor = aBucket.queryCursor();
		List<String> theRows = Lists.newArrayList();
		while (theCursor.moveToNext()) {
			theRows.add(theCursor.getLong(0) + ":" + theCursor.getString(theCursor.getColumnIndex("NAME")));
		}
		theCursor.close();
		return Joiner.on(' ').join(theRows);
	}

	/**
	 * Passes only if applyChanges throws a RuntimeException whose message is exactly aMessage.
	 */
	private static void assertRefused(BucketImpl aBucket, ChangeSetImpl aChangeSet, String aMessage) {
		try {
			aBucket.applyChanges(aChangeSet);
			fail(aMessage);
		} catch (RuntimeException expected) {
			assertEquals(aMessage, expected.getMessage());
		}
	}

	@Test
	public void changeSetsFollowTheBucketsRules() throws Exception {
		// a database name may start with a digit
		BucketManagerImpl manager = new BucketManagerImpl("2rules", 1048576, context);
		BucketImpl bucket = (BucketImpl) manager.createBucket("cities", "b-1");
		// Revision 1 creates a persistent table sorted on "NAME desc", so Lyon comes before Graz
		// in the rows below.
		bucket.applyChanges(changes(1, table(true, "NAME desc"), row(Modification.ModificationType.INSERT, 1, "NAME",
				"Lyon", "SIZE", 5), row(Modification.ModificationType.INSERT, 2, "NAME", "Graz", "SIZE", 3)));
		assertEquals("1:Lyon 2:Graz", rows(bucket));

		// Revision 2 changes only NAME of row 2, and its DELETE carries no values.
		bucket.applyChanges(changes(2, row(Modification.ModificationType.UPDATE, 2, "NAME", "Porto"),
				row(Modification.ModificationType.DELETE, 1)));
		assertEquals("2:Porto", rows(bucket));
		// The revision read back through the manager by name is that of the last change set
		// applied.
		assertEquals(2, manager.getBucket("cities").getRevision());

		assertRefused(bucket, changes(1), "ChangeSet revision (1) must be >= bucket revision 2");
		// An equal revision that carries changes is refused; the expected message embeds a second,
		// equal change set, so both must print the same text.
		assertRefused(bucket, changes(2, row(Modification.ModificationType.DELETE, 2)),
				"Same revision : should not provide changes. [Bucket revision=2; ChangesSet=" + changes(2,
						row(Modification.ModificationType.DELETE, 2)));
		// A sort term must name a schema column, and AGE is not one.
		assertRefused(bucket, changes(3, table(true, "AGE")), "Cannot sort on AGE because it is not a known column");
		// the refused table creation left the bucket's revision as it was
		assertRefused(bucket, changes(1), "ChangeSet revision (1) must be >= bucket revision 2");
		// The refused change set left the rows unchanged as well.
		assertEquals("2:Porto", rows(bucket));

		// A second bucket in the same manager gets a non-persistent table.
		BucketImpl temporary = (BucketImpl) manager.createBucket("temporary", "b-2");
		temporary.applyChanges(changes(1, table(false), row(Modification.ModificationType.INSERT, 1, "NAME", "Gent")));
		assertEquals("1:Gent", rows(temporary));
		close(manager);

		// Reopening the same database shows which buckets were stored: the non-persistent one
		// comes back as Bucket.EMPTY, and the persistent one keeps its row.
		manager = new BucketManagerImpl("2rules", 1048576, context);
		assertSame(Bucket.EMPTY, manager.getBucket("temporary"));
		assertEquals("2:Porto", rows((BucketImpl) manager.getBucket("cities")));
		close(manager);
	}

	@Test
	public void aDatabasePastThreeQuartersOfItsMaximumIsPurged() {
		BucketManagerImpl manager = new BucketManagerImpl("small", 65536, context);
		BucketImpl bucket = (BucketImpl) manager.createBucket("big", "b-3");
		bucket.applyChanges(changes(1, table(true)));
		// A purge with one empty table keeps the bucket at revision 1.
		manager.purge();
		assertEquals(1, manager.getBucket("big").getRevision());

		// Ten inserts, at revisions 2 to 11, each carry a 4000-character name, so the second purge
		// finds far more data than the first.
		for (int i = 1; i <= 10; i++) {
			bucket.applyChanges(changes(i + 1, row(Modification.ModificationType.INSERT, i, "NAME",
					Strings.repeat("x", 4000))));
		}
		manager.purge();
		// After that purge the bucket is gone and is reported as Bucket.EMPTY.
		assertSame(Bucket.EMPTY, manager.getBucket("big"));
		manager.close();
	}

	@Test
	public void aServerBucketIdOtherThanTheCachedOneResetsTheCache() throws Exception {
		final Query query = new Query("SELECT NAME FROM CITY");
		// Caches bucket "old" at revision 4 with one row under the query, then closes the manager,
		// so the factory below finds it in database "switch".
		BucketManagerImpl earlier = new BucketManagerImpl("switch", 1048576, context);
		BucketImpl cached = (BucketImpl) earlier.createBucket(query, "old");
		cached.applyChanges(changes(4, table(true), row(Modification.ModificationType.INSERT, 1, "NAME", "Lyon")));
		earlier.close();

		ClientChannel offline = ClientChannelFactory.build("connection.properties", null, context);
		// The factory opens the same database name, so its controller starts from the cached
		// bucket.
		ContinuousQueryFactory factory = ContinuousQueryFactoryBuilder.build("switch", context, offline);
		QueryController controller = (QueryController) factory.newContinuousQueryController(query);
		// Callbacks append to this list while awaitSeen reads it, so it is a copy-on-write list.
		final List<String> seen = Lists.newCopyOnWriteArrayList();
		controller.addListener(new ContinuousQueryCallback() {
			@Override
			public void isSync() {
				seen.add("IN_SYNC");
			}

			@Override
			public void isOutOfSync() {
				seen.add("OUT_OF_SYNC");
			}

			@Override
			public void didTimeout() {
			}

			@Override
			public void didStop() {
			}

			@Override
			public void continuousQueryDataChanged(ContinuousQueryController aController, Cursor aCursor) {
				seen.add(aCursor.getCount() + " rows");
			}

			@Override
			public void continuousQueryExceptionCaught(ContinuousQueryController aController, ExceptionContainer anError) {
			}
		});
		// The final assertion shows that after start the listener first gets the cached row ("1
		// rows") and then OUT_OF_SYNC.
		controller.start();
		awaitSeen(seen, "OUT_OF_SYNC");
		// the server's answer names another bucket than the cached one
		controller.handleResponse(new ContinuousResponse(1, "new", changes(1, table(true),
				row(Modification.ModificationType.INSERT, 1, "NAME", "Graz"))));
		awaitSeen(seen, "IN_SYNC");
		// Revision 1 is accepted even though the cache stood at revision 4, because the new bucket
		// id replaces the cache instead of going through the revision rule.
		assertEquals(Lists.newArrayList("1 rows", "OUT_OF_SYNC", "1 rows", "IN_SYNC"), seen);
		factory.close();

		// Reopening shows the replacement was stored: bucket id "new", revision 1 and the single
		// row Graz.
		BucketManagerImpl later = new BucketManagerImpl("switch", 1048576, context);
		BucketImpl bucket = (BucketImpl) later.getBucket(query);
		assertEquals("new", bucket.getBucketId());
		assertEquals(1, bucket.getRevision());
		assertEquals("1:Graz", rows(bucket));
		close(later);
	}

	/** Lets the read time that queryCursor records reach the database before it closes. */
	private static void close(BucketManagerImpl aManager) throws Exception {
		Host.idleFor(100);
		aManager.close();
	}

	/**
	 * Blocks through Host.idleUntil until a callback has added aLine to aSeen.
	 */
	private static void awaitSeen(final List<String> aSeen, final String aLine) throws Exception {
		Host.idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return aSeen.contains(aLine);
			}
		});
	}
}
