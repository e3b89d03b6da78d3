package com.fenrero.android.network.clientchannel.internal;

import com.fenrero.protocol.message.type.Message2;

/**
 * Socket connection interface
 */
public interface SocketConnection
{

   /**
    * Open the connection
    */
   void open();

   /**
    * Disconnect without re-cycling
    */
   void disconnect();

   /**
    * Send a message to the service the connection is connected too
    * 
    * @param aMessage the message to send
    */
   void send(final Message2 aMessage);

   /**
    * Tell the connection to automatically reconnect when disconnect
    * 
    * @param aAutoReconnect
    */
   void setAutoReconnect(boolean aAutoReconnect);

   /**
    * Sets the IDLE timeout for this connection
    * 
    * @param aStatus
    * @param aTimeout
    */
   void setIdleTimeout(ConnectionListener.IdleStatus aStatus, long aTimeout);

   /**
    * Cancel all connection idle timer, release locks and handled server exceptions and disconnects.
    */
   void release();
}
