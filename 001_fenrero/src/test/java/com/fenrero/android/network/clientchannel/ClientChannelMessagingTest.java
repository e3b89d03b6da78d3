/*
 * Sends messages and requests over a ClientChannel to the server that Host.server starts, and
 * records what comes back. Outcomes turns each request callback and each received message into a
 * line. Tests wait on the number of lines through Host.idleUntil, because callbacks are seen only
 * while the main looper runs. The after method disconnects and closes whatever a test created.
 */
package com.fenrero.android.network.clientchannel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.fenrero.android.Host;
import com.fenrero.android.network.request.Request;
import com.fenrero.android.network.request.RequestError;
import com.fenrero.android.network.request.RequestImpl;
import com.fenrero.example.ChatMessage;
import com.fenrero.server.StandInServer;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientChannelMessagingTest {

	private final Context context = Host.device();
	private StandInServer server;
	private ClientChannel channel;

	/** Records each callback as a line. */
	public static final class Outcomes implements Request.Callback<Object, Object>, MessageListener<Object> {
		/**
		 * A copy-on-write list, so the test can read it while callbacks add to it.
		 */
		public final List<String> lines = Lists.newCopyOnWriteArrayList();

		@Override
		public void requestDidSucceed(Request<Object, Object> aRequest) {
			// A success line holds the response code and the content, so an echo of ping reads
			// success 0 ping.
			lines.add("success " + aRequest.getCodeResponse() + " " + aRequest.getResponseContent());
		}

		@Override
		public void requestDidFailWithError(Request<Object, Object> aRequest, RequestError anError) {
			lines.add("error " + anError.getCode() + " " + anError.getMessage());
		}

		@Override
		public void requestDidTimeout(Request<Object, Object> aRequest) {
			lines.add("timeout " + aRequest.getType());
		}

		@Override
		public void messageReceived(Message<Object> aMessage) {
			lines.add(aMessage.getType() + " " + aMessage.getContent());
		}

		/**
		 * Returns once at least aCount lines exist, or fails after the ten seconds of
		 * Host.idleUntil.
		 */
		public void await(final int aCount) throws Exception {
			Host.idleUntil(new Host.Condition() {
				@Override
				public boolean holds() {
					return lines.size() >= aCount;
				}
			});
		}
	}

	@After
	public void stop() throws Exception {
		// The null checks cover tests that create no server, as aRequestWithNoAnswerTimesOut does.
		if (channel != null) {
			channel.disconnect();
		}
		if (server != null) {
			server.close();
		}
	}

	private Request<Object, Object> request(String aType, Object aContent) {
		return new RequestImpl<Object, Object>(aType, aContent);
	}

	@Test
	public void ownClassesTravelByAliasToTheirListeners() throws Exception {
		server = Host.server();
		channel = ClientChannelFactory.build("connection.properties", "mapping.properties", context);
		Outcomes chats = new Outcomes();
		channel.registerMessageProcessor("chat", chats);
		// guaranteed: kept until the connection is ready; not guaranteed: dropped while disconnected
		channel.sendMessage("chat", new ChatMessage("ann", "sent before connect"));
		channel.sendMessage("chat", new ChatMessage("ann", "dropped"), ClientChannel.DeliveryMode.NOT_GUARANTEED_DELIVERY, 0);
		channel.connect();
		chats.await(1);
		// The chat alias comes from mapping.properties, so the listener receives a ChatMessage
		// under the type chat.
		assertEquals("chat ann: sent before connect", chats.lines.get(0));

		channel.sendMessage(new MessageImpl<ChatMessage>("chat", new ChatMessage("bob", "hello")),
				ClientChannel.DeliveryMode.NOT_GUARANTEED_DELIVERY, 0);
		chats.await(2);
		assertEquals("chat bob: hello", chats.lines.get(1));

		channel.unregisterMessageProcessor("chat", chats);
		channel.sendMessage(new MessageImpl<ChatMessage>("chat", new ChatMessage("bob", "unheard")));
		// The test waits for the server's third sent chat event and then idles 200 ms more, so a
		// late callback would have time to show; the list must still hold two lines.
		Host.awaitEvent(server, "sent chat", 3);
		Host.idleFor(200);
		assertEquals(2, chats.lines.size());
		assertEquals(1, server.events("MESSAGE chat #-1").size());
	}

	@Test
	public void aClassAddedAsSerializableTravelsToo() throws Exception {
		server = Host.server();
		channel = ClientChannelFactory.build(Host.URL, Host.userInfos("appName", "a", "appVersion", "1"),
				ImmutableBiMap.<String, Class<?>> of(), context);
		// The alias map given to build was empty, so note is added afterwards, and messages of
		// that type then travel as ChatMessage.
		channel.addSerializables(ImmutableBiMap.<String, Class<?>> of("note", ChatMessage.class));
		Outcomes notes = new Outcomes();
		channel.registerMessageProcessor("note", notes);
		channel.registerMessageProcessor("other", notes);
		channel.connect();
		channel.sendMessage("note", new ChatMessage("cy", "noted"));
		notes.await(1);
		// One call removes notes from both note and other. The test then waits until the server
		// has sent the other message, so its absence from the lines is checked and not merely
		// early.
		channel.unregisterForAllMessageTypesMessageProcessor(notes);
		channel.sendMessage("note", new ChatMessage("cy", "unheard"));
		channel.sendMessage("other", "unheard");
		Host.awaitEvent(server, "sent other", 1);
		Host.idleFor(200);
		assertEquals(Lists.newArrayList("note cy: noted"), notes.lines);
	}

	@Test
	public void guaranteedMessagesGoOnAfterOneExpired() throws Exception {
		server = Host.server();
		channel = ClientChannelFactory.build("connection.properties", null, context);
		Outcomes outcomes = new Outcomes();
		channel.registerMessageProcessor("memo", outcomes);
		// This guaranteed message has a limit of 300 and is held 800 ms before connect, so it
		// expires unsent; the kept message after it must still arrive.
		channel.sendMessage("memo", "expired", ClientChannel.DeliveryMode.GUARANTEED_DELIVERY, 300);
		Thread.sleep(800);
		channel.sendMessage("memo", "kept");
		channel.connect();
		outcomes.await(1);
		channel.sendMessage("memo", "later");
		// The request goes after the later memo, and the expected list shows both memos and then
		// the request's success, in the order they were sent.
		channel.sendRequest(request("echo", "ping"), outcomes);
		outcomes.await(3);
		assertEquals(Lists.newArrayList("memo kept", "memo later", "success 0 ping"), outcomes.lines);
	}

	@Test
	public void requestsSucceedFailAndCanBeCancelled() throws Exception {
		server = Host.server();
		channel = ClientChannelFactory.build("connection.properties", null, context);
		channel.connect();
		Outcomes outcomes = new Outcomes();
		channel.sendRequest(request("echo", "ping"), outcomes);
		outcomes.await(1);
		assertEquals("success 0 ping", outcomes.lines.get(0));

		// The third argument is a timeout. The server answers an unknown type with code 400 and a
		// message, which arrive through requestDidFailWithError.
		channel.sendRequest(request("nothing", "x"), outcomes, 5000);
		outcomes.await(2);
		assertEquals("error 400 unknown request type nothing", outcomes.lines.get(1));

		// sendRequest returns the id that cancelRequest takes. The test waits for the server's
		// second sent response event and 300 ms more, then checks that no third line was added.
		int cancelled = channel.sendRequest(request("echo", "cancelled"), outcomes, 5000,
				ClientChannel.DeliveryMode.NOT_GUARANTEED_DELIVERY, 0);
		channel.cancelRequest(cancelled);
		Host.awaitEvent(server, "sent response", 2);
		Host.idleFor(300);
		assertEquals(2, outcomes.lines.size());
	}

	@Test
	public void aRequestWithNoAnswerTimesOut() throws Exception {
		// No server is started here, so the request gets no answer and its timeout of 300 reports
		// the request's type.
		channel = ClientChannelFactory.build("connection.properties", null, context);
		channel.connect();
		Outcomes outcomes = new Outcomes();
		channel.sendRequest(request("echo", "lost"), outcomes, 300);
		outcomes.await(1);
		assertEquals("timeout echo", outcomes.lines.get(0));
	}

	@Test
	public void anAnswerThatArrivesAsTheTimeoutFiresEndsAsATimeout() throws Exception {
		server = Host.server();
		channel = ClientChannelFactory.build("connection.properties", null, context);
		channel.connect();
		// Waits for isConnected, so the timeout of 300 counts from a live connection.
		Host.idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return channel.isConnected();
			}
		});
		Outcomes outcomes = new Outcomes();
		channel.sendRequest(request("echo", "late"), outcomes, 300);
		// the answer and then the timeout wait for the main looper
		Thread.sleep(800);
		// Only one line may result: once the timeout is reported, the late answer adds nothing.
		outcomes.await(1);
		Host.idleFor(200);
		assertEquals(Lists.newArrayList("timeout echo"), outcomes.lines);
	}

	@Test
	public void aCompressedConnectionCarriesRequests() throws Exception {
		// The server runs with --compressed and the client URL takes a z before tcp; a
		// 22000-character body checks that a large request and its echo survive the compressed
		// link.
		server = Host.server("--compressed");
		channel = ClientChannelFactory.build("z" + Host.URL, Host.userInfos("appName", "z", "appVersion", "1"),
				ImmutableBiMap.<String, Class<?>> of(), context);
		channel.connect();
		Outcomes outcomes = new Outcomes();
		String big = Strings.repeat("compressed ", 2000);
		channel.sendRequest(request("echo", big), outcomes);
		outcomes.await(1);
		assertEquals("success 0 " + big, outcomes.lines.get(0));
		// The server's listening event ends with (compressed), which shows that the option took
		// effect.
		assertTrue(Host.awaitEvent(server, "listening", 1).endsWith("(compressed)"));
	}
}
