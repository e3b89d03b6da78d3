package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkArgument;

import android.net.SSLCertificateSocketFactory;
import android.util.Log;

import com.fenrero.android.log.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import lombok.SneakyThrows;

/**
 * Convenience class that create a {@link java.net.Socket} object from a service URL.<br>
 * <p>
 * <b>How an URL is provided</b><br>
 * The service URL is expressed as:<br>
 * <code>protocol://hostname:port</code><br>
 * Examples:<br>
 * <code>ssl://google.com:8086</code><br>
 * <code>tcp://192.168.0.5:8087</code><br>
 * <code>zssl://google.com:8080</code>
 * <p>
 * <b>Enabling/disabling SSL protocol</b><br>
 * A service will be connected using SSL protocol if one of the following is true:
 * <ul>
 * <li>The URL protocol starts with &quot;ssl&quot;</li>
 * <li>The URL protocol starts with &quot;zssl&quot;</li>
 * </ul>
 * <p>
 * <b>Enabling/disabling ZIP protocol</b><br>
 * A service will be connected using ZIP protocol if the URL protocol starts with &quot;z&quot;, for example:
 * <ul>
 * <li>The URL protocol starts with &quot;zssl&quot;</li>
 * <li>The URL protocol starts with &quot;ztcp&quot;</li>
 * </ul>
 * To sum up:<br>
 * <table>
 * <tr>
 * <td>tcp</td>
 * <td>connect with TCP</td>
 * </tr>
 * <tr>
 * <td>ssl</td>
 * <td>connect with SSL</td>
 * </tr>
 * <tr>
 * <td>ztcp</td>
 * <td>connect with TCP and ZIP</td>
 * </tr>
 * <tr>
 * <td>zssl</td>
 * <td>connect with SSL and ZIP</td>
 * </tr>
 * </table>
 * 
 */
public final class UrlSocketFactory implements SocketProvider
{

   /** Internally stores the resolved address */
   private InetAddress resolvedAddress;

   /** Internally stores the resolved port */
   private int resolvedPort;
   
   /** Remote server socket address */
   private SocketAddress remoteAddress = null;

   /**
    * Factory used to create socket. Determines the protocol to use from the url, secure (SSL) or not, etc.
    */
   private final SocketFactory socketFactory;

   /** Whether to use secure (SSL) protocol */
   private final boolean secure;

   /**
    * Whether to use zip protocol
    */
   private final boolean alternateProtocol;

   /** Stores the hostname found in the service url */
   private final String host;

   /** Stores the port found in the service url */
   private final int port;

   /**
    * Creates a SocketProvider object based upon a service URL.
    * 
    * @param aServiceUrl the service URL
    */
   protected UrlSocketFactory(final String aServiceUrl)
   {
      // Validate the service URL
      checkArgument(aServiceUrl.indexOf("://") > 0,
                    String.format("Malformed URL %s. Expecting protocol://hostname:port", aServiceUrl));

      // Extract the protocol
      String lProtocol = aServiceUrl.substring(0, aServiceUrl.indexOf("://"));
      Logger.d("SocketFactory", "protocol : %s", lProtocol);

      // Validate the port number
      String lStringHost = aServiceUrl.substring(aServiceUrl.indexOf("://") + 3);
      checkArgument(lStringHost.indexOf(':') > 0,
                    String.format("Malformed URL %s (port is missing). Expecting protocol://hostname:port", aServiceUrl));

      // Retrieve hostname and port
      this.host = lStringHost.substring(0, lStringHost.indexOf(':'));
      // Everything after the first colon must be a plain integer; a trailing path or an IPv6
      // literal makes parseInt throw.
      this.port = Integer.parseInt(lStringHost.substring(lStringHost.indexOf(':') + 1));

      // Detect zipped connection
      this.alternateProtocol = lProtocol.startsWith("z");
      // Detect SSL connection
      this.secure = lProtocol.startsWith("ssl") || aServiceUrl.startsWith("zssl");

      resolvedAddress = null;
      resolvedPort = 0;
      if (secure)
      {
         // The 30000 is the handshake timeout in milliseconds passed to the Android SSL factory.
         this.socketFactory = SSLCertificateSocketFactory.getDefault(30000);
      }
      else
      {
         this.socketFactory = SocketFactory.getDefault();
      }
   }

   @Override
   @SneakyThrows
   public Socket openSocket(boolean aIgnoreAddressCache)
   {
      Socket socket = null;
      // Clearing the cache sends the next connect through hostname resolution again, so it can
      // reach a different server behind the same name.
      if (aIgnoreAddressCache)
      {
         // Clear address cache
         resolvedAddress = null;
         resolvedPort = 0;
      }

      if (resolvedAddress == null)
      {
         // The real socket address is not known yet: connect using the host name.
         Logger.d("SocketFactory", "Connect to %s:%s", host, port);
         // With a hostname, the factory resolves it and for SSL checks the certificate against
         // that name.
         socket = socketFactory.createSocket(host, port);
      }
      else
      {
         // A socket address was successfully used earlier. Reconnect to it. 
         Logger.d("SocketFactory", "Connect to %s:%s", resolvedAddress.getHostName(), resolvedPort);

         try
         {
            // Open a connection to the previously resolved address, keeping the hostname for socket
            // verification. If this does not work, retry using a socket that has not yet been connected.

            socket = socketFactory.createSocket(resolvedAddress, resolvedPort);

            if (this.secure)
            {
                // Use default verifier that does authentication.
                HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                SSLSession session = ((SSLSocket) socket).getSession();
                // Ensure that the certificate is for the requested host.
                if (!hv.verify(resolvedAddress.getHostName(), session))
                {
                    socket.close();
                    throw new SSLPeerUnverifiedException("Hostname verification failed");
                }
            } 
         }
         // Notice: IOException is the superclass of UnknownHostException, SSLException and SSLHandshakeException.
         catch (IOException e) 
         {
             // For plain TCP there is no fallback; the failure goes straight to the caller.
             if (!secure)
             {
                 throw e;
             }
             
             //
             // Something went wrong with secure connection. Retry using an unconnected socket.
             //
             Log.w("SocketFactory","Unable to connect with InetAddress. Will use unconnected sockets", e);
             try
             {
                 // This second try connects to the last remote socket address remembered from a
                 // successful socket.
                 socket = (SSLSocket) socketFactory.createSocket();
                 ((SSLSocket)socket).connect(remoteAddress);
                 HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                 SSLSession session = ((SSLSocket) socket).getSession();
                 // Ensure that the certificate is for the requested host.
                 if (!hv.verify(resolvedAddress.getHostName(), session))
                 {
                     socket.close();
                     throw new SSLPeerUnverifiedException("Hostname verification failed");
                 }
             } catch (IOException ex)
             {
                 Logger.w("SocketFactory","Unable to connect using unconnected socket. Will connect using host name.", ex);
                 Logger.e("SocketFactory", "WARNING : This version of Android device is not compatible with server load balancing!");
                 // Last resort: connect by hostname, which may land on another server in a
                 // load-balanced setup.
                 socket = socketFactory.createSocket(host, port);
             }
         }
      }

      // Reached with an unconnected socket only if a factory returned one that was not connected.
      if (socket != null && !socket.isConnected())
      {
         // Still no socket, not possible to connect
         throw new IOException("Unable to connect socket");
      }
      else
      {
         // The peer's address and port are stored so the next open can reconnect to the same
         // server until the cache is cleared.
         remoteAddress = socket.getRemoteSocketAddress();
         // Remember the real socket address for next reconnections
         InetSocketAddress socketAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
         resolvedAddress = socketAddress.getAddress();
         resolvedPort = socketAddress.getPort();
         return socket;
      }
   }

   /**
    *
    * @return <code>true</code> if an alternate protocol (ZTCP) should be used.
    */
   @Override
   public boolean isConnected()
   {
      // Despite its name, this reports whether the URL asked for the zip protocol, not the socket
      // state.
      return alternateProtocol;
   }
}
