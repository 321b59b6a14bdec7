package org.evdevia.remoting.cmd;

/**
 * The result of an invocation or a callback.
 */
public class InvocationResultCmd extends Cmd {

	private static final long serialVersionUID = 1L;

	private Object result;

	public InvocationResultCmd(Object result) {
		this.result = result;
	}

	public Object getResult() {
		return result;
	}

	@Override
	protected void accept(CmdVisitorSupport visitor) {
		visitor.visit(this);
	}
}
