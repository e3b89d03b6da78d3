package com.fenrero.android.notifmanager.registration.broadcast;

import android.content.Intent;

/**
 * PushRegistrationIntent is the intent which wraps a push registration result from the provider.
 * 
 */
public class PushRegistrationIntent extends Intent
{

	/**
	 * The different states a push registration can be found in after it has been received.
	 */
	public static enum PushRegistrationState
	{
		/**
		 * SUCCESS carries a registration id; ERROR carries an error code and message.
		 */
		SUCCESS, ERROR;
	}

	/**
	 * Shared action for both outcomes; receivers must check getPushRegistrationState to tell them
	 * apart.
	 */
	public static final String ACTION_PUSH_REGISTRATION = "com.fenrero.android.notifmanager.registration.PushRegistrationAction";

	private final int errorCode;

	private final String errorMessage;

	private final PushRegistrationState state;

	private final String registrationId;

	/**
	 * Creates an error intent with an error code and an error message.
	 * 
	 * @param anErrorCode
	 *            The error code associated with the error returned by server.
	 * @param anErrorMessage
	 *            The description of the error returned by the server.
	 */
	public PushRegistrationIntent(final int anErrorCode, final String anErrorMessage)
	{
		super(ACTION_PUSH_REGISTRATION);
		this.state = PushRegistrationState.ERROR;
		this.registrationId = null;
		this.errorCode = anErrorCode;
		this.errorMessage = anErrorMessage;
	}

	/**
	 * Creates a success intent with a registration id.
	 * 
	 * @param aRegistrationId
	 *            The registrationId for a successful registration to the server.
	 */
	public PushRegistrationIntent(String aRegistrationId)
	{
		super(ACTION_PUSH_REGISTRATION);
		this.state = PushRegistrationState.SUCCESS;
		this.registrationId = aRegistrationId;
		// -1 marks "no error" on success; error codes from BasePushReceiver are always 5000 or
		// above.
		this.errorCode = -1;
		this.errorMessage = null;
	}

	/**
	 * Returns the push registration state.
	 * 
	 * @return the registrationState
	 */
	public PushRegistrationState getPushRegistrationState()
	{
		return state;
	}

	/**
	 * Returns the error code. It is only set if the registration failed.
	 * 
	 * @return the errorCode
	 */
	public int getErrorCode()
	{
		return errorCode;
	}

	/**
	 * Returns the error message. It is only set if the registration failed.
	 * 
	 * @return the errorMessage
	 */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * Returns the registrationId returned by server. It is only set if the registration state is a success.
	 * 
	 * @return the registrationId
	 */
	public String getRegistrationId()
	{
		return registrationId;
	}

}
