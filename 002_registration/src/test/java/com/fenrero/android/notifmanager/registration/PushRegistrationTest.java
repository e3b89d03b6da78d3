package com.fenrero.android.notifmanager.registration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrero.android.Host;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.ClientChannelFactory;
import com.fenrero.android.notifmanager.registration.broadcast.PushRegistrationIntent;
import com.fenrero.android.notifmanager.registration.broadcast.PushUnregistrationIntent;
import com.fenrero.android.notifmanager.util.PushPreferences;
import com.fenrero.example.ExamplePushReceiver;
import com.fenrero.server.StandInServer;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

	/**
	 * JUnit makes a new instance for each test method, so these field initializers run again for
	 * every test.
	 */
	private final Context context = Host.device();
	/**
	 * Collects registration broadcasts in arrival order. Tests index into this list and wait on
	 * its size through awaitCount.
	 */
	private final List<Intent> registrations = Host.broadcasts(PushRegistrationIntent.ACTION_PUSH_REGISTRATION);
	private StandInServer server;
	private ClientChannel channel;
	private PushRegistrationManager manager;

	@Before
	public void connect() throws Exception {
		server = Host.server();
		// The mapping argument is null here, unlike ExampleActivity, which passes
		// mapping.properties.
		channel = ClientChannelFactory.build("connection.properties", null, context);
		channel.connect();
	}

	@After
	public void disconnect() throws Exception {
		// Null when the test already closed its manager and cleared the field.
		if (manager != null) {
			manager.close();
		}
		// The manager is closed before the channel it was built on is disconnected, and the server
		// is closed last.
		channel.disconnect();
		server.close();
	}

	/** Plays GCM: answers the app's request with a REGISTRATION broadcast carrying that extra. */
	private void answer(String anExtra, String aValue) throws Exception {
		// Host.nextStartedService takes the service start that this broadcast caused off the
		// queue. Later checks that expect null then see only new starts.
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra(anExtra, aValue));
		Host.idleFor(50);
		Host.nextStartedService();
	}

	private void awaitCount(final List<Intent> someIntents, final int aCount) throws Exception {
		Host.idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				// Uses >= rather than == so extra broadcasts do not keep the wait going.
				return someIntents.size() >= aCount;
			}
		});
	}

	@Test
	public void theFactoryReadsTheSenderIdAndFindsTheReceiverService() {
		// The factory stores the sender id from push.properties and the name of the manifest's
		// receiver service under these two preference keys.
		manager = PushRegistrationManagerFactory.build(context, channel, "push.properties");
		assertEquals("123456789012", manager.getSenderId());
		assertEquals("123456789012", PushPreferences.get(context, "com.fenrero.android.notifmanager.SENDER_ID"));
		assertEquals(ExamplePushReceiver.class.getName(),
				PushPreferences.get(context, "com.fenrero.android.notifmanager.RECEIVER_CLASS"));
		manager.close();
		manager = null;

		// Three refusals: a blank file name, a file without gcm.senderId, and a manifest with no
		// service.
		assertRefused(" ", "aPushNotificationPropertiesFiles cannot be blank");
		assertRefused("test/no_sender.properties", "test/no_sender.properties file must contain gcm.senderId key with associated value");
		// Clearing the package's declared services leaves the factory no BasePushReceiver service
		// to find. It is done last because it changes the package info for the rest of this test.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).services = null;
		assertRefused("push.properties",
				"Application Manifest file must declare a Service extending BasePushReceiver to receive push notifications");
	}

	private void assertRefused(String aFileName, String aMessage) {
		try {
			PushRegistrationManagerFactory.build(context, channel, aFileName);
			// fail throws AssertionError, an Error, so the RuntimeException catch below does not
			// swallow it when build succeeds.
			fail(aFileName);
		} catch (RuntimeException expected) {
			assertEquals(aMessage, expected.getMessage());
		}
	}

	@Test
	public void theRegistrationIdReachesTheServerAndAgainOnEachConnection() throws Exception {
		// Without this, startPushRegistrationProcess throws UnsupportedOperationException, as
		// aDeviceWithoutGoogleServicesIsRefused shows.
		Host.installGsf();
		manager = PushRegistrationManagerFactory.build(context, channel, "push.properties");
		manager.startPushRegistrationProcess();
		Intent register = Host.nextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("123456789012", register.getStringExtra("sender"));
		// The "app" extra is a PendingIntent whose creator must be this package.
		assertEquals(context.getPackageName(), ((PendingIntent) register.getParcelableExtra("app")).getCreatorPackage());

		// One answer gives both results: a local broadcast carrying "reg-42" and one "Push reg-42"
		// event at the server.
		answer("registration_id", "reg-42");
		awaitCount(registrations, 1);
		assertEquals("reg-42", ((PushRegistrationIntent) registrations.get(0)).getRegistrationId());
		Host.awaitEvent(server, "Push reg-42", 1);

		server.dropConnections();
		// After the server drops the connection, the same id is sent again on the next connection,
		// so the event count reaches 2.
		Host.awaitEvent(server, "Push reg-42", 2);
	}

	@Test
	public void aDeviceAlreadyRegisteredSendsItsKnownId() throws Exception {
		Host.installGsf();
		// With an id already stored, start sends it directly. That is why no REGISTER service
		// start follows.
		PushPreferences.put(context, "com.fenrero.android.notifmanager.REGISTRATION_ID", "reg-known");
		manager = PushRegistrationManagerFactory.build(context, channel, "push.properties");
		manager.startPushRegistrationProcess();
		Host.awaitEvent(server, "Push reg-known", 1);
		assertNull(Host.nextStartedService());
	}

	@Test
	public void aClosedManagerSendsNoLaterRegistration() throws Exception {
		Host.installGsf();
		manager = PushRegistrationManagerFactory.build(context, channel, "push.properties");
		manager.startPushRegistrationProcess();
		manager.close();
		manager = null;
		// Broadcast after close: it is still delivered locally (count 1), but the closed manager
		// must not forward it.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new PushRegistrationIntent("reg-after-close"));
		awaitCount(registrations, 1);
		// A marker message. Once the server reports "sent chat", a Push sent before it would
		// already have been recorded, so zero Push events means none was sent.
		channel.sendMessage("chat", "last");
		Host.awaitEvent(server, "sent chat", 1);
		assertEquals(0, server.events("Push").size());
	}

	@Test
	public void aDeviceWithoutGoogleServicesIsRefused() {
		// No installGsf here, so start is refused with the message below.
		manager = PushRegistrationManagerFactory.build(context, channel, "push.properties");
		try {
			manager.startPushRegistrationProcess();
			fail();
		} catch (UnsupportedOperationException expected) {
			assertEquals("Device does not have package com.google.android.gsf", expected.getMessage());
		}
	}

	@Test
	public void unregistrationIsBroadcast() throws Exception {
		Host.installGsf();
		// Created before the process starts so the unregistration broadcast is caught.
		List<Intent> unregistrations = Host.broadcasts(PushUnregistrationIntent.ACTION_PUSH_UNREGISTRATION);
		// The stored id is the one the unregistration broadcast must carry.
		PushPreferences.put(context, "com.fenrero.android.notifmanager.REGISTRATION_ID", "reg-old");
		manager = PushRegistrationManagerFactory.build(context, channel, "push.properties");
		manager.startPushRegistrationProcess();
		manager.startPushUnregistrationProcess();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", Host.nextStartedService().getAction());
		answer("unregistered", "com.fenrero.example");
		awaitCount(unregistrations, 1);
		assertEquals("reg-old", ((PushUnregistrationIntent) unregistrations.get(0)).getRegistrationId());

		// once closed, GCM's broadcasts no longer reach the app's service
		manager.close();
		manager = null;
		// After close, a GCM broadcast no longer starts the receiver service.
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "x"));
		Host.idleFor(50);
		assertNull(Host.nextStartedService());
	}

	@Test
	public void theReceiverServiceMapsErrorsSenderIdsAndMessages() throws Exception {
		Host.installGsf();
		manager = PushRegistrationManagerFactory.build(context, channel, "push.properties");
		manager.startPushRegistrationProcess();
		Host.nextStartedService();
		answer("error", "SERVICE_NOT_AVAILABLE");
		awaitCount(registrations, 1);
		// SERVICE_NOT_AVAILABLE maps to 5005.
		assertEquals(5005, ((PushRegistrationIntent) registrations.get(0)).getErrorCode());

		// Built directly so onError can be called with each id, without sending a broadcast for
		// it.
		ExamplePushReceiver receiver = Robolectric.buildService(ExamplePushReceiver.class).create().get();
		List<String> ids = Lists.newArrayList("ACCOUNT_MISSING", "AUTHENTICATION_FAILED", "INVALID_PARAMETERS",
				"INVALID_SENDER", "PHONE_REGISTRATION_ERROR", "SOMETHING_ELSE");
		for (String id : ids) {
			receiver.onError(context, id);
		}
		awaitCount(registrations, 7);
		List<Integer> codes = Lists.newArrayList();
		for (Intent intent : registrations.subList(1, 7)) {
			codes.add(((PushRegistrationIntent) intent).getErrorCode());
		}
		// The five known ids map to 5000 to 5004 in order. An unknown id maps to 8000 and keeps
		// its text as the error message.
		assertEquals(Lists.newArrayList(5000, 5001, 5002, 5003, 5004, 8000), codes);
		assertEquals("SOMETHING_ELSE", ((PushRegistrationIntent) registrations.get(6)).getErrorMessage());

		assertArrayEquals(new String[] { "123456789012" }, receiver.getSenderIds(context));
		PushPreferences.put(context, "com.fenrero.android.notifmanager.SENDER_ID", "999");
		// getSenderIds reads the stored preference, not ExamplePushReceiver.SENDER_ID, so the new
		// value "999" comes back.
		assertArrayEquals(new String[] { "999" }, receiver.getSenderIds(context));

		List<Intent> pushed = Host.broadcasts(ExamplePushReceiver.ACTION_PUSH_MESSAGE);
		// A RECEIVE broadcast reaches ExamplePushReceiver.onMessage, which re-sends the "message"
		// extra as a local ACTION_PUSH_MESSAGE broadcast.
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "hello"));
		Host.idleFor(50);
		Host.nextStartedService();
		awaitCount(pushed, 1);
		assertEquals("hello", pushed.get(0).getStringExtra("message"));
	}
}
