package org.evdevia.remoting.client;

import java.io.IOException;
import java.net.Socket;
import java.util.Map;

import javax.net.SocketFactory;

import org.evdevia.remoting.SocketParameters;

/**
 * Socket parameters of a client: the socket factory, the timeout for connecting and for the
 * startup handshake (0: none) and the choice of the connection handler.
 */
public class ClientParameters extends SocketParameters {

	protected SocketFactory socketFactory;

	private int soTimeout;

	private boolean asynchronous;

	/**
	 * Applies the timeout of the startup handshake besides the settings of
	 * {@link SocketParameters#tuneSocket(Socket)}.
	 */
	@Override
	public Map<String, Object> tuneSocket(Socket socket) throws IOException {
		socket.setSoTimeout(soTimeout);
		return super.tuneSocket(socket);
	}

	public SocketFactory getSocketFactory() {
		if (socketFactory == null)
			socketFactory = SocketFactory.getDefault();
		return socketFactory;
	}

	public void setSocketFactory(SocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	public int getSoTimeout() {
		return soTimeout;
	}

	public void setSoTimeout(int soTimeout) {
		this.soTimeout = soTimeout;
	}

	/**
	 * @return true if answers are read by a thread of the client's executor
	 *         ({@link ThreadedClientConnectionHandler}), false if the calling thread reads them
	 *         ({@link SimpleClientConnectionHandler}).
	 */
	public boolean isAsynchronous() {
		return asynchronous;
	}

	public void setAsynchronous(boolean asynchronous) {
		this.asynchronous = asynchronous;
	}
}
