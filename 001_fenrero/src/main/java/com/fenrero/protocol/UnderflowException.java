/*
 * Thrown when a read asks for more bytes than remain.
 */
package com.fenrero.protocol;

public final class UnderflowException extends ProtocolException {
	public UnderflowException() {
	}

	public UnderflowException(Throwable aThrowable) {
		super(aThrowable);
	}
}
