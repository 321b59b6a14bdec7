package org.evdevia.remoting;

/**
 * Unchecked exception for a remote call that failed outside the called method, e.g. on transport
 * or because the call could not be dispatched.
 */
public class RemoteInvocationFailureException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public RemoteInvocationFailureException(String message) {
		super(message);
	}

	public RemoteInvocationFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
