package com.fenrero.android.notifmanager.gcm.internal;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.fenrero.android.notifmanager.util.PushPreferences;

/**
 * Base of the app's GCM service: handles GCM's REGISTRATION answers, keeping or forgetting the
 * registration id, and GCM's RECEIVE broadcasts, and calls the matching hook for each.
 */
public abstract class GCMBaseIntentService extends IntentService {

	/** Preference key of the registration id that GCM gave. */
	public static final String REGISTRATION_ID = "com.fenrero.android.notifmanager.REGISTRATION_ID";

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	/**
	 * IntentService uses this name for its worker thread; intents are handled one at a time there.
	 */
	protected GCMBaseIntentService() {
		super("GCMBaseIntentService");
	}

	@Override
	protected final void onHandleIntent(final Intent anIntent) {
		// Hooks and preferences get the application context, not the service, which stops once the
		// intent is handled.
		final Context theContext = getApplicationContext();
		// Intents with any other action are ignored.
		if (ACTION_REGISTRATION.equals(anIntent.getAction())) {
			final String theRegistrationId = anIntent.getStringExtra("registration_id");
			// An answer carrying registration_id counts as a registration, whatever other extras
			// it has.
			if (theRegistrationId != null) {
				// Stored before the hook, so code in onRegistered already sees the new id through
				// getRegistrationId.
				PushPreferences.put(theContext, REGISTRATION_ID, theRegistrationId);
				onRegistered(theContext, theRegistrationId);
			} else if (anIntent.getStringExtra("unregistered") != null) {
				// The old id is read before clearing so onUnregistered gets it; "" rather than
				// removal is what isRegistered treats as not registered.
				final String theOldId = PushPreferences.get(theContext, REGISTRATION_ID);
				PushPreferences.put(theContext, REGISTRATION_ID, "");
				onUnregistered(theContext, theOldId);
			} else {
				// With neither extra the answer is an error; anErrorId is null if "error" is
				// absent too.
				onError(theContext, anIntent.getStringExtra("error"));
			}
		} else if (ACTION_RECEIVE.equals(anIntent.getAction())) {
			onMessage(theContext, anIntent);
		}
	}

	/** Called when GCM registered the device with aRegistrationId. */
	protected abstract void onRegistered(Context aContext, String aRegistrationId);

	/** Called when GCM unregistered the device that had aRegistrationId. */
	protected abstract void onUnregistered(Context aContext, String aRegistrationId);

	/** Called when registering or unregistering failed with GCM's error id. */
	protected abstract void onError(Context aContext, String anErrorId);

	/** Called with each message that GCM pushed. */
	protected abstract void onMessage(Context aContext, Intent anIntent);

	/** The sender ids the app registers with. */
	protected abstract String[] getSenderIds(Context aContext);
}
