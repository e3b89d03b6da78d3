/*
 * Unchecked exception for protocol failures, carrying a message or wrapping an underlying cause.
 */
package com.fenrero.protocol;

public class ProtocolException extends RuntimeException {

	public ProtocolException() {
	}

	public ProtocolException(String aMessage) {
		super(aMessage);
	}

	public ProtocolException(Throwable aThrowable) {
		super(aThrowable);
	}

}
