/*
 * Callback that receives a Message whose content is of type T.
 */
package com.fenrero.android.network.clientchannel;

public interface MessageListener<T> {

    void messageReceived(Message<T> aMessage);

}
