package com.fenrero.server;

import com.fenrero.android.exception.ExceptionContainer;
import com.fenrero.android.network.request.RequestError;
import com.fenrero.android.network.request.internal.PackagedResponse;
import com.fenrero.android.util.ByteBuffer2;
import com.fenrero.protocol.buffer.AndroidBuffer;
import com.fenrero.protocol.buffer.NioBuffer;
import com.fenrero.protocol.codec.MessageCodec;
import com.fenrero.protocol.message.type.AppMessage;
import com.fenrero.protocol.message.type.HeartbeatMessage;
import com.fenrero.protocol.message.type.Message2;
import com.fenrero.protocol.message.type.ObjectContent;
import com.fenrero.protocol.message.type.ReadyMessage;
import com.fenrero.protocol.message.type.RejectMessage;
import com.fenrero.protocol.message.type.StatusMessage;
import com.fenrero.protocol.reflect.ReflectiveCodec;
import com.fenrero.serial.wire.WireDecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Part of the stand-in for the message server: one client connection, read on its own thread.
 */
final class ServerConnection extends Thread {

	private static final ServerMapper MAPPER = new ServerMapper();

	private final StandInServer server;
	private final Socket socket;
	private final MessageCodec codec = new MessageCodec();
	private final ReflectiveCodec values = new ReflectiveCodec();
	private OutputStream output;
	private StandInServer.Session session;

	ServerConnection(final StandInServer aServer, final Socket aSocket) {
		super("ServerConnection");
		server = aServer;
		socket = aSocket;
	}

	@Override
	public void run() {
		try {
			InputStream theInput = socket.getInputStream();
			output = socket.getOutputStream();
			if (server.compressed) {
				theInput = new InflaterInputStream(theInput);
				output = new DeflaterOutputStream(output, true);
			}
			final DataInputStream theFrames = new DataInputStream(theInput);
			Message2 theMessage;
			while ((theMessage = readFrame(theFrames)) != null) {
				handle(theMessage);
			}
		} catch (Exception e) {
			if (!socket.isClosed()) {
				server.event("connection error %s", e);
			}
		} finally {
			close();
			server.event("connection closed");
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Reads one whole frame: the magic byte, its little-endian size, then the content. */
	private Message2 readFrame(final DataInputStream anInput) throws IOException {
		final int theMagic = anInput.read();
		if (theMagic < 0) {
			return null;
		}
		final byte[] theFrame = new byte[5];
		theFrame[0] = (byte) theMagic;
		anInput.readFully(theFrame, 1, 4);
		final int theSize = WireDecoder.readRawInt(new NioBuffer(ByteBuffer.wrap(theFrame, 1, 4)));
		final byte[] theWhole = new byte[5 + theSize];
		System.arraycopy(theFrame, 0, theWhole, 0, 5);
		anInput.readFully(theWhole, 5, theSize);
		return codec.decode(new NioBuffer(ByteBuffer.wrap(theWhole)));
	}

	/** The bytes written so far into aBuffer. */
	private static byte[] written(final ByteBuffer2 aBuffer) {
		aBuffer.flip();
		final byte[] theBytes = new byte[aBuffer.remaining()];
		aBuffer.read(theBytes);
		return theBytes;
	}

	synchronized void write(final Message2 aMessage) {
		final ByteBuffer2 theBuffer = new ByteBuffer2();
		codec.encode(aMessage, new AndroidBuffer(theBuffer));
		try {
			output.write(written(theBuffer));
			output.flush();
		} catch (IOException e) {
			server.event("write failed %s", e);
		}
	}

	/** Sends a value as a guaranteed message of the given type, in the session's sequence. */
	void send(final String aType, final Object aValue) {
		final ByteBuffer2 theBuffer = new ByteBuffer2();
		values.encode(aValue, MAPPER, new AndroidBuffer(theBuffer));
		sendContent(new ObjectContent(aType, written(theBuffer)));
	}

	private void sendContent(final ObjectContent aContent) {
		synchronized (server) {
			write(new AppMessage(session.next++, session.expected, aContent, System.currentTimeMillis(), 0, true));
		}
		server.event("sent %s", aContent.getObjectType());
	}

	private void handle(final Message2 aMessage) throws Exception {
		if (aMessage instanceof StatusMessage) {
			handleStatus((StatusMessage) aMessage);
		} else if (aMessage instanceof HeartbeatMessage) {
			server.event("HEARTBEAT done=%s", ((HeartbeatMessage) aMessage).getDone());
		} else if (aMessage instanceof AppMessage) {
			handleMessage((AppMessage) aMessage);
		} else {
			server.event("unexpected %s", aMessage);
		}
	}

	private void handleStatus(final StatusMessage aStatus) {
		final Map<String, String> theInfos = aStatus.getUserInfos();
		server.event("STATUS id=%s done=%s userInfos=%s", aStatus.getId(), aStatus.getDone(),
				new TreeMap<String, String>(theInfos));
		final String theVersion = theInfos.get("appVersion");
		if (!theInfos.containsKey("appName")) {
			reject(new RejectMessage("No application name provided",
					RejectMessage.ErrorCode.NO_APP_NAME_PROVIDED.ordinal()));
		} else if (theVersion == null) {
			reject(new RejectMessage("No application version provided",
					RejectMessage.ErrorCode.NO_APP_VERSION_PROVIDED.ordinal()));
		} else if (server.minVersion != null && compareVersions(theVersion, server.minVersion) < 0) {
			reject(new RejectMessage(String.format("Update required|Version %s or later is required|market://details?id=%s",
					server.minVersion, theInfos.get("appName")), RejectMessage.ErrorCode.CLIENT_TOO_OLD.ordinal()));
		} else {
			synchronized (server) {
				session = server.session(aStatus.getId());
				session.connection = this;
				write(new ReadyMessage(session.expected, server.keepAlive, false, session.expected, session.next,
						server.notify, session.id));
			}
			server.event("READY session=%s ack=%s", session.id, session.expected);
		}
	}

	private void reject(final RejectMessage aReject) {
		write(aReject);
		server.event("REJECT code=%s", aReject.getErrorCode());
	}

	private static int compareVersions(final String aVersion, final String anOther) {
		final String[] theParts = aVersion.split("\\.");
		final String[] theOthers = anOther.split("\\.");
		for (int i = 0; i < Math.max(theParts.length, theOthers.length); i++) {
			final int thePart = i < theParts.length ? Integer.parseInt(theParts[i]) : 0;
			final int theOther = i < theOthers.length ? Integer.parseInt(theOthers[i]) : 0;
			if (thePart != theOther) {
				return thePart < theOther ? -1 : 1;
			}
		}
		return 0;
	}

	private void handleMessage(final AppMessage aMessage) throws Exception {
		final ObjectContent theContent = aMessage.getContent();
		final String theType = theContent.getObjectType();
		synchronized (server) {
			if (aMessage.isGuaranteedDelivery()) {
				// Numbers skipped are of messages that expired on the client; only repeats are dropped.
				if (aMessage.getIdentifier() < session.expected) {
					server.event("MESSAGE %s #%s repeated, expected #%s", theType, aMessage.getIdentifier(),
							session.expected);
					return;
				}
				session.expected = aMessage.getIdentifier() + 1;
			}
		}
		server.event("MESSAGE %s #%s", theType, aMessage.getIdentifier());
		if ("request".equals(theType)) {
			handleRequest((ServerMapper.RequestBean) decode(theContent));
		} else if ("Push".equals(theType)) {
			server.event("Push %s", decode(theContent));
		} else if ("query.start".equals(theType)) {
			server.engine.start(session, (ServerMapper.QueryBean) decode(theContent));
		} else if ("query.stop".equals(theType)) {
			server.engine.stop(session, (Integer) decode(theContent));
		} else {
			sendContent(new ObjectContent(theType, theContent.getContent()));
		}
	}

	private Object decode(final ObjectContent aContent) {
		return values.decode(MAPPER, new NioBuffer(ByteBuffer.wrap(aContent.getContent())));
	}

	private void handleRequest(final ServerMapper.RequestBean aRequest) throws Exception {
		server.event("request %s #%s %s", aRequest.getType(), aRequest.getIdentifier(), aRequest.getContent());
		if ("echo".equals(aRequest.getType())) {
			respond(aRequest, aRequest.getContent());
		} else if ("sql".equals(aRequest.getType())) {
			respond(aRequest, server.engine.update(session, (String) aRequest.getContent()));
		} else if ("stop".equals(aRequest.getType())) {
			server.engine.stopped(session, (Integer) aRequest.getContent());
			respond(aRequest, aRequest.getContent());
		} else {
			send("exception", new ExceptionContainer(20, new RequestError(aRequest.getIdentifier(), 400,
					"unknown request type " + aRequest.getType())));
		}
	}

	private void respond(final ServerMapper.RequestBean aRequest, final Object aContent) {
		final PackagedResponse theResponse = new PackagedResponse();
		theResponse.setIdentifier(aRequest.getIdentifier());
		theResponse.setCode(0);
		theResponse.setContent(aContent);
		send("response", theResponse);
	}
}
