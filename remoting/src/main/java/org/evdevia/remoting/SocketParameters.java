/*
 * Holds per-socket settings and a marshaler factory for the transport. tuneSocket applies the
 * TCP_NODELAY flag, which defaults to true, and returns a fresh metadata map for each socket;
 * getMarshalerFactory falls back to a DefaultMarshalerFactory when none was set.
 */
package org.evdevia.remoting;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.remoting.marshal.DefaultMarshalerFactory;
import org.evdevia.remoting.marshal.MarshalerFactory;
import org.evdevia.remoting.transport.SocketMetaData;

public class SocketParameters { 
	protected MarshalerFactory marshalerFactory;

	private boolean tcpNoDelay = true;

	/**
	 * Applies the TCP_NODELAY setting and returns metadata that holds the peer address under the
	 * reserved org.evdevia.remoting:: namespace.
	 */
	public Map<String, Object> tuneSocket(Socket socket) throws IOException {
		socket.setTcpNoDelay(tcpNoDelay);
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put(SocketMetaData.PEER_ADDRESS, socket.getRemoteSocketAddress());
		return ret;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public MarshalerFactory getMarshalerFactory() {
		// Created on the first call and then kept, so later calls return that same instance unless
		// the setter replaces it.
		if (marshalerFactory == null) {
			marshalerFactory = new DefaultMarshalerFactory();
		}
		return marshalerFactory;
	}

	public void setMarshalerFactory(MarshalerFactory marshalerFactory) {
		this.marshalerFactory = marshalerFactory;
	}
}
