package com.fenrero.android.network.clientchannel.internal;

import com.fenrero.android.network.clientchannel.ClientChannel;

/**
 * Internal interface defining a client channel implementation.
 * <p>
 * This interface is meant to be used by other classes of the framework.
 * 
 */
public interface InternalClientChannel extends ClientChannel
{

   /**
    * Creates a message sender.
    * 
    * @param aDeliveryMode the mode used to deliver the future messages
    */
   <T> MessageSender<T> createSender(DeliveryMode aDeliveryMode);

   /**
    * Creates a new internal subscription to register and handle the reception of a type of message or request.
    * 
    * @param aMessageOrRequestType The type of message or request to handle
    * @return A message or request receiver for the given type
    */
   <T> Subscription<T> createSubscription(String aMessageOrRequestType);

   /**
    * Remove an existing subscription from the list of handled subscriptions.
    * 
    * @param aSubscription
    */
   void removeSubscription(Subscription<?> aSubscription);

}
