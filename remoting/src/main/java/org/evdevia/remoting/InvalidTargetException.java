/*
 * Unchecked exception with the four usual constructor forms, so callers need not declare or catch
 * it.
 */
package org.evdevia.remoting;

public class InvalidTargetException extends RuntimeException {
	private static final long serialVersionUID = -5472657282999255317L;

	public InvalidTargetException() {
	}

	public InvalidTargetException(String message) {
		super(message);
	}

	public InvalidTargetException(Throwable cause) {
		super(cause);
	}

	public InvalidTargetException(String message, Throwable cause) {
		super(message, cause);
	}
}
