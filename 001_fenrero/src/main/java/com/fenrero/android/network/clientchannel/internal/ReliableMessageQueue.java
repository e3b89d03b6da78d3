/*
 * Keeps sent messages, numbered by sequence, until they are acknowledged, so they can be sent
 * again after a reconnect. enqueue stamps each message with the next sequence and sends it at once
 * only while ready. Enqueueing a connection replays every stored, unexpired message from the send
 * position on, then makes the queue ready. Acknowledgement drops messages below the acknowledged
 * sequence, and a message's index in the vector is its sequence minus sentFloor.
 */
package com.fenrero.android.network.clientchannel.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import com.fenrero.protocol.message.type.AppMessage;

import java.util.Vector;

public final class ReliableMessageQueue implements AcknowledgedQueue
{
	private final Vector<AppMessage> messages;
	
	private SocketConnection connection;
	
	/**
	 * Sequence the next enqueued message will get; stored messages run from sentFloor up to, but
	 * not including, this value.
	 */
	private long nextSequence;

	private long acknowledged;
	
	/**
	 * Sequence of the message at vector index 0.
	 */
	private long sentFloor;
	
	/**
	 * Next sequence to replay on reconnect; kept at or above the acknowledged sequence.
	 */
	private long sendPosition;
	
	private long expectedSequence;
	
	private boolean ready;
	
	/**
	 * Message Queue constructor
	 */
	public ReliableMessageQueue()
	{
		this.messages = new Vector<AppMessage>(10);
		this.nextSequence = 1;
		this.sentFloor = 1;
		this.acknowledged = 1;
		this.expectedSequence = 1;
		this.sendPosition = 1;
		this.ready = false;
	}
	
	@Override
	public void enqueue(final AppMessage aMessage)
	{
		checkNotNull(aMessage, "aMessage cannot be null");
		
		this.append(aMessage);
	}
	
	private synchronized void append(final AppMessage aMessage)
	{
		checkNotNull(aMessage);
		
		// The copy returned by withIdentifier is the instance both stored and sent.
		final AppMessage lMsgToSend = aMessage.withIdentifier(this.nextSequence);
		
		this.messages.add(lMsgToSend);
		
		this.nextSequence++;
		
		if (this.ready)
		{
			this.connection.send(lMsgToSend);
		}
	}
	
	@Override 
	public synchronized void enqueue(SocketConnection aConnection)
	{
		checkNotNull(aConnection, "aConnection cannot be null");
		
		this.connection = aConnection;
		
		AppMessage lMessage;
		
		// Replay runs under the lock, so no new message can be enqueued and sent live between two
		// replayed ones.
		while ((lMessage = this.nextPending()) != null)
		{
			this.connection.send(lMessage);
		}
		
		this.ready = true;
	}
	
	@Override
	public synchronized void flush()
	{
		this.ready = false;
	}
	
	private synchronized AppMessage nextPending()
	{
		AppMessage lMessage = null;
		
		// Skips expired messages, which messageAt returns as null. Example: with sendPosition 3,
		// nextSequence 6 and message 3 expired, this returns message 4 and leaves sendPosition at
		// 5.
		while (lMessage==null && this.sendPosition < this.nextSequence)
		{
			lMessage = this.messageAt(this.sendPosition++);
		}
		
		return lMessage;
	}
	
	private synchronized AppMessage messageAt(final long aMessageId) 
	{
		final long lNow = System.currentTimeMillis();
		// Example: with sentFloor 5, message 7 sits at index 2; elementAt throws for an index
		// outside the vector.
		final int lIndex = (int) (aMessageId - this.sentFloor);
		AppMessage lMessage = this.messages.elementAt(lIndex);
		
		if (lMessage != null && lMessage.getIdentifier() != aMessageId)
		{
			throw new RuntimeException("Queue inconsistency");
		}
		
		// A positive ttl expires the message once createdAt plus ttl lies in the past; a ttl of
		// zero or less never expires, and expired messages stay stored until acknowledged.
		if (lMessage != null && lMessage.getTtl() > 0 && lMessage.getCreatedAt() + lMessage.getTtl() < lNow)
		{
			lMessage = null;
		}
		
		return lMessage;
	}

	@Override
	public synchronized void setSendPosition(long aPosition)
	{
		// Acknowledges everything below the position before moving the replay point to it.
		this.acknowledge(aPosition);
		
		this.sendPosition = aPosition;
	}
	
	@Override
	public synchronized void acknowledge(final long aSequence)
	{
		// The sequence may equal nextSequence, which acknowledges every stored message; anything
		// outside sentFloor to nextSequence throws.
		if (aSequence < this.sentFloor || aSequence > this.nextSequence)
		{
			throw new RuntimeException(String.format("Queue consistency problem with ack=%s, upFirst=%s, upLast=%s", aSequence, this.sentFloor, this.nextSequence));
		}
		
		final long lOldFirst = this.sentFloor;
		
		this.acknowledged = aSequence;
		this.sentFloor = aSequence;
		
		// Removes one head element per newly acknowledged sequence. Example: sentFloor 3 and an
		// acknowledgement of 6 remove messages 3, 4 and 5.
		for (int i = 0; i < aSequence - lOldFirst; i++)
		{
			this.messages.removeElementAt(0);
		}
		
		if (this.sendPosition < this.acknowledged)
		{
			this.sendPosition = this.acknowledged;
		}
	}
	
	@Override
	public long getExpectedSequence()
	{
		return this.expectedSequence;
	}
	
	@Override
	public synchronized void reset(final long aNextSequence, final long aExpectedSequence)
	{
		// Drops all stored messages and restarts numbering; acknowledged, sentFloor and
		// sendPosition all move to the new next sequence, while ready is left unchanged.
		this.nextSequence = aNextSequence;
		this.acknowledged = this.nextSequence;
		this.sentFloor = this.nextSequence;
		this.expectedSequence = aExpectedSequence;
		this.messages.clear();
		this.sendPosition = this.nextSequence;
	}

	@Override
	public synchronized void setLastReceived(long aSequence)
	{
		// Example: after sequence 41 is received, the expected sequence becomes 42.
		this.expectedSequence = aSequence+1;
	}
}
