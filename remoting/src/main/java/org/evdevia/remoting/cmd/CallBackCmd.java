package org.evdevia.remoting.cmd;

import java.rmi.server.UID;
import java.util.Map;

/**
 * A call from the server to a callback the client has registered under a UID.
 */
public class CallBackCmd extends Cmd {

	private static final long serialVersionUID = 1L;

	private UID callbackId;
	private Object arg;
	private Map<String, Object> metadata;

	public CallBackCmd(UID callbackId, Object arg, Map<String, Object> metadata) {
		this.callbackId = callbackId;
		this.arg = arg;
		this.metadata = metadata;
	}

	public UID getCallbackId() {
		return callbackId;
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
