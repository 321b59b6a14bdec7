package org.evdevia.remoting.cmd;

/**
 * Visitor of the commands. Every visit method rejects the command by throwing an
 * {@link IllegalStateException}; subclasses override the ones they expect.
 */
public class CmdVisitorSupport {

	protected void unexpected(Cmd cmd) {
		throw new IllegalStateException("Unexpected command [" + cmd.getClass().getName() + "] received.");
	}

	public void visit(ExchangeClientUIDCmd cmd) {
		unexpected(cmd);
	}

	public void visit(InvocationCmd cmd) {
		unexpected(cmd);
	}

	public void visit(CallBackCmd cmd) {
		unexpected(cmd);
	}

	public void visit(InvocationResultCmd cmd) {
		unexpected(cmd);
	}

	public void visit(InvocationExceptionCmd cmd) {
		unexpected(cmd);
	}

	public void visit(LoadClassCmd cmd) {
		unexpected(cmd);
	}

	public void visit(ReturnClassBytesCmd cmd) {
		unexpected(cmd);
	}
}
