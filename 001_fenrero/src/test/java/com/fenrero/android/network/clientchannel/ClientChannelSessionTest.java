/*
 * Follows a ClientChannel's session through the local broadcasts it sends: state changes go on one
 * list and update notices on another, both filled by receivers from Host.broadcasts. Tests start
 * the server with options for a minimum version, a notice or a keep-alive limit, then wait on
 * counts of each state by running the main looper. The after method closes the server with no null
 * check, so every test must start one.
 */
package com.fenrero.android.network.clientchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.fenrero.android.Host;
import com.fenrero.android.broadcast.ClientChannelIntent;
import com.fenrero.android.broadcast.ClientChannelIntent.ClientChannelState;
import com.fenrero.android.broadcast.ClientUpdateIntent;
import com.fenrero.server.StandInServer;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientChannelSessionTest {

	private final Context context = Host.device();
	/**
	 * Registered when the instance is built, before any channel exists, so no broadcast sent
	 * during a test is missed.
	 */
	private final List<Intent> states = Host.broadcasts(ClientChannelIntent.ACTION_CLIENT_CHANNEL_STATE_CHANGED);
	private final List<Intent> updates = Host.broadcasts(ClientUpdateIntent.ACTION_CLIENT_UPDATE);
	private StandInServer server;
	private ClientChannel channel;

	@After
	public void stop() throws Exception {
		// Disconnects only a channel that is still connected, since most tests have already
		// disconnected their own.
		if (channel != null && channel.isConnected()) {
			channel.disconnect();
		}
		server.close();
	}

	/**
	 * Builds from Host.URL and the given key, value pairs only, so a test can leave appName or
	 * appVersion out.
	 */
	private ClientChannel channel(String... someUserInfos) {
		return ClientChannelFactory.build(Host.URL, Host.userInfos(someUserInfos), ImmutableBiMap.<String, Class<?>> of(),
				context);
	}

	@Test
	public void aSessionOpensAndClosesAndReconnectsAfterTheServerDrops() throws Exception {
		server = Host.server();
		channel = ClientChannelFactory.build("connection.properties", null, context);
		// User infos added before connect reach the server, whose STATUS event is checked for
		// user=alice below.
		channel.addUserInfos(ImmutableMap.of("user", "alice"));
		channel.connect();
		Host.awaitState(states, ClientChannelState.CONNECTED, 1);
		assertEquals(1, Host.count(states, ClientChannelState.SESSION_OPENED));
		assertTrue(channel.isConnected());
		assertEquals("alice", channel.getUserInfos().get("user"));
		assertTrue(Host.awaitEvent(server, "STATUS id= ", 1).contains("user=alice"));

		// Dropping the link from the server side gives one DISCONNECTED and then a second
		// CONNECTED with no further call to connect.
		server.dropConnections();
		Host.awaitState(states, ClientChannelState.DISCONNECTED, 1);
		Host.awaitState(states, ClientChannelState.CONNECTED, 2);
		// the same session is resumed, so it is not opened again
		assertEquals(1, Host.count(states, ClientChannelState.SESSION_OPENED));

		channel.disconnect();
		Host.awaitState(states, ClientChannelState.DISCONNECTED, 2);
		assertFalse(channel.isConnected());
		// The second connection closed event comes from the client's own disconnect, after the
		// drop closed the first connection.
		Host.awaitEvent(server, "connection closed", 2);
	}

	@Test
	public void rejectsAreBroadcastWithTheirCode() throws Exception {
		server = Host.server();
		channel = channel("appVersion", "1.0");
		channel.connect();
		Host.awaitState(states, ClientChannelState.REJECTED, 1);
		// a rejected session is not tried again
		Host.idleFor(2500);
		assertEquals(1, server.events("STATUS").size());
		channel.disconnect();
		// The reject is the first state broadcast, and its infos hold exactly the reject code and
		// the reject message.
		ClientChannelIntent rejected = (ClientChannelIntent) states.get(0);
		assertEquals(ImmutableMap.of(ClientChannelIntent.INFO_REJECT_CODE, 11,
				ClientChannelIntent.INFO_REJECT_MESSAGE, "No application name provided"), rejected.getInfos());

		// A second channel with appName but no appVersion is rejected with another code, and no
		// update broadcast comes from either reject.
		channel = channel("appName", "example");
		channel.connect();
		Host.awaitState(states, ClientChannelState.REJECTED, 2);
		channel.disconnect();
		assertEquals(12, ((ClientChannelIntent) states.get(states.size() - 1)).getInfos().get("RejectCode"));
		assertTrue(updates.isEmpty());
	}

	@Test
	public void aTooOldClientIsToldToUpdateAndDoesNotReconnect() throws Exception {
		// With a minimum of 2.0, the 1.9 client gets a mandatory update notice, and within 2.5 s
		// it sends no second STATUS and gets no REJECTED state.
		server = Host.server("--min-version", "2.0");
		channel = channel("appName", "example", "appVersion", "1.9");
		channel.connect();
		Host.idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return !updates.isEmpty();
			}
		});
		ClientUpdateIntent update = (ClientUpdateIntent) updates.get(0);
		assertTrue(update.isMandatory());
		assertEquals("Update required", update.getTitle());
		assertEquals("Version 2.0 or later is required", update.getMessage());
		assertEquals("market://details?id=example", update.getUrl());
		Host.idleFor(2500);
		assertEquals(1, server.events("STATUS").size());
		assertEquals(0, Host.count(states, ClientChannelState.REJECTED));
		channel.disconnect();
	}

	@Test
	public void theReadyNoticeIsANonMandatoryUpdate() throws Exception {
		// The notify option joins title, message and URL with bars; the notice arrives as a
		// non-mandatory update, present by the time SESSION_OPENED is seen.
		server = Host.server("--notify", "New version|Version 1.1 is out|market://details?id=example");
		channel = ClientChannelFactory.build("connection.properties", null, context);
		channel.connect();
		Host.awaitState(states, ClientChannelState.SESSION_OPENED, 1);
		ClientUpdateIntent update = (ClientUpdateIntent) updates.get(0);
		assertFalse(update.isMandatory());
		assertEquals("Version 1.1 is out", update.getMessage());
	}

	@Test
	public void eachDisconnectIsBroadcastOnce() throws Exception {
		server = Host.server();
		channel = ClientChannelFactory.build("connection.properties", null, context);
		// Twenty rounds of connect and disconnect, each waiting for the server's close before the
		// next, must give exactly twenty DISCONNECTED, with 200 ms left for any duplicate to
		// arrive.
		for (int i = 1; i <= 20; i++) {
			channel.connect();
			Host.awaitState(states, ClientChannelState.CONNECTED, i);
			channel.disconnect();
			Host.awaitEvent(server, "connection closed", i);
		}
		Host.idleFor(200);
		assertEquals(20, Host.count(states, ClientChannelState.DISCONNECTED));
	}

	@Test
	public void aHeartbeatIsSentWhenNothingWasWrittenFor3QuartersOfTheLimit() throws Exception {
		// a limit of one second gives a heartbeat after 750 ms
		server = Host.server("--keep-alive", "1");
		channel = ClientChannelFactory.build("connection.properties", null, context);
		channel.connect();
		Host.awaitState(states, ClientChannelState.CONNECTED, 1);
		assertEquals("HEARTBEAT done=1", Host.awaitEvent(server, "HEARTBEAT", 1));
	}
}
