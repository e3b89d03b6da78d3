package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static org.apache.commons.lang.StringUtils.isNotBlank;

import android.content.Context;

import com.fenrero.android.log.Logger;
import com.fenrero.protocol.buffer.NioBuffer;
import com.fenrero.codec.ClassNameMapper;
import com.fenrero.codec.ValueCodec;
import com.fenrero.protocol.message.type.AppMessage;
import com.fenrero.protocol.message.type.HeartbeatMessage;
import com.fenrero.protocol.message.type.Message2;
import com.fenrero.protocol.message.type.ReadyMessage;
import com.fenrero.protocol.message.type.RejectMessage;
import com.fenrero.protocol.message.type.StatusMessage;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Abstract internal class supporting basic session logic.
 * <p />
 * It's used to derive other client channel implementations.<br/>
 * The main purpose of this class is to decouple communication code from implementation.
 * 
 */
public abstract class AbstractClientChannel implements ConnectionListener
{
   /**
    * Runs once when the class loads and sets a JVM-wide property, so IPv4 addresses are preferred
    * for every socket in the process, not only for this channel.
    */
   static
   {
      System.setProperty("java.net.preferIPv6Addresses", "false");
   }

   /** The application context */
   protected final Context context;

   /** The value codec encoding/decoding messages for this client channel */
   protected final ValueCodec messageCodec;

   /** The decode context */
   protected final ClassNameMapper decodeContext;

   /** The queue managing guaranteed-delivery messages */
   protected final AcknowledgedQueue guaranteedQueue;

   /** The queue for the immediate priority send and request messages */
   protected final SendQueue immediateQueue;

   /** The socket connection. */
   private SocketConnection connection;

   /** Allow automated connection management */
   private boolean autoReconnect;

   /** The uuid identifying the client on the network */
   private String uuid;

   /** Internal data: contains the server url */
   protected final String serverUrl;

   /** Internal data: contains custom user authentication informations */
   protected Map<String, String> userInfos;

   /** Internal data: contains the reference count */
   private final AtomicInteger connectionCount;

   /** Internally store started state */
   private final AtomicBoolean started;

   /** Internally store connection state */
   private final AtomicBoolean connected;

   /**
    * Creates an abstract client channel.
    * 
    * @param anApplicationContext The application context
    * @param aServerUrl The server url to connect to, in protocol://hostname:port format
    * @param aUserInfoMap The map used to identify the current user with the service. Cannot be null
    * @param aMessageCoder the message coder used to encode or decode a message
    * @param aDecodeContext the decode context contains all the available decodable messages
    */
   public AbstractClientChannel(final Context anApplicationContext,
                                final String aServerUrl,
                                final Map<String, String> aUserInfoMap,
                                final ValueCodec aMessageCoder,
                                final ClassNameMapper aDecodeContext)
   {
      // Delegates with a fresh reliable queue and immediate queue, so every channel built this way
      // owns its own queues.
      this(anApplicationContext,
           aServerUrl,
           aUserInfoMap,
           aMessageCoder,
           aDecodeContext,
           new ReliableMessageQueue(),
           new ImmediateSendQueue());
   }

   /**
    * Creates an abstract client channel.
    * One reserved for UT use.
    */
   protected AbstractClientChannel(final Context anApplicationContext,
                                   final String aServerUrl,
                                   final Map<String, String> aUserInfoMap,
                                   final ValueCodec aMessageCoder,
                                   final ClassNameMapper aDecodeContext,
                                   final AcknowledgedQueue aGuaranteedDeliveryQueue,
                                   final SendQueue aImmediateSendQueue)
   {
      // Codec and decode context are not checked here, so a null codec only fails later, when the
      // first application message is decoded.
      checkNotNull(anApplicationContext, "anApplicationContext can not be null");
      checkArgument(isNotBlank(aServerUrl), "aServerUrl can not be blank");
      checkNotNull(aUserInfoMap, "aUserInfoMap can not be null");
      checkNotNull(aGuaranteedDeliveryQueue, "aGuaranteedDeliveryQueue cannot be null");
      checkNotNull(aImmediateSendQueue, "aImmediateSendQueue cannot be null");

      serverUrl = aServerUrl;
      // The caller's map is kept rather than copied, so addUserInfos and later changes by the
      // caller both show up in the next status message.
      userInfos = aUserInfoMap;
      context = anApplicationContext;
      messageCodec = aMessageCoder;
      decodeContext = aDecodeContext;
      guaranteedQueue = aGuaranteedDeliveryQueue;
      immediateQueue = aImmediateSendQueue;
      autoReconnect = true;
      connectionCount = new AtomicInteger(0);
      // An empty uuid means no session has been opened yet; the ready-message handler tests for
      // exactly this value.
      uuid = "";
      started = new AtomicBoolean(false);
      connected = new AtomicBoolean(false);
   }

   /**
    * Connects the client channel.
    * Opens the socket channel. If client is not already started.
    */
   public void connect()
   {
      // The count goes up on every call, even when already started, so each connect needs a
      // matching disconnect before the channel really stops.
      connectionCount.incrementAndGet();

      // Only the call that switches started from false to true opens the socket; concurrent or
      // repeated calls just add to the count.
      if (started.compareAndSet(false, true))
      {
         Logger.d(AbstractClientChannel.class.getSimpleName(), "OnConnect START");
         if (connection == null)
         {
            // Create connection object to connect to the service at the configured address
            connection = new ConnectionHandler(context, serverUrl, this);
         }
         // The current autoReconnect value is pushed on each start, so a setAutoReconnect made
         // while stopped takes effect at the next connect.
         connection.setAutoReconnect(autoReconnect);
         connection.open();
      }
      else
      {
         Logger.d(AbstractClientChannel.class.getSimpleName(), "Channel is already connected");
      }
   }

   /**
    * Disconnects the client channel from the service.
    */
   public void disconnect()
   {
      // Teardown runs only when the count drops to exactly zero; an extra disconnect makes it
      // negative and later connects will not reach zero again.
      if (connectionCount.decrementAndGet() == 0)
      {
         if (started.compareAndSet(true, false))
         {
            // Queues are flushed before the connection is released, so pending messages are dealt
            // with while the socket still exists.
            guaranteedQueue.flush();
            immediateQueue.flush();

            if (connection != null)
            {
               // Cleared before the release, so the handler's closed() call finds neither and the
               // listeners hear of this disconnect once.
               final SocketConnection lConnection = connection;
               connected.set(false);
               connection = null;
               lConnection.release();
               // Listeners are told of the disconnect even if the session never reached the
               // connected state.
               this.sessionDisconnected();
            }
         }
      }
   }

   /**
    * Checks if the client channel is currently connected.
    * 
    * @return true if connected
    */
   public boolean isConnected()
   {
      return connected.get();
   }

   /**
    * Checks if the client channel is currently started.<br>
    * A started client channel will automatically reconnect if the connection is lost.
    * 
    * @return true if started
    */
   public boolean isStarted()
   {
      return started.get();
   }

   /*======================================================================================
    * ConnectionListener interface
    *====================================================================================*/

   @Override
   public void connected(SocketConnection source)
   {
      // Callbacks from a stale connection object, or arriving after a stop, are ignored so they
      // cannot start authentication on a dead channel.
      if (started.get() && source == connection)
      {
         Logger.d("SocketListener", "connected");
         // Start authentication.
         source.send(new StatusMessage(Message2.PROTOCOL_VERSION, uuid, guaranteedQueue.getExpectedSequence(), userInfos));
      }
   }

   @Override
   public void disconnected(SocketConnection source)
   {
      Logger.d("SocketListener", "disconnected");
      if (source == connection)
      {
         // The compare-and-set makes sure the flush and the sessionDisconnected notification
         // happen once per session, even if disconnected and closed both arrive.
         if (connected.compareAndSet(true, false))
         {
            guaranteedQueue.flush();
            immediateQueue.flush();

            this.sessionDisconnected();
         }
      }
   }

   @Override
   public void closed(SocketConnection source)
   {
      Logger.d(AbstractClientChannel.class.getSimpleName(), "ClientChannel is closed");
      // Same guard as in disconnected, but without flushing the queues.
      if (source == connection)
      {
         if (connected.compareAndSet(true, false))
         {
            this.sessionDisconnected();
         }
      }
      if (source == connection)
      {
         // Dropping the reference makes the next connect build a new ConnectionHandler instead of
         // reusing a closed one.
         connection = null;
      }
   }

   @Override
   public final void idle(SocketConnection source, ConnectionListener.IdleStatus aStatus)
   {
      checkNotNull(aStatus, "aStatus cannot be null");
      // Throws for events from any connection other than the current one, including after
      // disconnect has cleared it.
      checkState(source == connection, "idle called for an invalid connection");
      Logger.d("SocketListener", "idle");
      switch (aStatus)
      {
         case READ_IDLE:
            //Server is remaining silent too long.
            //check if socket associated to the authentication process has timed out.
            if (this.isStarted())
            {
               // Started but not connected means a status message was sent and no ready or reject
               // came back within the read timeout.
               if (!this.isConnected())
               {
                  // Authentication has timed out. Disconnect if it has.
                  Logger.w(AbstractClientChannel.class.getSimpleName(), "channelIdle(READER_IDLE). Authentication timed-out: disconnect.");
                  connection.disconnect();
               }
            }
            return;
         case WRITE_IDLE:
            // Send a heartbeat message when no message is sent during one keepAlive period of time:
            if (this.isConnected())
            {
               // The heartbeat carries the expected sequence, so every heartbeat also acknowledges
               // what has been received so far.
               HeartbeatMessage lHeartbeat = new HeartbeatMessage(guaranteedQueue.getExpectedSequence());
               Logger.i(AbstractClientChannel.class.getSimpleName(), "channelIdle(WRITER_IDLE). Send %s", lHeartbeat);
               connection.send(lHeartbeat);
            }
            return;
         default:
            // Any new IdleStatus value must get its own case here, or it ends in this exception.
            throw new IllegalStateException("Unknown Idle status.");
      }
   }

   @Override
   public final void messageReceived(SocketConnection source, Message2 aMessage)
   {
      checkNotNull(aMessage, "aMessage cannot be null");
      // Unlike connected and disconnected, this throws rather than ignoring messages from a stale
      // connection.
      checkState(source == connection, "messageReceived called for an invalid connection");
      Logger.d("SocketListener", "Received %s", aMessage);
      if (aMessage instanceof ReadyMessage)
      {
         connected(connection, (ReadyMessage) aMessage);
      }
      else if (aMessage instanceof RejectMessage)
      {
         // Server has rejected the connection: disconnect.
         RejectMessage lReject = (RejectMessage) aMessage;
         checkNotNull(lReject, "aReject cannot be null");
         int lErrorCode = lReject.getErrorCode();
         String lInfo = lReject.getInfo();
         Logger.i(AbstractClientChannel.class.getSimpleName(), "rejected (errorCode=%s, reason=%s)", lErrorCode, lInfo);

         // For TRY_LATER the session is not reported as rejected; the channel only disconnects,
         // which leaves room for a retry. Any other reject ends this connection's retries; the
         // next connect() starts them again.
         if (lErrorCode != RejectMessage.ErrorCode.TRY_LATER.ordinal())
         {
            sessionRejected(lErrorCode, lInfo);
            connection.setAutoReconnect(false);
         }
         // auto reconnect is set to false before disconnecting
         // otherwise autoreconnect is not taken in to account
         if (connection != null)
         {
            connection.disconnect();
         }
      }
      else if (aMessage instanceof AppMessage)
      {
         // Process application messages, close the connection upon any problem.
         AppMessage lAppMessage = (AppMessage) aMessage;
         checkNotNull(lAppMessage, "aMessage cannot be null");

         // first acknowledge it if it's a guaranteed message
         if (lAppMessage.isGuaranteedDelivery())
         {
            // Acknowledgment happens before decoding, so a guaranteed message that fails to decode
            // is still acknowledged and will not be resent.
            guaranteedQueue.acknowledge(lAppMessage.getSync());
         }

         try
         {
            // decode it here
            Object lValue = messageCodec.decode(decodeContext, new NioBuffer(ByteBuffer.wrap(lAppMessage.getContent().getContent())));
            // then notify
            processMessage(lAppMessage.getContent().getObjectType(), lValue, lAppMessage.getTtl(), lAppMessage.isGuaranteedDelivery());
         }
         catch (IllegalArgumentException e)
         {
            // Only IllegalArgumentException is caught; any other decode or listener failure goes
            // back to the connection's caller.
            Logger.e(AbstractClientChannel.class.getSimpleName(),
                     "Unable to decode message %s. Skipped.",
                     e,
                     lAppMessage.getType());
         }

         if (lAppMessage.isGuaranteedDelivery())
         {
            // The last received identifier is recorded even when decoding failed.
            guaranteedQueue.setLastReceived(lAppMessage.getIdentifier());
         }
      }
      else
      {
         // Any message type other than ready, reject or application is treated as a protocol
         // error.
         throw new IllegalStateException(String.format("Unexpected message type %s", aMessage));
      }
   }

   /*======================================================================================
    * Public methods
    *====================================================================================*/

   /**
    * Defines if the client channel should automatically reconnect to the server when the connection is lost.<br>
    * <p>By default this property is set to <code>true</code>.
    * 
    * @param aAutoReconnect to true to enabled automatic reconnect
    */
   public void setAutoReconnect(boolean aAutoReconnect)
   {
      autoReconnect = aAutoReconnect;
      final SocketConnection lConnection = connection;
      if (lConnection != null)
      {
         lConnection.setAutoReconnect(aAutoReconnect);
      }
   }

   /**
    * Adds new infos to the userInfos property. It's not possible to merge userInfos which will result in replacing existing
    * informations associated to the userInfos.
    * 
    * @param aUserInfos map of userInfos infos.
    */
   public void addUserInfos(Map<String, String> aUserInfos)
   {
      checkNotNull(aUserInfos, "aUserInfos cannot be null");
      // Existing keys are overwritten. The map is the caller's own, so putAll fails if the caller
      // passed an unmodifiable map.
      userInfos.putAll(aUserInfos);
   }

   /*======================================================================================
    * Exception handling
    *====================================================================================*/

   @Override
   public void exceptionCaught(SocketConnection source, Throwable e)
   {
      Logger.e("SocketListener", "Exception caught", e);

      // Any exception on a connection ends it; recovery is left to the connection's reconnect
      // logic.
      source.disconnect();
   }

   /*======================================================================================
    * Template methods
    *====================================================================================*/

   /**
    * Template method called when a message is received by the client channel.
    * 
    * @param aDestination the address of this message
    * @param aMessage the message contents
    * @param aTtl the time to live of this message
    * @param isGuaranteeddelivery <code>true</code> if it's a guaranteed-delivery message
    */
   protected abstract void processMessage(String aDestination,
                                          Object aMessage,
                                          long aTtl,
                                          boolean isGuaranteeddelivery);

   /**
    * Template method called when the session is opened by the server.
    * 
    * @param aSessionId
    * @param aNotificationInfos infos about a message
    */
   protected abstract void sessionOpened(String aSessionId, String aNotificationInfos);

   /**
    * Template method called when the session is connected.
    */
   protected abstract void sessionConnected();

   /**
    * Template method called when the session is rejected by the server.
    * 
    * @param aRejectCode
    * @param aRejectMessage optional reason message
    */
   protected abstract void sessionRejected(int aRejectCode, String aRejectMessage);

   /**
    * Template method called when the session is disconnected.
    */
   protected abstract void sessionDisconnected();

   /**
    * set the connection object for the unit tests.
    * 
    * @param aConnection
    */
   protected void setConnectionForUnitTests(SocketConnection aConnection)
   {
      this.connection = aConnection;
   }

   /**
    * Sets the started state for unit tests.
    */
   protected void setStartedForUnitTests(boolean isStarted)
   {
      started.set(isStarted);
   }

   /**
    * Sets the connection state for unit tests.
    */
   protected void setConnectedForUnitTests(boolean isConnected)
   {
      connected.set(isConnected);
   }

   protected String getUuid()
   {
      return uuid;
   }

   protected void setUuidForUnitTests(String uuid)
   {
      this.uuid = uuid;
   }

   protected int getNbConnected()
   {
      return this.connectionCount.get();
   }

   /*======================================================================================
    * Private methods
    *====================================================================================*/

   /**
    * method called when the connection to the server is ready.
    * 
    * @param aConnection the connection
    * @param aMessage the ready message received
    */
   private void connected(SocketConnection aConnection, ReadyMessage aMessage)
   {
      // A ready message is accepted only while started and not yet connected; a second ready
      // message on the same session throws here.
      checkState(this.isStarted() && connected.compareAndSet(false, true),
                 "Unexpected connection state while processing %s",
                 aMessage);
      checkNotNull(aMessage, "aReadyMessage cannot be null");

      // Used to know if this client already has a session opened.
      boolean firstSession = "".equals(uuid);

      // Used to know if we are connecting to a different server as before.
      // Possible if load balancing is used.
      boolean newSession = !aMessage.getSessionId().equals(uuid);

      // Sync the message queue with last server reception.
      try
      {
         // Situation where a reset must be done?
         if (aMessage.isReset() || (!firstSession && newSession))
         {
            Logger.d(AbstractClientChannel.class.getSimpleName(),
                     "resetQueue firstSession=%s; newSession=%s; resetAck=%s; resetDone=%s",
                     firstSession,
                     newSession,
                     aMessage.getResetAck(),
                     aMessage.getResetDone());
            guaranteedQueue.reset(aMessage.getResetAck(), aMessage.getResetDone());
         }
         else
         {
            Logger.d(AbstractClientChannel.class.getSimpleName(),
                     "initSyncQueue firstSession=%s; newSession=%s; ack=%s",
                     firstSession,
                     newSession,
                     aMessage.getAck());
            guaranteedQueue.setSendPosition(aMessage.getAck());
         }
      }
      catch (Exception e)
      {
         // Clearing uuid makes the next ready message count as a first session, so it syncs with
         // the plain ack and raises sessionOpened again.
         uuid = "";
         // The connection is being dropped: it is not connected, and nothing more is sent on it.
         exceptionCaught(connection, e);
         connected.set(false);
         return;
      }

      // Establish keep-alive policy with the server. Used to send heartbeat.
      // The limit is read as seconds; three quarters of it, in milliseconds, for the idle timer.
      int lKeepAlive = aMessage.getLimit() * 3000 / 4;
      connection.setIdleTimeout(IdleStatus.WRITE_IDLE, lKeepAlive);

      // Let the queues send their messages.
      guaranteedQueue.enqueue(connection);
      // Guaranteed messages are handed to the connection before immediate ones.
      immediateQueue.enqueue(connection);

      // First connection created or arguments has changed.
      if (newSession)
      {
         // uuid is set only after the queue sync has used the old value to decide whether to
         // reset.
         uuid = aMessage.getSessionId();
         sessionOpened(uuid, aMessage.getNotify());
      }

      sessionConnected();
   }

}
