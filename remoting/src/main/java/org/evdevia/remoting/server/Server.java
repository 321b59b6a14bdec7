/*
 * Serves remote invocations over TCP or SSL: listen() binds a server socket and starts an acceptor
 * thread, each accepted socket is set up on the executor and then served by its own
 * ServerConnectionHandler, and shutdown() closes the listener and every open connection. Two
 * monitors are used: the server itself guards the listener, the connection map and the executor,
 * and the invocationHandlers map guards the subsystem registry. Handler lookups and connection
 * bookkeeping therefore do not block each other. Socket parameters, socket factory, class loader
 * and executor are created lazily from the scheme unless a setter supplies them, and are best set
 * before listen().
 */
package org.evdevia.remoting.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import org.evdevia.remoting.InvocationHandler;
import org.evdevia.remoting.InvocationTarget;
import org.evdevia.remoting.SocketParameters;
import org.evdevia.remoting.client.SSLClientParameters;
import org.evdevia.remoting.cmd.InvocationCmd;
import org.evdevia.remoting.helper.InetAddressHelper;
import org.evdevia.remoting.marshal.Marshaler;
import org.evdevia.remoting.transport.SocketMetaData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens on {@code tcp://host:port} or {@code ssl://host:port} and runs a
 * {@link ServerConnectionHandler} for every client on the executor service.
 */
public class Server implements InvocationTarget, ServerRegistry {

    private static final Logger log = LoggerFactory.getLogger(Server.class);

    private final String scheme;
    private final InetSocketAddress address;
    /**
     * Created lazily by getSocketParameters() when not set, and then shared by every connection.
     */
    private SocketParameters socketParameters;
    private ServerSocketFactory serverSocketFactory;
    private ClassLoader marshalClassLoader;
    private ExecutorService executorService;
    /**
     * True only when getExecutorService() created the pool, so shutdown() stops only a pool this
     * server owns.
     */
    private boolean ownExecutorService;
    private final Map<String, InvocationHandler> invocationHandlers = new HashMap<String, InvocationHandler>();
    /**
     * Keyed by the UID made for each accepted connection; entries are removed by
     * clientTerminated() or cleared by shutdown().
     */
    private final Map<UID, ServerConnectionHandler> connections = new HashMap<UID, ServerConnectionHandler>();
    /**
     * Non-null only between a successful listen() and shutdown(); serve() checks it to refuse
     * connections that arrive after shutdown.
     */
    private ServerSocket serverSocket;

    public Server(final URI uri) throws IOException {
        scheme = uri.getScheme();
        if (!"tcp".equals(scheme) && !"ssl".equals(scheme)) {
            throw new IOException("Scheme [" + scheme + "] is not supported.");
        }
        // URI.getPort() is -1 when the URI has no port, which createUnresolved rejects with
        // IllegalArgumentException. The host stays unresolved until listen() binds.
        address = InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort());
    }

    public SocketParameters getSocketParameters() {
        if (socketParameters == null) {
            if ("ssl".equals(scheme)) {
                // An ssl server defaults to SSLClientParameters and a tcp server to plain
                // SocketParameters.
                socketParameters = new SSLClientParameters();
            } else {
                socketParameters = new SocketParameters();
            }
        }
        return socketParameters;
    }

    public void setSocketParameters(final SocketParameters socketParameters) {
        this.socketParameters = socketParameters;
    }

    public ServerSocketFactory getServerSocketFactory() {
        if (serverSocketFactory == null) {
            if ("ssl".equals(scheme)) {
                serverSocketFactory = SSLServerSocketFactory.getDefault();
            } else {
                serverSocketFactory = ServerSocketFactory.getDefault();
            }
        }
        return serverSocketFactory;
    }

    public void setServerSocketFactory(final ServerSocketFactory serverSocketFactory) {
        this.serverSocketFactory = serverSocketFactory;
    }

    @Override
    public ClassLoader getMarshalClassLoader() {
        if (marshalClassLoader == null) {
            // The context loader of whichever thread calls this first is kept; listen() calls it,
            // so by default it is the listening thread's loader.
            marshalClassLoader = Thread.currentThread().getContextClassLoader();
        }
        return marshalClassLoader;
    }

    public void setMarshalClassLoader(final ClassLoader marshalClassLoader) {
        this.marshalClassLoader = marshalClassLoader;
    }

    public synchronized ExecutorService getExecutorService() {
        if (executorService == null) {
            executorService = Executors.newCachedThreadPool();
            ownExecutorService = true;
        }
        return executorService;
    }

    /**
     * A supplied executor is not owned: shutdown() leaves it running.
     */
    public synchronized void setExecutorService(final ExecutorService executorService) {
        this.executorService = executorService;
        ownExecutorService = false;
    }

    @Override
    public synchronized void listen() throws IOException {
        // A second listen() fails while listening. After shutdown() the field is null again, so
        // the same server may listen again.
        if (serverSocket != null) {
            throw new IOException("Server on [" + address + "] is already listening.");
        }
        // Forces the lazy defaults on this thread before any connection exists. Otherwise pooled
        // worker threads in serve() would pick the class loader and could each create their own
        // parameters, since these getters are not synchronized.
        getMarshalClassLoader();
        getSocketParameters();
        final ServerSocket ss = getServerSocketFactory().createServerSocket();
        try {
            ss.bind(InetAddressHelper.resolveSocketAddress(address));
        } catch (final IOException e) {
            // The unbound socket is closed and serverSocket stays null, so a failed bind, such as
            // a BindException, can simply be retried.
            ss.close();
            throw e;
        }
        serverSocket = ss;
        // The acceptor is given the socket itself, not the field, so it keeps using it after
        // shutdown() nulls the field, until close makes accept() throw.
        final Thread acceptor = new Thread(() -> accept(ss), "Server acceptor [" + address + "]");
        acceptor.start();
        log.info("Server is listening on [" + ss.getLocalSocketAddress() + "].");
    }

    private void accept(final ServerSocket ss) {
        while (true) {
            final Socket socket;
            try {
                socket = ss.accept();
            } catch (final IOException e) {
                // shutdown() closing the socket is the normal way out and is only debug-logged.
                // Any other accept error is logged as an error. Either way the loop ends and no
                // more clients are accepted.
                if (ss.isClosed()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Listener on [" + address + "] has been closed.");
                    }
                } else {
                    log.error("Error accepting a connection on [" + address + "].", e);
                }
                return;
            }
            try {
                getExecutorService().execute(() -> serve(socket));
            } catch (final RuntimeException e) {
                log.error("Cannot run a connection handler for [" + socket.getRemoteSocketAddress() + "].", e);
                closeSocket(socket);
            }
        }
    }

    private void serve(final Socket socket) {
        final ServerConnectionHandler handler;
        // A fresh UID per connection names this client in the connection map, in
        // clientTerminated() and in the log.
        final UID clientUID = new UID();
        try {
            // The metadata map returned by tuneSocket travels with the handler; the SSL session is
            // added to it below.
            final Map<String, Object> meta = getSocketParameters().tuneSocket(socket);
            final Marshaler marshaler = getSocketParameters().getMarshalerFactory().newMarshaler();
            marshaler.setup(socket.getOutputStream(), socket.getInputStream(), getMarshalClassLoader());
            if (socket instanceof SSLSocket) {
                // the handshake is done; its listeners are told in another thread later
                meta.put(SocketMetaData.SSL_SESSION, ((SSLSocket) socket).getSession());
            }
            handler = new ServerConnectionHandler(this, clientUID, marshaler, meta);
        } catch (final Exception e) {
            log.error("Cannot set up the connection from [" + socket.getRemoteSocketAddress() + "].", e);
            closeSocket(socket);
            return;
        }
        // This check runs under the same lock as shutdown(), so a connection finishing setup after
        // shutdown is closed here instead of being added to a map that shutdown has already
        // drained.
        synchronized (this) {
            if (serverSocket == null) {
                closeSocket(socket);
                return;
            }
            connections.put(clientUID, handler);
        }
        log.info("Client [" + clientUID + "] has connected from [" + socket.getRemoteSocketAddress() + "].");
        // Runs on this executor thread for the lifetime of the connection, so with the default
        // cached pool each client occupies one thread.
        handler.run();
    }

    private static void closeSocket(final Socket socket) {
        try {
            socket.close();
        } catch (final IOException e) {
            log.warn("Error closing socket.", e);
        }
    }

    @Override
    public void shutdown() {
        final List<ServerConnectionHandler> handlers;
        // Listener, connection map and executor are handled in one critical section, so serve()
        // and listen() see either the running or the shut-down state, never a mix.
        synchronized (this) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (final IOException e) {
                    log.warn("Error closing the listener on [" + address + "].", e);
                }
                serverSocket = null;
            }
            handlers = new ArrayList<ServerConnectionHandler>(connections.values());
            connections.clear();
            if (ownExecutorService && executorService != null) {
                // ExecutorService.shutdown() does not interrupt running tasks; the connection
                // handlers end when their sockets are closed below.
                executorService.shutdown();
                executorService = null;
                ownExecutorService = false;
            }
        }
        // Handlers are closed from the snapshot after the lock is released. A failure on one is
        // logged and the others are still closed.
        for (final ServerConnectionHandler handler : handlers) {
            try {
                handler.close();
            } catch (final IOException e) {
                log.warn("Error closing connection of client [" + handler.getClientUID() + "].", e);
            }
        }
        log.info("Server on [" + address + "] has been shut down.");
    }

    @Override
    public void registerInvocationHandler(final String subSystem, final InvocationHandler handler) {
        synchronized (invocationHandlers) {
            // Registering a subsystem again replaces its handler; connections look handlers up per
            // call, so later invocations use the new one.
            invocationHandlers.put(subSystem, handler);
        }
    }

    @Override
    public void deregisterInvocationHandler(final String subSystem) {
        final InvocationHandler handler;
        synchronized (invocationHandlers) {
            // Removing an unknown subsystem is not an error; it is only logged.
            handler = invocationHandlers.remove(subSystem);
        }
        if (handler == null) {
            log.warn("Trying to deregister invocation handler for non-existent subsystem [" + subSystem + "]");
        }
    }

    @Override
    public void setInvocationHandlers(final Map<String, InvocationHandler> subSystemHandlers) {
        synchronized (invocationHandlers) {
            // Clear and putAll happen under one lock, so a concurrent lookup sees either the old
            // set or the new one.
            invocationHandlers.clear();
            invocationHandlers.putAll(subSystemHandlers);
        }
    }

    @Override
    public InvocationHandler getInvocationHandler(final String subSystem) {
        synchronized (invocationHandlers) {
            // Null when no handler is registered for the subsystem.
            return invocationHandlers.get(subSystem);
        }
    }

    @Override
    public void broadcast(final String subject, final Object arg, final Map<String, Object> metadata) {
        final List<ServerConnectionHandler> handlers;
        synchronized (this) {
            // The snapshot is taken under the lock, but sending happens outside it, so a slow
            // client does not block connect or shutdown.
            handlers = new ArrayList<ServerConnectionHandler>(connections.values());
        }
        // A single command object is built once and sent to every client. A failed send is logged
        // per client and the rest still receive it.
        final InvocationCmd cmd = new InvocationCmd(subject, arg, metadata);
        for (final ServerConnectionHandler handler : handlers) {
            try {
                handler.broadcast(cmd);
            } catch (final IOException e) {
                log.warn("Broadcast [" + subject + "] to client [" + handler.getClientUID() + "] failed.", e);
            }
        }
    }

    @Override
    public void clientTerminated(final UID clientUID) {
        synchronized (this) {
            // Removing an unknown or already removed UID does nothing; listeners are still told
            // below.
            connections.remove(clientUID);
        }
        final List<InvocationHandler> handlers;
        synchronized (invocationHandlers) {
            // Listeners are called on a copy, outside the registry lock, so a listener may itself
            // register or deregister handlers.
            handlers = new ArrayList<InvocationHandler>(invocationHandlers.values());
        }
        for (final InvocationHandler handler : handlers) {
            if (handler instanceof ClientTerminationListener) {
                ((ClientTerminationListener) handler).clientTerminated(clientUID);
            }
        }
        log.info("Client [" + clientUID + "] has terminated.");
    }
}
