/*
 * Runs continuous queries from a ContinuousQueryFactory over a connected ClientChannel and records
 * what each controller reports. Recorder writes status names, cursor rows and errors as lines,
 * WindowRecorder does the same with the window index in front, and Hooks records the hook methods
 * of ContinuousQueryCallback. Each test starts with a server, a channel already CONNECTED and a
 * factory named cache. The after method closes these in reverse order, so a test that closes the
 * factory must build a new one before it ends.
 */
package com.fenrero.android.streamdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.fenrero.android.Host;
import com.fenrero.android.broadcast.ClientChannelIntent;
import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.ClientChannelFactory;
import com.fenrero.android.network.clientchannel.ClientChannelMessagingTest;
import com.fenrero.android.network.request.RequestImpl;
import com.fenrero.server.StandInServer;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContinuousQueryTest {

	/**
	 * Every city in ID order; the expected rows below depend on this order.
	 */
	static final String CITIES = "SELECT NAME, POPULATION FROM CITY ORDER BY ID";

	/** Records each callback as a line; a cursor as its rows. */
	static final class Recorder implements ContinuousQueryController.Callback {
		final List<String> lines = Lists.newCopyOnWriteArrayList();

		@Override
		public void continuousQuerySyncStatusChanged(ContinuousQueryController aController,
				ContinuousQueryController.SyncStatus aStatus) {
			lines.add(aStatus.toString());
		}

		@Override
		public void continuousQueryDataChanged(ContinuousQueryController aController, Cursor aCursor) {
			lines.add(rows(aCursor));
		}

		@Override
		public void continuousQueryExceptionCaught(ContinuousQueryController aController, ExceptionContainer anError) {
			// An error line holds the code and the content; the content can run over several
			// lines, so tests compare only its first line.
			lines.add("exception " + anError.getCode() + " " + anError.getContent());
		}

		void await(String aLine) throws Exception {
			await(aLine, 1);
		}

		void await(String aLine, int aCount) throws Exception {
			ContinuousQueryTest.await(lines, aLine, aCount);
		}
	}

	/** Runs the main looper until aLine was seen aCount times. */
	static void await(final List<String> someLines, final String aLine, final int aCount) throws Exception {
		Host.idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				// Counts matches rather than checking presence, so a status can be awaited a
				// second time, as after a reconnect.
				return Collections.frequency(someLines, aLine) >= aCount;
			}
		});
	}

	/**
	 * Turns a cursor into text such as [NAME=Lyon,POPULATION=522000,
	 * NAME=Porto,POPULATION=232000]; a null cursor reads no rows.
	 */
	static String rows(Cursor aCursor) {
		if (aCursor == null) {
			return "no rows";
		}
		List<String> theRows = Lists.newArrayList();
		for (boolean more = aCursor.moveToFirst(); more; more = aCursor.moveToNext()) {
			List<String> theValues = Lists.newArrayList();
			// Starts at column 1, so column 0 is left out of every row.
			for (int i = 1; i < aCursor.getColumnCount(); i++) {
				theValues.add(aCursor.getColumnName(i) + "=" + aCursor.getString(i));
			}
			// the bucket's columns come in no set order
			Collections.sort(theValues);
			theRows.add(Joiner.on(',').join(theValues));
		}
		return theRows.toString();
	}

	private final Context context = Host.device();
	private StandInServer server;
	private ClientChannel channel;
	private ContinuousQueryFactory factory;

	@Before
	public void connect() throws Exception {
		server = Host.server();
		channel = ClientChannelFactory.build("connection.properties", null, context);
		// Registered before connect, so the CONNECTED broadcast cannot be missed.
		final List<Intent> states = Host.broadcasts(ClientChannelIntent.ACTION_CLIENT_CHANNEL_STATE_CHANGED);
		channel.connect();
		// queries start once the channel's CONNECTED has been delivered, as an app that waits for it
		Host.awaitState(states, ClientChannelIntent.ClientChannelState.CONNECTED, 1);
		factory = ContinuousQueryFactoryBuilder.build("cache", context, channel);
	}

	@After
	public void disconnect() throws Exception {
		factory.close();
		channel.disconnect();
		server.close();
	}

	/**
	 * The listener is added before start, so the first callbacks are recorded too.
	 */
	private ContinuousQueryController start(Recorder aRecorder, Query aQuery) {
		ContinuousQueryController theController = factory.newContinuousQueryController(aQuery);
		theController.addListener(aRecorder);
		theController.start();
		return theController;
	}

	private void request(String aType, Object aContent) {
		// A request with no callback, whose effect the tests see only through query updates or
		// server events.
		channel.sendRequest(new RequestImpl<Object, Object>(aType, aContent), null);
	}

	@Test
	public void rowsAndTheirChangesReachTheListener() throws Exception {
		Recorder recorder = new Recorder();
		// The ? takes 2 from the list, so only the first two cities come back.
		ContinuousQueryController controller = start(recorder, new Query(CITIES + " LIMIT ?", Lists.<Object> newArrayList(2)));
		recorder.await("IN_SYNC");
		// A started query first reports a null cursor, then goes OUT_OF_SYNC, then delivers its
		// rows and IN_SYNC.
		assertEquals(Lists.newArrayList("no rows", "OUT_OF_SYNC",
				"[NAME=Lyon,POPULATION=522000, NAME=Porto,POPULATION=232000]", "IN_SYNC"), recorder.lines);

		// An update made through the server changes Lyon's row, and the new rows reach the
		// listener without a restart of the query.
		request("sql", "UPDATE CITY SET POPULATION = 600000 WHERE ID = 1");
		recorder.await("[NAME=Lyon,POPULATION=600000, NAME=Porto,POPULATION=232000]");

		// After the server drops the link, the query goes OUT_OF_SYNC a second time and comes back
		// IN_SYNC on its own.
		server.dropConnections();
		recorder.await("OUT_OF_SYNC", 2);
		recorder.await("IN_SYNC", 2);
		assertEquals(ContinuousQueryController.SyncStatus.IN_SYNC, controller.getStatus());

		controller.stop();
		recorder.await("STOPPED");
		// The server logs a query.stop event once the stop has been sent.
		Host.awaitEvent(server, "query.stop #1", 1);
	}

	@Test
	public void serverErrorsAndStopsReachTheListener() throws Exception {
		Recorder failing = new Recorder();
		// Selecting an unknown column yields an error; once the second OUT_OF_SYNC is seen, the
		// fourth recorded line holds the exception.
		start(failing, new Query("SELECT NOTHING FROM CITY"));
		failing.await("OUT_OF_SYNC", 2);
		assertEquals("exception 21 [ContinuousQueryError: identifier: 1 + code: 42122", failing.lines.get(3).split("\n")[0]);

		Recorder stopped = new Recorder();
		// A named parameter takes its value from the map under the name after the colon.
		ContinuousQueryController controller = start(stopped, new Query("SELECT TEXT FROM NOTE WHERE CITY_ID = :city",
				com.google.common.collect.ImmutableMap.<String, Object> of("city", 4)));
		stopped.await("[TEXT=Rain most days of the year]");
		// A stop request sent to the server ends this query, and its status turns STOPPED without
		// any call to stop.
		request("stop", 2);
		stopped.await("STOPPED");
		assertEquals(ContinuousQueryController.SyncStatus.STOPPED, controller.getStatus());
	}

	@Test
	public void aQueryStartedAgainShowsItsCachedRowsFirst() throws Exception {
		Recorder first = new Recorder();
		ContinuousQueryController controller = start(first, new Query(CITIES));
		first.await("IN_SYNC");
		controller.stop();
		first.await("STOPPED");
		// The factory is closed and a new one of the same name is built, so the second run can use
		// the rows cached by the first.
		factory.close();

		factory = ContinuousQueryFactoryBuilder.build("cache", context, channel);
		Recorder second = new Recorder();
		start(second, new Query(CITIES));
		second.await("IN_SYNC");
		// The second run shows the first run's rows before going OUT_OF_SYNC and then IN_SYNC,
		// with no null cursor first.
		assertEquals(Lists.newArrayList(first.lines.get(2), "OUT_OF_SYNC", "IN_SYNC"), second.lines);
		// The server then logs a changes event with modifications=0.
		Host.awaitEvent(server, "changes #1 revision=1 modifications=0", 1);
	}

	/** Records each windowed callback as a line: the window's index, then its status or rows. */
	static final class WindowRecorder implements WindowedContinuousQueryController.Callback {
		final List<String> lines = Lists.newCopyOnWriteArrayList();

		@Override
		public void continuousQuerySyncStatusChanged(WindowedContinuousQueryController aController, int anIndex,
				ContinuousQueryController.SyncStatus aStatus) {
			lines.add(anIndex + " " + aStatus);
		}

		@Override
		public void continuousQueryDataChanged(WindowedContinuousQueryController aController, int anIndex,
				Cursor aCursor) {
			lines.add(anIndex + " " + rows(aCursor));
		}

		@Override
		public void continuousQueryExceptionCaught(WindowedContinuousQueryController aController, int anIndex,
				ExceptionContainer anError) {
			lines.add(anIndex + " exception");
		}

		void await(String aLine) throws Exception {
			ContinuousQueryTest.await(lines, aLine, 1);
		}
	}

	/** The cities by windows of 2, heard by aRecorder. */
	private WindowedContinuousQueryController windowedCities(WindowRecorder aRecorder) {
		// Each window is this query with LIMIT 2 and an offset of twice its index, as the
		// assertions on the bottom window's query string show.
		WindowedContinuousQueryController theWindowed = WindowedContinuousQueryFactory.build(factory,
				new Query("SELECT NAME FROM CITY ORDER BY ID"), 2);
		theWindowed.addListener(aRecorder);
		return theWindowed;
	}

	@Test
	public void aWindowedQueryWalksItsWindows() throws Exception {
		WindowRecorder recorder = new WindowRecorder();
		WindowedContinuousQueryController windowed = windowedCities(recorder);
		// startBottom returns true when it starts a new window below the last one.
		assertTrue(windowed.startBottom());
		// the next window waits until this one has its rows
		assertFalse(windowed.startBottom());
		recorder.await("0 [NAME=Lyon, NAME=Porto]");
		assertTrue(windowed.startBottom());
		// Each window's rows include those of the windows above it: window 1 shows four cities,
		// and window 2 shows all five.
		recorder.await("1 [NAME=Lyon, NAME=Porto, NAME=Gent, NAME=Bergen]");
		assertTrue(windowed.startBottom());
		recorder.await("2 [NAME=Lyon, NAME=Porto, NAME=Gent, NAME=Bergen, NAME=Graz]");
		assertEquals("SELECT NAME FROM CITY ORDER BY ID LIMIT 2 OFFSET 4", windowed.bottom().getQuery().getQueryString());
		// offset gives the controller for a window index; top stays window 0 while that window
		// runs.
		assertSame(windowed.offset(0), windowed.top());

		// Stopping the top or the bottom window moves that end to the next window, which here is
		// window 1 both times.
		assertTrue(windowed.stopTop());
		recorder.await("0 STOPPED");
		assertSame(windowed.offset(1), windowed.top());
		assertTrue(windowed.stopBottom());
		recorder.await("2 STOPPED");
		assertSame(windowed.offset(1), windowed.bottom());

		ContinuousQueryController middle = windowed.offset(1);
		// reset stops the middle window as well, yet no 1 STOPPED line reaches the recorder.
		windowed.reset();
		Host.awaitEvent(server, "query.stop #2", 1);
		Host.idleFor(200);
		assertEquals(ContinuousQueryController.SyncStatus.STOPPED, middle.getStatus());
		assertFalse(recorder.lines.contains("1 STOPPED"));
		assertEquals(ContinuousQueryController.SyncStatus.STOPPED, windowed.offset(0).getStatus());
	}

	@Test
	public void aResetWindowedQueryStartsAgainFromItsFirstWindow() throws Exception {
		WindowRecorder recorder = new WindowRecorder();
		WindowedContinuousQueryController windowed = windowedCities(recorder);
		windowed.startBottom();
		recorder.await("0 [NAME=Lyon, NAME=Porto]");
		windowed.startBottom();
		recorder.await("1 [NAME=Lyon, NAME=Porto, NAME=Gent, NAME=Bergen]");

		// After a reset, the windows start again from offset 0 with the same rows as before.
		windowed.reset();
		Host.awaitEvent(server, "query.stop #2", 1);
		recorder.lines.clear();
		assertTrue(windowed.startBottom());
		assertEquals("SELECT NAME FROM CITY ORDER BY ID LIMIT 2 OFFSET 0", windowed.bottom().getQuery().getQueryString());
		recorder.await("0 [NAME=Lyon, NAME=Porto]");
		assertTrue(windowed.startBottom());
		recorder.await("1 [NAME=Lyon, NAME=Porto, NAME=Gent, NAME=Bergen]");
	}

	/** Records each hook of ContinuousQueryCallback. */
	static final class Hooks extends ContinuousQueryCallback {
		final List<String> lines = Lists.newCopyOnWriteArrayList();
		/**
		 * Volatile because didTimeout sets it on the thread that calls the hook, and the test
		 * thread then reads and joins it.
		 */
		volatile Thread timer;

		Hooks() {
			// Both timeouts default to 300.
			this(300, 300);
		}

		Hooks(int aStartTimeout, int anOutOfSyncTimeout) {
			super(aStartTimeout, anOutOfSyncTimeout);
		}

		@Override
		public void isSync() {
			lines.add("sync");
		}

		@Override
		public void isOutOfSync() {
			lines.add("out of sync");
		}

		@Override
		public void didTimeout() {
			timer = Thread.currentThread();
			lines.add("timeout");
		}

		@Override
		public void didStop() {
			lines.add("stop");
		}

		/**
		 * The data and error callbacks are left empty, so only the hooks are recorded.
		 */
		@Override
		public void continuousQueryDataChanged(ContinuousQueryController aController, Cursor aCursor) {
		}

		@Override
		public void continuousQueryExceptionCaught(ContinuousQueryController aController, ExceptionContainer anError) {
		}

		void await(String aLine) throws Exception {
			ContinuousQueryTest.await(lines, aLine, 1);
		}
	}

	@Test
	public void theCallbackAdapterCallsEachHook() throws Exception {
		Hooks hooks = new Hooks();
		ContinuousQueryController controller = factory.newContinuousQueryController(new Query(CITIES));
		controller.addListener(hooks);
		controller.start();
		hooks.await("sync");
		controller.stop();
		hooks.await("stop");
		Host.idleFor(500);
		// A started query goes out of sync and then in sync, and a stop calls didStop; 500 ms of
		// idling gives any extra hook time to show.
		assertEquals(Lists.newArrayList("out of sync", "sync", "stop"), hooks.lines);

		// no answer comes on a channel that is not connected
		ClientChannel offline = ClientChannelFactory.build("connection.properties", null, context);
		ContinuousQueryFactory offlineFactory = ContinuousQueryFactoryBuilder.build("offline", context, offline);
		Hooks waiting = new Hooks();
		ContinuousQueryController pending = offlineFactory.newContinuousQueryController(new Query(CITIES));
		pending.addListener(waiting);
		pending.start();
		// With no answer before the start timeout, didTimeout follows out of sync, and nothing
		// else is recorded.
		waiting.await("timeout");
		assertEquals(Lists.newArrayList("out of sync", "timeout"), waiting.lines);
		// with nothing left to time, the callback's thread ends
		waiting.timer.join(3000);
		assertFalse(waiting.timer.isAlive());
		offlineFactory.close();
	}

	@Test
	public void aStoppedQueryDoesNotTimeOut() throws Exception {
		// A start timeout of 600 and an out-of-sync timeout of 1500; after the stop, no timeout
		// line may follow within 1000 ms of idling.
		Hooks hooks = new Hooks(600, 1500);
		ContinuousQueryController controller = factory.newContinuousQueryController(new Query("SELECT NOTHING FROM CITY"));
		controller.addListener(hooks);
		controller.start();
		await(hooks.lines, "out of sync", 2);
		controller.stop();
		Host.idleFor(1000);
		assertEquals("stop", hooks.lines.get(hooks.lines.size() - 1));
	}

	@Test
	public void closingTheFactoryStopsItsQueries() throws Exception {
		Recorder recorder = new Recorder();
		ContinuousQueryController controller = start(recorder, new Query(CITIES));
		factory.close();
		// close stops each query at once: the status is STOPPED before the looper runs, and the
		// listener hears it afterwards.
		assertEquals(ContinuousQueryController.SyncStatus.STOPPED, controller.getStatus());
		recorder.await("STOPPED");
		Host.awaitEvent(server, "query.stop #1", 1);

		// the server's answer to the start is dropped, and the channel goes on
		ClientChannelMessagingTest.Outcomes outcomes = new ClientChannelMessagingTest.Outcomes();
		// A request sent after close still succeeds, so dropping the answer to the query's start
		// leaves the channel usable.
		channel.sendRequest(new RequestImpl<Object, Object>("sql", "UPDATE CITY SET POPULATION = 1 WHERE ID = 1"), outcomes);
		outcomes.await(1);
		assertTrue(outcomes.lines.get(0).startsWith("success 0"));
		// A new factory is built so that the after method has one to close.
		factory = ContinuousQueryFactoryBuilder.build("cache", context, channel);
	}
}
