package com.fenrero.android.streamdata;

/**
 * The Class ContinuousQueryError.
 */
public class ContinuousQueryError {

	/** The identifier. */
	private int identifier;

	/** The code. */
	private int code;

	/** The message. */
	private String message;

	/**
	 * No-argument constructor leaves identifier and code at 0 and message null until the setters
	 * are called.
	 */
	public ContinuousQueryError() {
	}

	/**
	 * Instantiates a new continuous query error.
	 * 
	 * @param anIdentifier the identifier of the controller
	 * @param aCode the code of the error
	 * @param aMessage a description of the error
	 */
	public ContinuousQueryError(int anIdentifier, int aCode, String aMessage) {
		identifier = anIdentifier;
		code = aCode;
		message = aMessage;
	}

	/**
	 * Gets the code.
	 * 
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Gets the message.
	 * 
	 * @return the message
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Gets the identifier.
	 * 
	 * @return the identifier
	 */
	public int getIdentifier() {
		return identifier;
	}

	/**
	 * Sets the identifier.
	 * 
	 * @param identifier The identifier to set.
	 */
	public void setIdentifier(int identifier) {
		this.identifier = identifier;
	}

	/**
	 * Sets the error code.
	 * 
	 * @param code The error code to set.
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Sets the error message.
	 * 
	 * @param message The message to set.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {

		// Output spans two lines, with the message on the second, e.g. "[ContinuousQueryError:
		// identifier: 3 + code: 5" then " Message: x]".
		return new String(new StringBuilder("[ContinuousQueryError: identifier: ").append(identifier)
				.append(" + code: ").append(getCode()).append("\n").append(" Message: ").append(getMessage())
				.append("]").toString());
	}

}
