package com.fenrero.android.notifmanager.registration;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.base.Preconditions;
import com.fenrero.android.log.Logger;
import com.fenrero.android.notifmanager.util.PushPreferences;
import com.fenrero.android.notifmanager.gcm.internal.GCMBaseIntentService;
import com.fenrero.android.notifmanager.registration.broadcast.PushRegistrationIntent;
import com.fenrero.android.notifmanager.registration.broadcast.PushUnregistrationIntent;

import org.apache.commons.lang.StringUtils;

/**
 * BasePushReceiver is the base intent service that receives notifications from GCM.
 * <p>
 * The application Manifest must declare a Service extending this class.
 * 
 * <i>Example</i>
 * 
 * <pre>
 * public class ExamplePushReceiver extends BasePushReceiver
 * {
 * 	{@literal @}Override
 * 	public String retrieveSenderId()
 * 	{
 * 		// Here put the sender id retrieval code.
 * 		return Constants.SENDER_ID;
 * 	}
 * 
 * 	{@literal @}Override
 * 	protected void onMessage(final Context context, final Intent intent)
 * 	{
 * 		// Here put the extracting messages with the intent and broadcast a notification with the proper message.
 * 		final String message = intent.getStringExtra("message");
 * 		// ...
 * 	}
 * }
 * </pre>
 * 
 * and in the AndroidManifest.xml
 * 
 * <pre>
 * {@literal <application}
 * 			... {@literal android:name}=".ExampleApplication" ...{@literal >}
 * 
 * 			<i>...</i>
 * 
 *             {@literal <service} {@literal android:name}="com.package.ExamplePushReceiver"
 *                     {@literal android:process}=":ExamplePushReceiver" {@literal />}
 * {@literal </application>}
 * </pre>
 */
public abstract class BasePushReceiver extends GCMBaseIntentService
{

	/**
	 * Extra keys under which a received push carries its message text and badge value.
	 */
	public static final String NOTIF_KEY_PUSH_MESSAGE = "message";
	public static final String NOTIF_KEY_PUSH_BADGE = "badge";

	/**
     * Tag used for logging.
     */
	private static final String LOG_TAG = BasePushReceiver.class.getSimpleName();

	/* Error codes maintained as protected static integers for use in error extras. */
	protected static final int DEFAULT_ERROR_CODE = 8000;
	/**
	 * GCM error codes map into the 5000 range, one per known error id; anything else falls back to
	 * DEFAULT_ERROR_CODE.
	 */
	protected static final int ERROR_ACCOUNT_MISSING = 5000;
	protected static final int ERROR_AUTHENTICATION_FAILED = 5001;
	protected static final int ERROR_INVALID_PARAMETERS = 5002;
	protected static final int ERROR_INVALID_SENDER = 5003;
	protected static final int ERROR_PHONE_REGISTRATION_ERROR = 5004;
	protected static final int ERROR_SERVICE_NOT_AVAILABLE = 5005;

	/**
	 * Called back from GCM library when registering/unregistering fails.
	 * 
	 * @see GCMBaseIntentService#onError(Context, String)
	 */
	@Override
	public final void onError(final Context aContext, final String aErrorId)
	{
		// The raw GCM error id is logged and also carried as the broadcast's error message, so
		// unmapped ids are still visible to listeners.
		Logger.e(LOG_TAG, "GCM failed with %s", aErrorId);

		// Starts at the fallback so an unmatched, empty or null error id still yields a code; the
		// constant is compared first, so a null id cannot throw here.
		int errorCode = DEFAULT_ERROR_CODE; // It's unknown or undocumented error.
		if ("ACCOUNT_MISSING".equals(aErrorId)) // Phone does not have any Google account.
		{
			errorCode = ERROR_ACCOUNT_MISSING;
		}
		else if ("AUTHENTICATION_FAILED".equals(aErrorId)) // Phone failed for the Google authentication.
		{
			errorCode = ERROR_AUTHENTICATION_FAILED;
		}
		else if ("INVALID_PARAMETERS".equals(aErrorId))
		{
			errorCode = ERROR_INVALID_PARAMETERS;
		}
		else if ("INVALID_SENDER".equals(aErrorId)) // Wrong sender id was specified.
		{
			errorCode = ERROR_INVALID_SENDER;
		}
		else if ("PHONE_REGISTRATION_ERROR".equals(aErrorId))
		{
			errorCode = ERROR_PHONE_REGISTRATION_ERROR;
		}
		else if ("SERVICE_NOT_AVAILABLE".equals(aErrorId))
		{
			errorCode = ERROR_SERVICE_NOT_AVAILABLE;
		}

		// Set error in intent and broadcast it.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
				new PushRegistrationIntent(errorCode, aErrorId));
	}

	/**
	 * Called back as soon as the phone unregistered itself with GCM.
	 * 
	 * @see GCMBaseIntentService#onUnregistered(Context, String)
	 */
	@Override
	protected void onUnregistered(final Context aContext, final String aRegId)
	{
		// Broadcast the unregistration locally.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
				new PushUnregistrationIntent(aRegId));
	}

	/**
	 * Called back as soon as the phone is registered to GCM.
	 * 
	 * @see GCMBaseIntentService#onRegistered(Context, String)
	 */
	@Override
	protected void onRegistered(final Context aContext, final String aRegId)
	{
		// GCM reporting success with a blank id is rejected here, so listeners of a SUCCESS intent
		// never see an empty registration id.
		Preconditions.checkArgument(StringUtils.isNotBlank(aRegId), "aRegistrationId can not be blank!");

		// Broadcast the registration id locally.
		LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(
				new PushRegistrationIntent(aRegId));
	}

	/**
	 * Returns the sender id stored in the preferences, or the one given by {@link #retrieveSenderId()} otherwise.
	 * 
	 * @see GCMBaseIntentService#getSenderIds(Context)
	 */
	@Override
	protected String[] getSenderIds(final Context aContext)
	{
		// The id stored by the factory wins over retrieveSenderId(), so the properties file takes
		// precedence over the subclass value once build() has run.
		if (PushPreferences.contains(aContext, "com.fenrero.android.notifmanager.SENDER_ID"))
		{
			return new String[] { PushPreferences.get(aContext, "com.fenrero.android.notifmanager.SENDER_ID") };
		}
		else
		{
			// Only reached before the factory has stored an id, for example when GCM calls back
			// before build() in this process.
			return new String[] { retrieveSenderId() };
		}
	}

	/**
	 * Returns a senderId, used when none is stored in the preferences.
	 * 
	 * @return the senderId
	 */
	public abstract String retrieveSenderId();

}
