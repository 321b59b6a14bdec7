/*
 * Unchecked exception that keeps the class name of another throwable as a plain string, so a
 * failure can be described without that exception class itself. The name is set through a
 * constructor or the setter; the no-argument constructor leaves it null.
 */
package org.evdevia.remoting;

public class FlatRemoteException extends RuntimeException {
	private static final long serialVersionUID = -7831517399321247574L;

	private String originalClassName;
	
	public FlatRemoteException() {
	}

	public FlatRemoteException(String originalClassName) {
		this.originalClassName = originalClassName;
	}

	public FlatRemoteException(String originalClassName, String message) {
		super(message);
		this.originalClassName = originalClassName;
	}

	public FlatRemoteException(String originalClassName, Throwable cause) {
		super(cause);
		this.originalClassName = originalClassName;
	}

	public FlatRemoteException(String originalClassName, String message, Throwable cause) {
		super(message, cause);
		this.originalClassName = originalClassName;
	}
	
	/**
	 * Copies the message, cause and stack trace of the given throwable, not the throwable itself,
	 * and records its runtime class name.
	 */
	public FlatRemoteException(Throwable original) {
		super(original.getMessage(), original.getCause());
		super.setStackTrace(original.getStackTrace());
		this.originalClassName = original.getClass().getName();
	}

	public String getOriginalClassName() {
		return originalClassName;
	}

	public void setOriginalClassName(String originalClassName) {
		this.originalClassName = originalClassName;
	}
}
