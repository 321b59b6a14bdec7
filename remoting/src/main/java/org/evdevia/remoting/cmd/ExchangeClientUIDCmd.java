package org.evdevia.remoting.cmd;

import java.rmi.server.UID;

/**
 * First command of a connection: the server tells the client its UID.
 */
public class ExchangeClientUIDCmd extends Cmd {

	private static final long serialVersionUID = 1L;

	private UID clientUID;

	public ExchangeClientUIDCmd(UID clientUID) {
		this.clientUID = clientUID;
	}

	public UID getClientUID() {
		return clientUID;
	}

	@Override
	protected void accept(CmdVisitorSupport visitor) {
		visitor.visit(this);
	}
}
