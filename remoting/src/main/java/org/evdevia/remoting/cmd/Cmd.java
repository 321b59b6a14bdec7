package org.evdevia.remoting.cmd;

import java.io.Serializable;

/**
 * A command on the wire between client and server; each command dispatches itself to the
 * matching visit method of a {@link CmdVisitorSupport}.
 */
public abstract class Cmd implements Serializable {

	private static final long serialVersionUID = 1L;

	protected abstract void accept(CmdVisitorSupport visitor);

	/**
	 * Dispatches a received object to the visitor.
	 * 
	 * @throws IllegalArgumentException if the object is not a command.
	 */
	public static void acceptCmd(Object obj, CmdVisitorSupport visitor) {
		if (!(obj instanceof Cmd))
			throw new IllegalArgumentException("Received object [" + obj + "] is not a command.");
		((Cmd) obj).accept(visitor);
	}
}
