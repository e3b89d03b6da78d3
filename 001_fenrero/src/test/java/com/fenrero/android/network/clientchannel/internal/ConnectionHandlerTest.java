/*
 * Drives ConnectionHandler directly against the server that Host.server starts, while Events turns
 * each ConnectionListener call into a line. The test shows that a read idle timeout set before
 * open is applied once the handler connects, and that a second open gives no second connected
 * call.
 */
package com.fenrero.android.network.clientchannel.internal;

import static org.junit.Assert.assertEquals;

import com.fenrero.android.Host;
import com.fenrero.protocol.message.type.Message2;
import com.fenrero.server.StandInServer;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHandlerTest {

	/** Records each call as a line. */
	static final class Events implements ConnectionListener {
		/**
		 * Copy-on-write, so the test can scan the lines while listener calls add to them.
		 */
		final List<String> lines = Lists.newCopyOnWriteArrayList();

		@Override
		public void connected(SocketConnection aConnection) {
			lines.add("connected");
		}

		@Override
		public void disconnected(SocketConnection aConnection) {
			lines.add("disconnected");
		}

		@Override
		public void closed(SocketConnection aConnection) {
			lines.add("closed");
		}

		@Override
		public void idle(SocketConnection aConnection, IdleStatus aStatus) {
			// Idle calls are recorded by the status name alone, such as READ_IDLE.
			lines.add(aStatus.toString());
		}

		@Override
		public void messageReceived(SocketConnection aConnection, Message2 aMessage) {
			lines.add("message " + aMessage);
		}

		@Override
		public void exceptionCaught(SocketConnection aConnection, Throwable aThrowable) {
			lines.add("exception " + aThrowable);
		}
	}

	@Test
	public void aReadTimeoutSetBeforeConnectingHoldsAndASecondOpenKeepsTheConnection() throws Exception {
		StandInServer server = Host.server();
		final Events events = new Events();
		ConnectionHandler handler = new ConnectionHandler(Host.device(), Host.URL, events);
		try {
			handler.setIdleTimeout(ConnectionListener.IdleStatus.READ_IDLE, 300);
			handler.open();
			handler.open();
			// the server waits for a STATUS that never comes, so nothing is read
			Host.idleUntil(new Host.Condition() {
				@Override
				public boolean holds() {
					return events.lines.contains("READ_IDLE");
				}
			});
			assertEquals(1, Collections.frequency(events.lines, "connected"));
		} finally {
			// release and close run even when the wait fails, so neither the handler nor the
			// server outlives the test.
			handler.release();
			server.close();
		}
	}
}
