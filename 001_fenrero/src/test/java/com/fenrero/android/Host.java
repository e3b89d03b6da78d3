package com.fenrero.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrero.android.broadcast.ClientChannelIntent;
import com.fenrero.android.broadcast.ClientChannelIntent.ClientChannelState;
import com.fenrero.server.StandInServer;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: what a device gives the app, the stand-in server, and the main
 * looper, which Robolectric runs only when asked.
 */
public final class Host {

	/** The port of example/assets/connection.properties. */
	public static final int PORT = 18750;
	/**
	 * Must equal the server_url of the asset connection.properties, since the factory test
	 * compares the two.
	 */
	public static final String URL = "tcp://localhost:" + PORT;

	/**
	 * holds may throw; idleUntil passes the exception on to the test.
	 */
	public interface Condition {
		boolean holds() throws Exception;
	}

	private Host() {
	}

	/** The application context of a device that has an android_id. */
	public static Context device() {
		final Context theContext = RuntimeEnvironment.getApplication();
		// The factory test expects this value back as the deviceId user info.
		Settings.System.putString(theContext.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		return theContext;
	}

	/** The stand-in server on PORT, with its data file and the given options. */
	public static StandInServer server(final String... someOptions) throws IOException {
		// Three fixed arguments come first and the options follow, so server("--keep-alive", "1")
		// gives [18750, --data, stubs/server/data.sql, --keep-alive, 1].
		final String[] theArgs = new String[someOptions.length + 3];
		theArgs[0] = String.valueOf(PORT);
		theArgs[1] = "--data";
		theArgs[2] = "stubs/server/data.sql";
		System.arraycopy(someOptions, 0, theArgs, 3, someOptions.length);
		return new StandInServer(theArgs).start();
	}

	/** Plays the device's Google Services Framework: its package is installed. */
	public static void installGsf() {
		final PackageInfo thePackage = new PackageInfo();
		thePackage.packageName = "com.google.android.gsf";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(thePackage);
	}

	/**
	 * The next service intent that the app started; one of the app's own services is run with it,
	 * as the device would.
	 */
	public static Intent nextStartedService() throws Exception {
		final Intent theIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Null when nothing was started. An intent with no component names no class to run, so it
		// is returned without running anything.
		if (theIntent != null && theIntent.getComponent() != null) {
			final Class<? extends Service> theClass = Class.forName(theIntent.getComponent().getClassName())
					.asSubclass(Service.class);
			// The service runs right here, on this thread: create, then one start command with
			// flags 0 and start id 1.
			Robolectric.buildService(theClass, theIntent).create().startCommand(0, 1);
		}
		return theIntent;
	}

	/** Every local broadcast of that action from now on. */
	public static List<Intent> broadcasts(final String anAction) {
		// Copy-on-write, so a caller can iterate the list while a broadcast appends to it without
		// an exception.
		final List<Intent> theIntents = new CopyOnWriteArrayList<Intent>();
		// Only broadcasts sent after this call are kept, so register before connecting. Delivery
		// happens only when the main looper is idled.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context aContext, final Intent anIntent) {
				theIntents.add(anIntent);
			}
		}, new IntentFilter(anAction));
		return theIntents;
	}

	/** How many of these channel-state broadcasts carry aState. */
	public static int count(final List<Intent> someStates, final ClientChannelState aState) {
		int theCount = 0;
		for (Intent theIntent : someStates) {
			// Every intent in the list must be a ClientChannelIntent, or the cast throws.
			if (((ClientChannelIntent) theIntent).getClientChannelState() == aState) {
				theCount++;
			}
		}
		return theCount;
	}

	/** Runs the main looper until aCount of these channel-state broadcasts carry aState. */
	public static void awaitState(final List<Intent> someStates, final ClientChannelState aState, final int aCount)
			throws Exception {
		idleUntil(new Condition() {
			@Override
			public boolean holds() {
				// The count covers the whole list, so the second CONNECTED after a reconnect needs
				// aCount 2.
				return count(someStates, aState) >= aCount;
			}
		});
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void idleUntil(final Condition aCondition) throws Exception {
		// The deadline is ten seconds of wall-clock time, not looper time.
		final long theEnd = System.currentTimeMillis() + 10000;
		while (true) {
			// Nothing posted to the paused main looper runs until it is idled, including callbacks
			// and broadcasts from network threads.
			shadowOf(Looper.getMainLooper()).idle();
			if (aCondition.holds()) {
				return;
			}
			if (System.currentTimeMillis() > theEnd) {
				// fail throws, which ends the loop.
				fail("Condition not met in time");
			}
			// Gives network threads time to post work before the next idle.
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the main looper until the server has printed aCount lines that contain aText, and returns
	 * the last of them.
	 */
	public static String awaitEvent(final StandInServer aServer, final String aText, final int aCount) throws Exception {
		idleUntil(new Condition() {
			@Override
			public boolean holds() {
				return aServer.events(aText).size() >= aCount;
			}
		});
		// aCount counts from 1: aCount 3 returns the third matching line, at index 2.
		return aServer.events(aText).get(aCount - 1);
	}

	/** User infos from key, value pairs. */
	public static Map<String, String> userInfos(final String... someEntries) {
		final Map<String, String> theInfos = Maps.newHashMap();
		// Entries go key, value. An odd count leaves a key with no value, and reading it is out of
		// bounds. For a repeated key, the last value wins.
		for (int i = 0; i < someEntries.length; i += 2) {
			theInfos.put(someEntries[i], someEntries[i + 1]);
		}
		return theInfos;
	}

	/** Runs the main looper for that long. */
	public static void idleFor(final long aMillis) throws Exception {
		// The deadline is fixed before the first idle. aMillis above 10000 fails, because
		// idleUntil gives up after ten seconds.
		final long theEnd = System.currentTimeMillis() + aMillis;
		idleUntil(new Condition() {
			@Override
			public boolean holds() {
				return System.currentTimeMillis() >= theEnd;
			}
		});
	}

}
