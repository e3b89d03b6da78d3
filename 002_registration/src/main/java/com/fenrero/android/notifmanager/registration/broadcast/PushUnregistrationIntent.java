package com.fenrero.android.notifmanager.registration.broadcast;

import android.content.Intent;

/**
 * PushUnregistrationIntent is the intent which wraps an push unregistration from the provider.
 * 
 */
public class PushUnregistrationIntent extends Intent
{

	/**
	 * Action used when BasePushReceiver reports that GCM unregistered the device.
	 */
	public static final String ACTION_PUSH_UNREGISTRATION = "com.fenrero.android.notifmanager.registration.PushUnregistrationAction";

	private final String unregistrationId;

	/**
	 * Creates an intent with the id associated with the unregistration from the server.
	 * 
	 * @param anUnregistrationId
	 *            The id with which the client was unregistered from the server.
	 */
	public PushUnregistrationIntent(String anUnregistrationId)
	{
		super(ACTION_PUSH_UNREGISTRATION);
		this.unregistrationId = anUnregistrationId;
	}

	/**
	 * Returns the unregistrationId originally returned by the server.
	 * 
	 * @return the unregistrationId
	 */
	public String getRegistrationId()
	{
		// Returns the id given to the constructor, which may be blank; it is not checked the way
		// registration ids are.
		return unregistrationId;
	}

}
