/*
 * Turns the base channel's session events into local broadcasts, delivers decoded incoming
 * messages to the subscriptions whose selector equals the message type, and sends outgoing
 * messages and requests. Incoming messages reach processMessage from the base class, which posts
 * each listener call to the Handler, so listeners run on the thread whose Looper the Handler was
 * bound to when this object was built. Outgoing messages pass through a ClientMessageSender built
 * for each call on the base class's shared queues and codec, and requests go through the
 * RequestManager. The subscription set is shared between registration, unregistration and
 * dispatch, and each of these loops walks a copy of it.
 */
package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.content.Context;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.fenrero.android.broadcast.ClientChannelIntent;
import com.fenrero.android.broadcast.ClientUpdateIntent;
import com.fenrero.android.log.Logger;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.Message;
import com.fenrero.android.network.clientchannel.MessageImpl;
import com.fenrero.android.network.clientchannel.MessageListener;
import com.fenrero.android.network.request.Request;
import com.fenrero.android.network.request.internal.RequestDispatcher;
import com.fenrero.android.network.request.internal.RequestManager;
import com.fenrero.codec.ValueCodec;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * ClientChannel implementation that can send and receive messages and requests.<br>
 * <p>For more details on client channel decoding contexts: {@link ClientChannel}
 */
public final class ClientChannelImpl extends AbstractClientChannel implements InternalClientChannel
{

   /** The immediate request sender */
   private final RequestDispatcher requestSender;

   /**
    * Contains the internal subscriptions associated to this client channel.
    */
   private final Set<Subscription<?>> subscriptions = Collections.synchronizedSet(Sets.<Subscription<?>>newHashSet());

   /** Contains the runnable that will be asynchronously run on main thread. */
   private final Handler handler = new Handler();

   /** The resolver used to register custom messages to this client channel */
   private final InternalResolver resolver;

   /**
    * Creates a client channel.
    * 
    * @param anApplicationContext the application context
    * @param aServerUrl the server url in the format <code>protocol://hostname:port</code>.
    * @param aUserInfoMap the map used to identify the current user with the service. Cannot be null
    * @param aDecodeContext the decoder resolver to use on the client channel
    * @param aMessageCoder the message coder used to encode or decode a message
    */
   public ClientChannelImpl(final Context anApplicationContext,
                            final String aServerUrl,
                            final Map<String, String> aUserInfoMap,
                            final InternalResolver aDecodeContext,
                            final ValueCodec aMessageCoder)
   {
      // guaranteed messages by default
      super(anApplicationContext, aServerUrl, aUserInfoMap, aMessageCoder, aDecodeContext);
      checkNotNull(this, "aClientChannel cannot be null");
      // The request manager is built after super returns, so it gets a fully constructed base
      // channel, and it is given guaranteed delivery as its mode.
      requestSender = new RequestManager(this, DeliveryMode.GUARANTEED_DELIVERY);
      // This is the same object handed to super as the decode context, so classes registered
      // through addSerializables are seen by the decoding the base class does on each received
      // message.
      this.resolver = checkNotNull(aDecodeContext, "aResolver cannot be null");
   }

   /*======================================================================================
    * Overrides
    *====================================================================================*/

   @Override
   protected final void processMessage(final String aDestination,
                                       final Object aMessage,
                                       final long aTtl,
                                       final boolean isGuaranteeddelivery)
   {
      // If no subscription matches the message type, only a warning is printed out and the message is ignored.
      final Message<Object> lMessage = new MessageImpl<Object>(aDestination, aMessage, aTtl, isGuaranteeddelivery);
      checkNotNull(lMessage, "aMessage cannot be null");
      boolean lHasListener = false;
      // The loop walks a snapshot, so subscriptions added or removed while it runs are not seen
      // until the next message. The match is exact string equality: two subscriptions with
      // selector "chat" and a message of type "chat" post two runnables that share the same
      // message object.
      for (final Subscription<?> matching : ImmutableSet.copyOf(subscriptions))
      {
         // For all subscriptions
         if (matching.getMessageSelector().equals(lMessage.getType()))
         {
            lHasListener = true;
            // The listener is not called here but later, on the Handler's thread, so a listener
            // unsubscribed after this post may still receive this one message.
            handler.post(new Runnable()
            {
               @SuppressWarnings("unchecked")
               public void run()
               {
                  ((MessageListener<Object>) matching.getListener()).messageReceived(lMessage);
               }
            });
         }
      }

      // An unmatched message is only logged and dropped; for a guaranteed message the base class
      // has already acknowledged it before decoding.
      if (!lHasListener)
      {
         Logger.w("ClientChannel", "No receiver waiting for %s", lMessage);
      }
   }

   @Override
   protected final void sessionOpened(String aSessionId, String aNotificationInfos)
   {
      Logger.i("ClientChannel", "sessionOpened(sessionId=%s)", aSessionId);
      // A non-empty notification string is parsed as Title|Message|URL and broadcast as a
      // non-critical update before SESSION_OPENED. A string without exactly three parts throws
      // here, so neither the SESSION_OPENED broadcast nor the base class's following
      // sessionConnected call is reached.
      if (!StringUtils.isEmpty(aNotificationInfos))
      {
         sendUpdateNotification(aNotificationInfos, false);
      }

      LocalBroadcastManager.getInstance(context)
                           .sendBroadcast(new ClientChannelIntent(this, ClientChannelIntent.ClientChannelState.SESSION_OPENED));
   }

   /**
    * The base class calls this after every ready message, including reconnections to the same
    * session, while sessionOpened runs only when the session id changes.
    */
   @Override
   public final void sessionConnected()
   {
      Logger.i("ClientChannel", "connected");
      LocalBroadcastManager.getInstance(context).sendBroadcast(new ClientChannelIntent(this, ClientChannelIntent.ClientChannelState.CONNECTED));
   }

   /**
    * The base class reaches this from disconnect, disconnected and closed, and each of these first
    * clears its connected state, so a lost session broadcasts DISCONNECTED once.
    */
   @Override
   protected final void sessionDisconnected()
   {
      Logger.i("ClientChannel", "disconnected");
      LocalBroadcastManager.getInstance(context)
                           .sendBroadcast(new ClientChannelIntent(this, ClientChannelIntent.ClientChannelState.DISCONNECTED));
   }

   @Override
   protected final void sessionRejected(int aRejectCode, String aRejectMessage)
   {
      // Code 10 is handled apart: its reject text is parsed as a critical update notification,
      // automatic reconnection is turned off on both the channel and the current connection, and
      // no REJECTED broadcast is sent. Any other code broadcasts REJECTED with the code and the
      // reason as extras.
      if (aRejectCode == 10)
      {
         sendUpdateNotification(aRejectMessage, true);
         // no reconnect with invalide version state
         this.setAutoReconnect(false);
      }
      else
      {
         Map<String, Object> extras = Maps.newHashMap();
         extras.put("RejectCode", aRejectCode);
         extras.put("RejectMessage", aRejectMessage);

         LocalBroadcastManager.getInstance(context)
                              .sendBroadcast(new ClientChannelIntent(this,
                                                                     ClientChannelIntent.ClientChannelState.REJECTED,
                                                                     extras));
      }
   }

   /*======================================================================================
    * Public Methods
    *====================================================================================*/

   @Override
   public final <T> MessageSender<T> createSender(DeliveryMode aDeliveryMode)
   {
      // A new sender is built on every call, but all of them write to the same two queues owned by
      // the base class, so message order is kept by the queues and not by the sender.
      return new ClientMessageSender<T>(aDeliveryMode, messageCodec, immediateQueue, guaranteedQueue, decodeContext);
   }

   @Override
   public final <T> Subscription<T> createSubscription(String aMessageType)
   {
      // New subscription added to the list of internal subscriptions.
      Subscription<T> lSubscription = new SubscriptionImpl<T>(aMessageType, this);
      // No duplicate check: registering the same listener twice for one destination adds two
      // subscriptions, and each matching message is then delivered to it twice.
      subscriptions.add(lSubscription);
      return lSubscription;
   }

   @Override
   public final void sendMessage(Message<?> aMessage)
   {
      // Defaults are guaranteed delivery with a TTL of 0.
      this.sendMessage(aMessage, DeliveryMode.GUARANTEED_DELIVERY, 0);
   }

   @Override
   public final void sendMessage(Message<?> aMessage, DeliveryMode aDeliveryMode, long aTtl)
   {
      this.createSender(aDeliveryMode).sendWithDelivery(aMessage, aDeliveryMode, aTtl);
   }

   @Override
   public final <T> void sendMessage(String like, T message)
   {
      this.sendMessage(like, message, DeliveryMode.GUARANTEED_DELIVERY, 0);
   }

   @Override
   public final <T> void sendMessage(String like, T message, DeliveryMode aDeliveryMode, long aTtl)
   {
      // The guaranteed flag follows the delivery mode, so NOT_GUARANTEED_DELIVERY gives a message
      // whose flag is false.
      MessageImpl<T> lMessage = new MessageImpl<T>(like, message, aTtl, aDeliveryMode == DeliveryMode.GUARANTEED_DELIVERY);
      // A positive TTL with non-guaranteed delivery only triggers this warning; the TTL is still
      // passed on to the sender unchanged.
      if (aDeliveryMode == DeliveryMode.NOT_GUARANTEED_DELIVERY && aTtl > 0)
      {
         Logger.w("ClientChannel", "Message will be sent with NO GUARANTEED DELIVERY. TTL will be ignored.");
      }
      this.createSender(aDeliveryMode).sendWithDelivery(lMessage, aDeliveryMode, aTtl);
   }

   @Override
   public final void registerMessageProcessor(String aDestination, MessageListener<? extends Object> aMessageListener)
   {
      Subscription<Object> msg = this.createSubscription(aDestination);
      // The unchecked cast lets one listener type serve any payload; a listener expecting another
      // payload type fails only when a message is delivered to it.
      msg.setListener((MessageListener<Object>) aMessageListener);
   }

   @Override
   public final void unregisterMessageProcessor(String aDestination, MessageListener<? extends Object> aMessageListener)
   {
      // Listeners are matched by identity, not equals, and every subscription with that
      // destination and listener is unsubscribed, including duplicates.
      for (final Subscription<?> subscription : ImmutableList.copyOf(subscriptions))
      {
         if (subscription.getMessageSelector().equals(aDestination) && subscription.getListener() == aMessageListener)
         {
            subscription.unsubscribe();
         }
      }
   }

   @Override
   public final void unregisterForAllMessageTypesMessageProcessor(MessageListener<?> aMessageListener)
   {
      for (final Subscription<?> subscription : ImmutableList.copyOf(subscriptions))
      {
         // Same identity match as above, but across every destination, so one call removes all the
         // listener's subscriptions.
         if (subscription.getListener() == aMessageListener)
         {
            subscription.unsubscribe();
         }
      }
   }

   @Override
   public final <Q, R> int sendRequest(Request<Q, R> aRequest, Request.Callback<Q, R> aRequestCallback)
   {
      // The same 20000 value is passed both as the request timeout and as the TTL, with guaranteed
      // delivery.
      return requestSender.sendRequest(aRequest,
                                       aRequestCallback,
                                       20000L,
                                       DeliveryMode.GUARANTEED_DELIVERY,
                                       20000L);
   }

   @Override
   public final <Q, R> int sendRequest(Request<Q, R> aRequest, Request.Callback<Q, R> aRequestCallback, long aRequestTimeout)
   {
      // The TTL is set equal to the caller's timeout, so a request with a 5000 timeout also gets a
      // TTL of 5000.
      return this.sendRequest(aRequest,
                              aRequestCallback,
                              aRequestTimeout,
                              DeliveryMode.GUARANTEED_DELIVERY,
                              aRequestTimeout);
   }

   @Override
   public final <Q, R> int sendRequest(Request<Q, R> aRequest,
                                       Request.Callback<Q, R> aRequestCallback,
                                       long aRequestTimeout,
                                       DeliveryMode aDeliveryMode,
                                       long aTtl)
   {
      return requestSender.sendRequest(aRequest, aRequestCallback, aRequestTimeout, aDeliveryMode, aTtl);
   }

   @Override
   public final void cancelRequest(final int aRequestId)
   {
      requestSender.cancelRequest(aRequestId);
   }

   @Override
   public final void removeSubscription(Subscription<?> aSubscription)
   {
      subscriptions.remove(aSubscription);
   }

   @Override
   public final void addSerializables(BiMap<String, Class<?>> aSerializables)
   {
      checkNotNull(aSerializables, "aSerializables cannot be null");
      // Each name and class pair is registered one by one with the resolver; an exception part way
      // through leaves the earlier entries registered.
      for (Map.Entry<String, Class<?>> lEntry : aSerializables.entrySet())
      {
         resolver.registerClass(lEntry.getKey(), lEntry.getValue());
      }
   }

   @Override
   public final Map<String, String> getUserInfos()
   {
      // Returns the live map the base class sends at authentication, so changes made through it
      // apply to the next StatusMessage.
      return userInfos;
   }

   @Override
   public final String getServerUrl()
   {
      return serverUrl;
   }

   /**
    * Sends a broadcast intent that informs the upper layers that the client needs to be updated.
    * 
    * @param aRejectMessage
    */
   private void sendUpdateNotification(String aRejectMessage, boolean critical)
   {
      // [Notification Message]
      // <Title>|<Message>|<URL>
      checkNotNull(aRejectMessage);

      // commons-lang split treats adjacent separators as one and drops empty tokens, so "T||U"
      // yields two parts and fails the check below, while "T|M|U" yields exactly three.
      String[] notifParams = StringUtils.split(aRejectMessage, '|');

      checkState(notifParams.length == 3,
                 "Server rejection reason does not contains the requested (3) number of elements:%s",
                 notifParams.length);

      String title = notifParams[0];
      String message = notifParams[1];
      String url = notifParams[2];
      checkArgument(!StringUtils.isEmpty(title), "The title of the notification cannot be empty.");
      checkArgument(!StringUtils.isEmpty(message), "The message of the notification cannot be empty.");
      checkArgument(!StringUtils.isEmpty(url), "The url of the notifiaction cannot be empty.");

      // The critical flag is true when this comes from a code 10 reject and false when it comes
      // from a notification at session opening.
      LocalBroadcastManager.getInstance(context).sendBroadcast(new ClientUpdateIntent(title, message, url, critical));

   }

}
