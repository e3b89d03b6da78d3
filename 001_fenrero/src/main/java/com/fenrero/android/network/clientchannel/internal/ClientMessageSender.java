/*
 * Turns typed messages into protocol AppMessages and hands each one to one of two send queues. The
 * ValueCodec encodes a message's content, using the class-name mapper, into a growable buffer.
 * That content is copied into an exact-length byte array and wrapped with the message type, a
 * time-to-live and a guaranteed-delivery flag. send uses the delivery mode fixed at construction
 * and the message's own ttl, while sendWithDelivery lets the caller choose both. The queue is
 * picked from the flag alone.
 */
package com.fenrero.android.network.clientchannel.internal;

import com.google.common.base.Preconditions;
import com.fenrero.android.log.Logger;
import com.fenrero.android.network.clientchannel.ClientChannel;
import com.fenrero.android.network.clientchannel.Message;
import com.fenrero.android.util.ByteBuffer2;
import com.fenrero.protocol.buffer.AndroidBuffer;
import com.fenrero.codec.ClassNameMapper;
import com.fenrero.codec.ValueCodec;
import com.fenrero.protocol.message.type.AppMessage;
import com.fenrero.protocol.message.type.ObjectContent;

/**
 *
 * Message sender implementation for sending messages using client channel interface.
 *
 * @param <T> Type of the message content
 *
 */
public final class ClientMessageSender<T> implements MessageSender<T>
{
	/**
	 * Used only by send; sendWithDelivery ignores it in favour of its own delivery-mode argument.
	 */
	private final ClientChannel.DeliveryMode deliveryMode;
	private final ValueCodec objectEncoder;
	private final SendQueue immediateQueue;
	private final SendQueue guaranteedQueue;
	/**
	 * Handed to the codec on every encode call so it can map content classes to names.
	 */
	private final ClassNameMapper encodingHelper;

	/**
	 * Create new message sender instance.
	 * @param aDeliveryMode
	 * @param objectEncoder
	 * @param aImmediateSendQueue
	 * @param aGuaranteedDeliveryQueue
	 * @param mapper
	 */
    public ClientMessageSender(ClientChannel.DeliveryMode aDeliveryMode, ValueCodec objectEncoder, SendQueue aImmediateSendQueue, SendQueue aGuaranteedDeliveryQueue, ClassNameMapper mapper) 
    {
    	Preconditions.checkNotNull(aDeliveryMode, "aDeliveryMode cannot be null");     	
    	Preconditions.checkNotNull(objectEncoder, "objectEncoder cannot be null");
    	Preconditions.checkNotNull(aImmediateSendQueue, "aImmediateSendQueue cannot be null");
    	Preconditions.checkNotNull(aGuaranteedDeliveryQueue, "aGuaranteedDeliveryQueue cannot be null");
    	
    	this.encodingHelper = mapper;
    	this.deliveryMode = aDeliveryMode;
    	this.objectEncoder = objectEncoder;
    	this.immediateQueue = aImmediateSendQueue;
    	this.guaranteedQueue = aGuaranteedDeliveryQueue;
	}

    /* (non-Javadoc)
	 * @see com.fenrero.android.network.clientchannel.internal.MessageSender#send(com.fenrero.android.network.clientchannel.Message)
	 */
	@Override
	public final void send(Message<? extends T> message)
	{
		// Delegates so that both entry points share one encoding and routing path, with the
		// message's own ttl as the time-to-live.
		this.sendWithDelivery(message, deliveryMode, message.getTtl());		
	}

    /* (non-Javadoc)
	 * @see com.fenrero.android.network.clientchannel.internal.MessageSender#sendWithDelivery(com.fenrero.android.network.clientchannel.Message, com.fenrero.android.network.clientchannel.ClientChannel.DeliveryMode, long)
	 */
	@Override
	public final void sendWithDelivery(Message<? extends T> message, ClientChannel.DeliveryMode aDeliveryMode, long ttl) 
	{
		Preconditions.checkNotNull(message);
		// A fresh buffer per call means concurrent sends never share encoding state.
		ByteBuffer2 byteBuffer2 = new ByteBuffer2();		
		this.objectEncoder.encode(message.getContent(), this.encodingHelper, new AndroidBuffer(byteBuffer2));
		// After flip, remaining() gives the encoded length, so the array below is sized exactly;
		// for example, 37 encoded bytes produce a 37-byte array that read() fills.
		byteBuffer2.flip();
		byte[] contentArray = new byte[byteBuffer2.remaining()];
		byteBuffer2.read(contentArray);
    	ObjectContent objectContent = new ObjectContent(message.getType(), contentArray);
		// The flag is true only for GUARANTEED_DELIVERY; every other mode yields a non-guaranteed
		// message.
		AppMessage appMessage = new AppMessage(objectContent, ttl, aDeliveryMode == ClientChannel.DeliveryMode.GUARANTEED_DELIVERY);
		
		Logger.d("MessageSender", "Sending %s", appMessage);
		// Routing reads the flag back from the built message, so the queue always matches what the
		// AppMessage itself carries.
		if (appMessage.isGuaranteedDelivery())
		{
			this.guaranteedQueue.enqueue(appMessage);
		}
		else
		{
			this.immediateQueue.enqueue(appMessage);
		}
	}
}
