package com.fenrero.android.network.clientchannel;

import com.google.common.collect.BiMap;
import com.fenrero.android.network.request.Request;

import java.util.Map;

/**
 * This class represents a channel to a server. It provides all the network communication functionalities
 * 
 */
public interface ClientChannel {

	/**
	 * Tries to connect to the previously specified client channel. Once this
	 * method has been called, the machine will attempt to reconnect
	 * automatically if the connection is broken by external factors.
	 * <p>
	 * To disable this automatic reconnection feature, please call
	 * {@link #disconnect} explicitly.
	 * 
	 */
	void connect();

	/**
	 * Disables the automatic reconnection feature if it was activated and
	 * disconnects this machine from the network
	 */
	void disconnect();

	/**
	 * Checks if this machine is currently connected to the network
	 * 
	 * @return <code>true</code> is the machine is connected to the network,
	 *         <code>false</code> otherwise
	 */
	boolean isConnected();

	/**
	 * Setup the client so that it will try to reconnect automatically when the connection fails.
	 * After a connection failure, this setting can be changed and commit without problem.
	 *
	 * @param aAutoReconnect
	 *            <code>true</code> is the client must try to reconnect itself
	 *            automatically
	 */
	void setAutoReconnect(boolean aAutoReconnect);

	/**
	 * Allows to provide additional user informations to the channel. If this
	 * method is not called, the channel will have its defaults user
	 * informations.
	 * 
	 * @param aMapOfUserInfos
	 *            A map mapping mapping the user information id to a string
	 */
	void addUserInfos(Map<String, String> aMapOfUserInfos);

	/**
	 * REgisters serializables classes, which will be involved in requests's serialization
	 * 
	 * @param aSerializables
	 *            The map of serializables mapping the alias to the sbmitted
	 *            class
	 */
	void addSerializables(BiMap<String, Class<?>> aSerializables);

	/**
	 * Sends a message to a specific type over the channel. The message type must be a valid type
	 * as declared on the server.
	 * 
	 * @param aMessage
	 *            The message to submit. The type of the message should be the
	 *            name of the type declared on the server.
	 */
	void sendMessage(Message<?> aMessage);

	/**
	 * Sends a message to a specific type over the channel. The message type must be a valid type
	 * as declared on the server.
	 * 
	 * @param aMessage
	 *            The message to submit. The type of the message should be the
	 *            name of the type declared on the server.
	 * @param aDeliveryMode
	 *            The mode of the delivery
	 * @param aTimeToLive
	 *            The time in milliseconds before there is no guarantee the
	 *            message will be delivered. This time is not taken into account
	 *            when the delivery mode is
	 *            {@link DeliveryMode#GUARANTEED_DELIVERY}.
	 */
	void sendMessage(Message<?> aMessage, DeliveryMode aDeliveryMode, long aTimeToLive);

	/**
	 * Sends a message over the channel. The message type is sent the already registered types by the user,
	 *
	 * @param aMessageType
	 *            The type of the message to submit to the client.
	 * @param aMessageContent
	 *            The content of the message. May not be null.
	 */
	<T> void sendMessage(final String aMessageType, final T aMessageContent);

	/**
	 * Sends a message over the channel. The message type is sent the already registered types by the user,
	 *
	 * @param aMessageType
	 *            The type of the message to submit to the client.
	 * @param aMessageContent
	 *            The content of the message. May not be null.
	 * @param aDeliveryMode
	 *            The mode of the delivery
	 * @param aTimeToLive
	 *            The time in milliseconds before there is no guarantee the
	 *            message will be delivered. This time is not taken into account
	 *            when the delivery mode is
	 *            {@link DeliveryMode#GUARANTEED_DELIVERY}.
	 */
	<T> void sendMessage(final String aMessageType, final T aMessageContent, DeliveryMode aDeliveryMode, long aTimeToLive);


	/**
	 * Send a request to a specific type over the channel. The content must be serializable
	 * 
	 * @param aRequest
	 *            The request to send to the server
	 * @param aCallback
	 *            The callback to notify of the request result
	 * @return The request id of the sent request
	 */
	<Q, R> int sendRequest(Request<Q, R> aRequest, Request.Callback<Q, R> aCallback);

	/**
	 * Send a request to a specific type over the channel. The content must be serializable
	 * 
	 * @param aRequest
	 *            The request to send to the server
	 * @param aCallback
	 *            The callback to notify of the request result
	 * @param aResponseTimeout
	 *            The time after which we can consider the request has failed if we don't have
	 *            any response
	 * @return The request id of the sent request
	 */
	<Q, R> int sendRequest(Request<Q, R> aRequest, Request.Callback<Q, R> aCallback, long aResponseTimeout);

	/**
	 * Send a request to a specific type over the channel. The content must be serializable
	 * 
	 * @param aRequest
	 *            The request to send to the server
	 * @param aCallback
	 *            The callback to notify of the request result
	 * @param aResponseTimeout
	 *            The time after which we can consider the request has failed if we don't have
	 *            any response
	 * @param aDeliveryMode
	 *            The mode of the delivery
	 * @param aTimeToLive
	 *            The time in milliseconds allowed for the request to be
	 *            processed by the server
	 * @return The request id of the sent request
	 */
	<Q, R> int sendRequest(Request<Q, R> aRequest, Request.Callback<Q, R> aCallback, long aResponseTimeout, DeliveryMode aDeliveryMode,
			long aTimeToLive);

	/**
	 * Cancels a request for a certain id
	 *
	 * @param aRequestId
	 *            The identifier of the request to cancel
	 */
	void cancelRequest(int aRequestId);

	/**
	 * Registers a message listener for a certain type
	 * 
	 * @param aType
	 *            The type of the message the listener is interested in
	 * @param aListener
	 *            The message listener
	 */
	void registerMessageProcessor(String aType, MessageListener<? extends Object> aListener);

	/**
	 * Unregisters a message listener for a certain type
	 * 
	 * @param aType
	 *            The type of the message the listener is interested in
	 * @param aListener
	 *            The message listener
	 */
	void unregisterMessageProcessor(String aType, MessageListener<? extends Object> aListener);

	/**
	 * Unregisters a message listener for all message types
	 *
	 * @param aListener
	 *            The message listener to unregister
	 */
	void unregisterForAllMessageTypesMessageProcessor(MessageListener<?> aListener);

	/**
	 * Returns  user informations previously given to this channel
	 *
	 * @return a Map made of user infromations mapping their id to their corresponding String value
	 **/
	Map<String, String> getUserInfos();
	
	/**
	 * Return the server url
	 * 
	 * @return url;
	 */
	String getServerUrl();

	/**
	 * Delivery choice for sendMessage and sendRequest. With GUARANTEED_DELIVERY the time to live
	 * is ignored.
	 */
	enum DeliveryMode {
		GUARANTEED_DELIVERY, NOT_GUARANTEED_DELIVERY
	}
}
