/*
 * Carries a throwable as the answer to a call: the client handler sends one for a failed callback
 * and wraps a received one in an InvocationTargetException.
 */
package org.evdevia.remoting.cmd;

/**
 * The exception an invocation or a callback threw.
 */
public class InvocationExceptionCmd extends Cmd {

	private static final long serialVersionUID = 1L;

	private Throwable exception;

	public InvocationExceptionCmd(Throwable exception) {
		this.exception = exception;
	}

	public Throwable getException() {
		return exception;
	}

	@Override
	protected void accept(CmdVisitorSupport visitor) {
		visitor.visit(this);
	}
}
