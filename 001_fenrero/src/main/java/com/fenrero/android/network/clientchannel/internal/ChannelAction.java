package com.fenrero.android.network.clientchannel.internal;

import com.google.common.base.Preconditions;

/**
 *
 * Action published to internal channel to dispatch actions which have to be handled on the network thread. 
 *
 */
final class ChannelAction
{
	/**
	 *
	 * Action type.
	 *
	 */
	public enum Action
	{
		NOOP,
		CONNECT, 
		WRITE, 
		DISCONNECT, 
		CHECK_IDLE_OR_DISCONNECTED, 
		/**
		 * Actions are handled on the network thread.
		 */
		CLOSE;
	}
	
	/**
	 * Shared instances for actions that carry no payload; compare them by getAction() rather than
	 * by identity.
	 */
	public static final ChannelAction CONNECT = new ChannelAction(Action.CONNECT);	
	public static final ChannelAction DISCONNECT = new ChannelAction(Action.DISCONNECT);
	public static final ChannelAction CHECK_IDLE_OR_DISCONNECTED = new ChannelAction(Action.CHECK_IDLE_OR_DISCONNECTED);
	public static final ChannelAction CLOSE = new ChannelAction(Action.CLOSE);

	private final Action action;
	private final Object payload;

	/**
	 * Create a new Action without a payload object.
	 * @param action
	 */
	private ChannelAction(Action action)
	{
		this.action = action;
		this.payload = null;
	}

	/**
	 * Create new action.
	 * @param action
	 * @param aPayload
	 */
	public ChannelAction(Action action, Object aPayload)
	{
		Preconditions.checkNotNull(aPayload);
		this.action = action;
		this.payload = aPayload;
	}

	/**
	 * Action type.
	 */
	public final Action getAction()
	{
		return this.action;
	}

	/**
	 * Attached payload object or null.
	 */
	public final Object getPayload()
	{
		return this.payload;
	}
}
