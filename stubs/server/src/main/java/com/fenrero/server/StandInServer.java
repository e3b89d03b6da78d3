package com.fenrero.server;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the message server that the library is the client of, which can't be had here.
 * It listens on localhost, speaks the project's own wire codec and prints one line per event. It runs
 * in-process under Robolectric, where the project's codecs can log.
 * <p>
 * Arguments: {@code PORT [--compressed] [--min-version V] [--keep-alive SECONDS] [--notify TEXT]
 * [--data FILE.sql]}
 */
public final class StandInServer implements Closeable {

	final int port;
	final boolean compressed;
	final String minVersion;
	final int keepAlive;
	final String notify;
	final QueryEngine engine;

	private final Map<String, Session> sessions = Maps.newHashMap();
	private final List<ServerConnection> connections = Lists.newArrayList();
	private final List<String> events = Lists.newArrayList();
	private ServerSocket serverSocket;

	public StandInServer(final String... someArgs) {
		Preconditions.checkArgument(someArgs.length > 0, "usage: StandInServer PORT [options]");
		int theKeepAlive = 60;
		boolean theCompressed = false;
		String theMinVersion = null;
		String theNotify = "";
		String theData = null;
		for (int i = 1; i < someArgs.length; i++) {
			if ("--compressed".equals(someArgs[i])) {
				theCompressed = true;
			} else if ("--min-version".equals(someArgs[i])) {
				theMinVersion = someArgs[++i];
			} else if ("--keep-alive".equals(someArgs[i])) {
				theKeepAlive = Integer.parseInt(someArgs[++i]);
			} else if ("--notify".equals(someArgs[i])) {
				theNotify = someArgs[++i];
			} else if ("--data".equals(someArgs[i])) {
				theData = someArgs[++i];
			} else {
				throw new IllegalArgumentException("Unknown option " + someArgs[i]);
			}
		}
		port = Integer.parseInt(someArgs[0]);
		compressed = theCompressed;
		minVersion = theMinVersion;
		keepAlive = theKeepAlive;
		notify = theNotify;
		engine = new QueryEngine(this, theData);
	}

	/** Opens the listening socket and accepts connections on a thread of its own. */
	public StandInServer start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		event("listening on localhost:%s%s", port, compressed ? " (compressed)" : "");
		final Thread acceptor = new Thread("StandInServer") {
			@Override
			public void run() {
				try {
					while (true) {
						final ServerConnection theConnection = new ServerConnection(StandInServer.this,
								serverSocket.accept());
						synchronized (connections) {
							connections.add(theConnection);
						}
						theConnection.start();
					}
				} catch (IOException e) {
					event("stopped listening");
				}
			}
		};
		acceptor.start();
		return this;
	}

	/** Closes every client connection, as a server that drops its clients would. */
	public void dropConnections() {
		synchronized (connections) {
			for (ServerConnection theConnection : connections) {
				theConnection.close();
			}
			connections.clear();
		}
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		dropConnections();
		engine.close();
	}

	/** The session of that id, or a new one with a new id when the id is empty or unknown. */
	synchronized Session session(final String anId) {
		Session theSession = sessions.get(anId);
		if (theSession == null) {
			theSession = new Session(UUID.randomUUID().toString());
			sessions.put(theSession.id, theSession);
			event("session %s opened", theSession.id);
		}
		return theSession;
	}

	void event(final String aFormat, final Object... someArgs) {
		final String theLine = String.format(aFormat, someArgs);
		System.out.println("[stand-in] " + theLine);
		synchronized (events) {
			events.add(theLine);
		}
	}

	/** The event lines so far that contain aText. */
	public List<String> events(final String aText) {
		final List<String> theLines = Lists.newArrayList();
		synchronized (events) {
			for (String theLine : events) {
				if (theLine.contains(aText)) {
					theLines.add(theLine);
				}
			}
		}
		return theLines;
	}

	/** One client session: the sequences of both sides and the queries it runs. */
	static final class Session {
		final String id;
		/** The next sequence expected from the client. */
		long expected = 1;
		/** The next sequence this server sends. */
		long next = 1;
		ServerConnection connection;
		final Map<Integer, ServerMapper.QueryBean> queries = Maps.newHashMap();

		Session(final String anId) {
			id = anId;
		}
	}
}
