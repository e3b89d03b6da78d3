package com.fenrero.example;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.fenrero.android.Host;
import com.fenrero.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example app as a device would: the host's part is the stand-in server, the device's
 * android_id and Google Services Framework, and GCM's answer to the registration request.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunTest {

	/**
	 * Each line must appear followed by "\n"; the order is not checked.
	 */
	private static final String[] EXPECTED = { "channel SESSION_OPENED", "channel CONNECTED",
			"chat message back: example: hello", "echo answered: code 0, ping",
			"cities: Lyon (France) Porto (Portugal) Gent (Belgium) Bergen (Norway) Graz (Austria)", "cities IN_SYNC",
			"push registration SUCCESS reg-example-1", "pushed: welcome" };

	@Test
	public void theExampleShowsEachResult() throws Exception {
		StandInServer server = Host.server();
		Host.device();
		// Installed before setup, because onCreate starts push registration, which fails without
		// it.
		Host.installGsf();
		ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
		final TextView lines = (TextView) activity.get().findViewById(android.R.id.text1);

		// GCM: the app asked for a registration id; GCM answers, then pushes a message
		Intent register = Host.nextStartedService();
		assertTrue(register.getAction().endsWith("REGISTER"));
		activity.get().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.putExtra("registration_id", "reg-example-1"));
		Host.idleFor(50);
		// Takes the service start caused by the REGISTRATION broadcast.
		Host.nextStartedService();
		// Waits until the id reaches the server before pushing a message.
		Host.awaitEvent(server, "Push reg-example-1", 1);
		activity.get().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "welcome"));
		Host.idleFor(50);
		Host.nextStartedService();

		try {
			Host.idleUntil(new Host.Condition() {
				@Override
				public boolean holds() {
					for (String line : EXPECTED) {
						if (!lines.getText().toString().contains(line + "\n")) {
							return false;
						}
					}
					return true;
				}
			});
		} finally {
			// Printed in finally, so the lines are visible when the wait fails.
			System.out.println("Example app lines:\n" + lines.getText());
			// destroy runs onDestroy, which closes the app's channel before the server closes.
			activity.pause().stop().destroy();
			server.close();
		}
	}
}
