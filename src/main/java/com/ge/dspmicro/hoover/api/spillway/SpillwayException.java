package com.ge.dspmicro.hoover.api.spillway;

/**
 * This exception is thrown when the Spillway fails to handle its values.
 */
public class SpillwayException extends RuntimeException {
	/**
	 * Unchecked, so callers of the Spillway interfaces need not declare it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the message
	 * @param cause
	 *            the cause
	 */
	public SpillwayException(String message, Throwable cause) {
		super(message, cause);
	}
}
