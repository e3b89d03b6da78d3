/*
 * Contract for starting push registration or unregistration, reading the sender id, and releasing
 * held resources.
 */
package com.fenrero.android.notifmanager.registration;

public interface PushRegistrationManager {

	void startPushRegistrationProcess();

	void startPushUnregistrationProcess();

	String getSenderId();

	/**
	 * The GCM implementation registers local broadcast receivers, so callers must invoke close to
	 * remove them.
	 */
	void close();

}
