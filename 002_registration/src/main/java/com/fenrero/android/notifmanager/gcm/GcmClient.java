package com.fenrero.android.notifmanager.gcm;

import android.content.Context;

/**
 * Talks to GCM for one app: registration and unregistration requests, and the registration id
 * that GCM gave.
 */
public interface GcmClient {

	/**
	 * Reflects only an id already kept from GCM's answer; a register call still awaiting its
	 * answer does not count.
	 */
	boolean isRegistered(Context aContext);

	String getRegistrationId(Context aContext);

	/**
	 * Asks GCM for a registration id; the answer reaches the app's BasePushReceiver service.
	 */
	void register(Context aContext, String aSenderId);

	/**
	 * Asks GCM to unregister the app; the answer reaches the app's BasePushReceiver service.
	 */
	void unregister(Context aContext);

	/**
	 * Releases what was registered to receive GCM's answers.
	 */
	void close(Context aContext);
}
