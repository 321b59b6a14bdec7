/*
 * Opens and runs one connection to a remoting server given by a tcp or ssl URI. connect builds a
 * socket from the ClientParameters, reads the server's first message to learn this client's UID,
 * then installs either a threaded handler run on the executor or a simple one. invoke and
 * loadClass take a snapshot of that handler under the client's monitor and send outside it, so I/O
 * never holds the lock. Callback handlers keyed by generated UIDs and broadcast handlers keyed by
 * subsystem name sit in lazily created maps, guarded by their own monitors. disconnect closes the
 * handler, and a later connect may open a new one.
 */
package org.evdevia.remoting.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.rmi.ConnectException;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.evdevia.remoting.InvocationHandler;
import org.evdevia.remoting.OneWayHandler;
import org.evdevia.remoting.RemoteInvoker;
import org.evdevia.remoting.cmd.Cmd;
import org.evdevia.remoting.cmd.CmdVisitorSupport;
import org.evdevia.remoting.cmd.ExchangeClientUIDCmd;
import org.evdevia.remoting.cmd.InvocationCmd;
import org.evdevia.remoting.cmd.LoadClassCmd;
import org.evdevia.remoting.helper.InetAddressHelper;
import org.evdevia.remoting.loading.ClassBytes;
import org.evdevia.remoting.marshal.Marshaler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Client implements RemoteInvoker {
	
	private static final Logger log = LoggerFactory.getLogger(Client.class);
	
	private String scheme;
	private InetSocketAddress address;
	private ClientParameters clientParameters;
	private ClassLoader marshalClassLoader;
	private Map<UID,InvocationHandler> callbackHandlers;
	private Map<String, OneWayHandler> broadcastHandlers;
	private ExecutorService executorService;
	private boolean ownExecutorService;
	private ClientConnectionHandler connectionHandler;
	
	/**
	 * Accepts only the tcp and ssl schemes; any other scheme, including a URI with none, fails
	 * here rather than at connect time.
	 */
	public Client(URI uri) throws IOException {
		scheme = uri.getScheme();
		if (! "tcp".equals(scheme) && ! "ssl".equals(scheme))
			throw new IOException("Scheme [" + scheme + "] is not supported.");
		
		// The address is kept unresolved, and connect passes it through
		// InetAddressHelper.resolveSocketAddress before each attempt, so every reconnect looks the
		// host up again.
		address = InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort());
	}
	
	/**
	 * On first use the default matches the scheme: SSLClientParameters for ssl, plain
	 * ClientParameters otherwise. A value given to the setter is used as it is.
	 */
	public ClientParameters getClientParameters() {
		if (clientParameters == null) {
			if ("ssl".equals(scheme))
				clientParameters = new SSLClientParameters();
			else
				clientParameters = new ClientParameters();
		}

		return clientParameters;
	}
	
	public void setClientParameters(ClientParameters clientParameters) {
		this.clientParameters = clientParameters;
	}
	
	/**
	 * Falls back to the context class loader of the thread that first asks, and keeps it for later
	 * calls.
	 */
	public ClassLoader getMarshalClassLoader() {
		if (marshalClassLoader == null)
			marshalClassLoader = Thread.currentThread().getContextClassLoader();
		return marshalClassLoader;
	}
	
	public void setMarshalClassLoader(ClassLoader classLoader) {
		marshalClassLoader = classLoader;
	}

	/**
	 * A lazily created single-thread executor is marked as owned, so disconnect shuts it down. One
	 * given through the setter is never shut down here.
	 */
	public ExecutorService getExecutorService() {
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
			ownExecutorService = true;
		}

		return executorService;
	}
	
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
		ownExecutorService = false;
	}
	
	/**
	 * Only overrides the ExchangeClientUIDCmd case, capturing the UID that the server sends in its
	 * opening message.
	 */
	private static class GetClientUIDVisitor extends CmdVisitorSupport {
		UID clientUID;
		
		@Override
		public void visit(ExchangeClientUIDCmd cmd) {
			clientUID = cmd.getClientUID();
		}
	}

	/**
	 * Fails with ConnectException if a handler already exists, so callers must disconnect before
	 * connecting again.
	 */
	public synchronized void connect() throws IOException {
		if (connectionHandler != null)
			throw new ConnectException("Try to connect an already conencted client.");
		Marshaler m = getClientParameters().getMarshalerFactory().newMarshaler();
		try {
			Socket socket = getClientParameters().getSocketFactory().createSocket();
			Map<String,Object> meta = getClientParameters().tuneSocket(socket);
			InetSocketAddress addr = InetAddressHelper.resolveSocketAddress(address);
			if (log.isDebugEnabled())
				log.debug("Connecting to [" + addr + "]...");
			// getSoTimeout serves as the connect timeout here.
			socket.connect(addr, getClientParameters().getSoTimeout());
			m.setup(socket.getOutputStream(), socket.getInputStream(), getMarshalClassLoader());
			// The first object the server writes is the handshake, and it is read before any
			// command is sent.
			Object obj = m.readObject();
			GetClientUIDVisitor v = new GetClientUIDVisitor();
			Cmd.acceptCmd(obj, v);
			// Clears the read timeout, so reads after the handshake wait without limit.
			socket.setSoTimeout(0);
			// The clientParameters field is already set here, because getClientParameters was
			// called above.
			if (clientParameters.isAsynchronous()) {
				ThreadedClientConnectionHandler ch = new ThreadedClientConnectionHandler(m, v.clientUID, this, meta);
				getExecutorService().execute(ch);
				connectionHandler = ch;	
			} else {
				connectionHandler = new SimpleClientConnectionHandler(m, v.clientUID, this, meta);
			}
			log.info("Client [" + v.clientUID + "] has been successfully connected to [" + addr + "].");
			// Clearing m marks success, so the finally block leaves the marshaler open. On any
			// exception, m is still set, the marshaler is closed and no handler stays installed.
			m = null;
		} catch (ClassNotFoundException e) {
			log.error("Class resolution error in startup handshake.", e);
			// Turns the class-resolution failure into an IOException, so connect reports only I/O
			// failures.
			throw new IOException("Class resolution error in startup handshake.");
		} finally {
			if (m != null) {
				m.close();
				connectionHandler = null;
			}
		}
		
	}
	
	/**
	 * A missing UID is only logged; the call never throws.
	 */
	public void deregisterCallback(UID handlerUID) {
		InvocationHandler handler = null;
		if (callbackHandlers != null) {
			synchronized (callbackHandlers) {
				handler = callbackHandlers.remove(handlerUID);
			}
		}
        if (handler == null)
        	log.warn("Trying to deregister callback for non-existent UID [" + handlerUID + "]");
	}

	public InvocationHandler getCallback(UID handlerUID) {
		if (callbackHandlers != null) {
			InvocationHandler ret;
			synchronized (callbackHandlers) {
				ret = callbackHandlers.get(handlerUID);
			}

			return ret;
		}
		return null;
	}
	
	/**
	 * Shuts down and drops an owned executor, so the next connect gets a fresh one from
	 * getExecutorService. Calling this on a disconnected client only logs a warning.
	 */
	public synchronized void disconnect() {
		if (connectionHandler != null) {
			UID clientUID = connectionHandler.getClientUID();
			connectionHandler.close();
			connectionHandler = null;
			log.info("Client [" + clientUID +"] has been successfully disonnected from [" + address + "].");
			connectionHandler = null;
			if (ownExecutorService && executorService != null) {
				executorService.shutdown();
				executorService = null;
				ownExecutorService = false;
			}
		} else {
			log.warn("Try to diconnect a client from [" + address + "] which is already disconnected.");
		}
	}
	
	/**
	 * Copies the handler under the lock and sends outside it, so a long call does not block
	 * disconnect or isConnected. A concurrent disconnect can still close the handler mid-send.
	 */
	public Object invoke(String subSystem, Object arg, Map<String, Object> metadata) throws InvocationTargetException, IOException {
		ClientConnectionHandler handler;

		synchronized (this) {
			if (connectionHandler == null)
				throw new IOException("Invocation on an unconnected client.");
			handler = connectionHandler;
		}
		
		InvocationCmd cmd = new InvocationCmd(subSystem, arg, metadata);
		return handler.send(cmd);
	}
	
	public ClassBytes loadClass(String className) throws IOException {
		ClientConnectionHandler handler;
		
		synchronized (this) {
			if (connectionHandler == null)
				throw new IOException("Try to load a class on an unconnected client.");
			handler = connectionHandler;
		}
		LoadClassCmd cmd = new LoadClassCmd(className);
		return handler.send(cmd);
	}

    public synchronized boolean isConnected() {
        return connectionHandler != null;
    }

	/**
	 * Each call makes a new UID, so registering the same handler twice gives two separate entries.
	 */
	public synchronized UID registerCallback(InvocationHandler handler) {
		if (callbackHandlers == null)
			callbackHandlers = new HashMap<UID, InvocationHandler>();
		
		UID uid = new UID();
		synchronized (callbackHandlers) {
			callbackHandlers.put(uid, handler);
		}
		return uid;
	}

	public void deregisterBroadcastHandler(String subSystem) {
		OneWayHandler handler = null;
		if (broadcastHandlers != null) {
			synchronized (broadcastHandlers) {
				handler = broadcastHandlers.remove(subSystem);
			}
		}
        if (handler == null)
        	log.warn("Trying to deregister callback for non-existent subsystem [" + subSystem + "]");
	}

	/**
	 * A second handler for the same subsystem replaces the first.
	 */
	public synchronized void registerBroadcastHandler(String subSystem,
			OneWayHandler handler) throws IOException {
		if (broadcastHandlers == null)
			broadcastHandlers = new HashMap<String, OneWayHandler>();
		
		synchronized (broadcastHandlers) {
			broadcastHandlers.put(subSystem, handler);
		}
	}

	public OneWayHandler getBroadcastHandler(String subSystem) {
		if (broadcastHandlers != null) {
			OneWayHandler ret;
			synchronized (broadcastHandlers) {
				ret = broadcastHandlers.get(subSystem);
			}

			return ret;
		}

		return null;
	}

	/**
	 * Returns null while disconnected, because the UID lives in the connection handler.
	 */
	public synchronized UID getClientUID() {
		return connectionHandler == null ? null : connectionHandler.getClientUID();
	}
}
