/*
 * Extends the send queue with sequence bookkeeping: acknowledgement, the resend position, reset,
 * and the next sequence expected from the peer.
 */
package com.fenrero.android.network.clientchannel.internal;

public interface AcknowledgedQueue extends SendQueue
{
	void setSendPosition(long aPosition);
	
	void acknowledge(long aSequence);
	
	long getExpectedSequence();
	
	void reset(long aNextSequence, long aExpectedSequence);
	
	void setLastReceived(long aSequence);
}
