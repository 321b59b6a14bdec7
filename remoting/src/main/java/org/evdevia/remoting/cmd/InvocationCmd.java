package org.evdevia.remoting.cmd;

import java.util.Map;

/**
 * A call of a subsystem from client to server, or a broadcast from server to client.
 */
public class InvocationCmd extends Cmd {

	private static final long serialVersionUID = 1L;

	private String subSystem;
	private Object arg;
	private Map<String, Object> metadata;

	public InvocationCmd(String subSystem, Object arg, Map<String, Object> metadata) {
		this.subSystem = subSystem;
		this.arg = arg;
		this.metadata = metadata;
	}

	public String getSubSystem() {
		return subSystem;
	}

	public Object getArg() {
		return arg;
	}

	public Map<String, Object> getMetadata() {
		return metadata;
	}

	@Override
	protected void accept(CmdVisitorSupport visitor) {
		visitor.visit(this);
	}
}
