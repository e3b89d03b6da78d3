/*
 * Control surface of a reading thread: start, interrupt, the read-idle timeout and the idle check.
 */
package com.fenrero.android.network.clientchannel.internal;

public interface InputHandler
{
	void start();
	
	void interrupt();
	
	void setReadIdleTimeout(long aTimeout);
	
	boolean isReadIdle();
}
