package com.fenrero.android.notifmanager.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenrero.android.notifmanager.gcm.internal.GCMBaseIntentService;
import com.fenrero.android.notifmanager.gcm.internal.GcmInitializer;
import com.fenrero.android.notifmanager.util.PushPreferences;

import org.apache.commons.lang.StringUtils;

/**
 * GcmClient that sends GCM's REGISTER and UNREGISTER intents to the Google Services Framework.
 * The registration id is the one that GCMBaseIntentService keeps when GCM answers.
 */
public final class DefaultGcmClient implements GcmClient {

	private static final String GSF_PACKAGE = "com.google.android.gsf";

	@Override
	public boolean isRegistered(final Context aContext) {
		// A blank id counts as not registered, including the "" that GCMBaseIntentService stores
		// on unregistering.
		return StringUtils.isNotBlank(getRegistrationId(aContext));
	}

	@Override
	public String getRegistrationId(final Context aContext) {
		return PushPreferences.get(aContext, GCMBaseIntentService.REGISTRATION_ID);
	}

	@Override
	public void register(final Context aContext, final String aSenderId) {
		// GCM answers later by broadcast, so no id is kept yet when this returns.
		final Intent theIntent = request(aContext, "com.google.android.c2dm.intent.REGISTER");
		theIntent.putExtra("sender", aSenderId);
		aContext.startService(theIntent);
	}

	@Override
	public void unregister(final Context aContext) {
		aContext.startService(request(aContext, "com.google.android.c2dm.intent.UNREGISTER"));
	}

	@Override
	public void close(final Context aContext) {
		GcmInitializer.release(aContext);
	}

	/**
	 * A request to GCM, carrying a PendingIntent that tells GCM which app asks.
	 */
	private static Intent request(final Context aContext, final String anAction) {
		final Intent theIntent = new Intent(anAction);
		// Sets the package so the request goes only to the Google Services Framework.
		theIntent.setPackage(GSF_PACKAGE);
		// FLAG_IMMUTABLE exists from API 23; from API 31 a PendingIntent without a mutability flag
		// is refused.
		final int theFlags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
		// Request code 0 and an empty Intent give every call the same PendingIntent, which only
		// identifies this app.
		theIntent.putExtra("app", PendingIntent.getBroadcast(aContext, 0, new Intent(), theFlags));
		return theIntent;
	}
}
