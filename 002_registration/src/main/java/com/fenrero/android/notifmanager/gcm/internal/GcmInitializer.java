package com.fenrero.android.notifmanager.gcm.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.fenrero.android.log.Logger;
import com.fenrero.android.notifmanager.util.PushPreferences;

/**
 * Lets GCM's answers reach the app: GCM's REGISTRATION and RECEIVE broadcasts are handed to the
 * app's BasePushReceiver service, whose class PushRegistrationManagerFactory stored.
 */
public final class GcmInitializer {

	/**
	 * One receiver per process, read and written only inside the synchronized methods.
	 */
	private static BroadcastReceiver receiver;

	private GcmInitializer() {
	}

	/**
	 * Registers the receiver of GCM's broadcasts once for the application.
	 */
	public static synchronized void initialize(final Context aContext) {
		if (receiver == null) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context aReceiverContext, final Intent anIntent) {
					// The service class is read on each broadcast, so the value stored at delivery
					// time decides where it goes.
					final String theService = PushPreferences.get(aReceiverContext,
							"com.fenrero.android.notifmanager.RECEIVER_CLASS");
					Logger.d("GcmInitializer", "%s handed to %s", anIntent.getAction(), theService);
					// The copy keeps the action and extras and gets an explicit component, the
					// stored service.
					aReceiverContext.startService(new Intent(anIntent).setClassName(aReceiverContext, theService));
				}
			};
			final IntentFilter theFilter = new IntentFilter(GCMBaseIntentService.ACTION_REGISTRATION);
			theFilter.addAction(GCMBaseIntentService.ACTION_RECEIVE);
			// GCM's broadcasts come from another app, the Google Services Framework.
			if (Build.VERSION.SDK_INT >= 33) {
				// The application context lets the receiver outlive the caller; release
				// unregisters through the same context.
				aContext.getApplicationContext().registerReceiver(receiver, theFilter, Context.RECEIVER_EXPORTED);
			} else {
				aContext.getApplicationContext().registerReceiver(receiver, theFilter);
			}
		}
	}

	/**
	 * Unregisters the receiver that initialize registered, if any.
	 */
	public static synchronized void release(final Context aContext) {
		if (receiver != null) {
			aContext.getApplicationContext().unregisterReceiver(receiver);
			// Cleared so a later initialize registers again.
			receiver = null;
		}
	}
}
