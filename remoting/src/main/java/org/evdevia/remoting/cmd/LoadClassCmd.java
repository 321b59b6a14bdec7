package org.evdevia.remoting.cmd;

/**
 * Asks the server for the bytes of a class.
 */
public class LoadClassCmd extends Cmd {

	private static final long serialVersionUID = 1L;

	private String className;

	public LoadClassCmd(String className) {
		this.className = className;
	}

	public String getClassName() {
		return className;
	}

	@Override
	protected void accept(CmdVisitorSupport visitor) {
		visitor.visit(this);
	}
}
