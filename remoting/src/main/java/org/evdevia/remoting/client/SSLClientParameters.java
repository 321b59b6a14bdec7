/*
 * Client parameters for the ssl scheme. The socket factory defaults to the JVM's default
 * SSLSocketFactory, and each SSL socket is configured before connect: registered handshake
 * listeners, client-auth and session-creation flags, then base tuning. A
 * MetaHandshakeCompletedListener holding the metadata map returned by that base tuning is added
 * last. Sockets that are not SSLSockets, say from a custom factory, get base tuning only.
 */
package org.evdevia.remoting.client;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.evdevia.remoting.transport.MetaHandshakeCompletedListener;

public class SSLClientParameters extends ClientParameters {

	private List<HandshakeCompletedListener> handshakeCompletedListeners;
	
	private boolean needClientAuth = true;
	private boolean wantClientAuth = false;
	
	private boolean enableSessionCreation = true;
	
	@Override
	public SocketFactory getSocketFactory() {
		// Fills the inherited socketFactory field on first use, so a factory set beforehand is
		// kept.
		if (socketFactory == null)
			socketFactory = SSLSocketFactory.getDefault();
		return socketFactory;
	}
	
	@Override
	public Map<String,Object> tuneSocket(Socket socket) throws IOException {
		if (socket instanceof SSLSocket) {
			SSLSocket sslSocket = (SSLSocket) socket;
			if (handshakeCompletedListeners != null) {
				for (HandshakeCompletedListener listener : handshakeCompletedListeners)
					sslSocket.addHandshakeCompletedListener(listener);
			}
			// needClientAuth takes precedence; wantClientAuth is applied only when it is false.
			if (needClientAuth)
				sslSocket.setNeedClientAuth(needClientAuth);
			else
				sslSocket.setWantClientAuth(wantClientAuth);
			sslSocket.setEnableSessionCreation(enableSessionCreation);
			
			// The map from the base tuning is both returned to connect and handed to the listener,
			// so handshake details land in the same metadata.
			Map<String,Object> ret = super.tuneSocket(socket);
			sslSocket.addHandshakeCompletedListener(new MetaHandshakeCompletedListener(ret));
			return ret;
		} else
			return super.tuneSocket(socket);
	}

	public List<HandshakeCompletedListener> getHandshakeCompletedListeners() {
		return handshakeCompletedListeners;
	}

	public void setHandshakeCompletedListeners(
			List<HandshakeCompletedListener> handshakeCompletedListeners) {
		this.handshakeCompletedListeners = handshakeCompletedListeners;
	}
	
	/**
	 * The list is created on first add; one given through the setter is appended to directly.
	 */
	public void addHandshakeCompletedListeners(HandshakeCompletedListener handshakeCompletedListener) {
		if (handshakeCompletedListeners == null)
			handshakeCompletedListeners = new ArrayList<HandshakeCompletedListener>();
		handshakeCompletedListeners.add(handshakeCompletedListener);
	}

	public boolean isNeedClientAuth() {
		return needClientAuth;
	}

	public void setNeedClientAuth(boolean needClientAuth) {
		this.needClientAuth = needClientAuth;
	}

	public boolean isWantClientAuth() {
		return wantClientAuth;
	}

	public void setWantClientAuth(boolean wantClientAuth) {
		this.wantClientAuth = wantClientAuth;
	}

	public boolean isEnableSessionCreation() {
		return enableSessionCreation;
	}

	public void setEnableSessionCreation(boolean enableSessionCreation) {
		this.enableSessionCreation = enableSessionCreation;
	}

}
