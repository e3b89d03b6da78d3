package com.fenrero.example;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrero.android.notifmanager.registration.BasePushReceiver;

/**
 * The example app's GCM service: hands each pushed message to the app as a local broadcast.
 */
public class ExamplePushReceiver extends BasePushReceiver {

	/** Action of the local broadcast that carries a pushed message. */
	public static final String ACTION_PUSH_MESSAGE = "com.fenrero.example.PUSH_MESSAGE";

	/** Used when the push properties file has not been read yet. */
	static final String SENDER_ID = "123456789012";

	@Override
	public String retrieveSenderId() {
		return SENDER_ID;
	}

	@Override
	protected void onMessage(final Context context, final Intent intent) {
		// Forwarded as a local broadcast, which reaches only receivers in this app's process, here
		// ExampleActivity's.
		final String message = intent.getStringExtra(NOTIF_KEY_PUSH_MESSAGE);
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(ACTION_PUSH_MESSAGE).putExtra(NOTIF_KEY_PUSH_MESSAGE, message));
	}
}
