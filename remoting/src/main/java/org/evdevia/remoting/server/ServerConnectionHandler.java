/*
 * Serves one client connection: run sends the client its UID, then reads commands in a loop and
 * dispatches each to the visit methods, which run subsystem invocations, return class bytes or
 * hand replies to a pending callback. callBack lets a handler call back into the client and get
 * the reply, either by reading it itself during an invocation or by waiting for the read loop to
 * deliver it. The lock on this object guards every marshaler write and the shared callback state.
 * When reading fails, any waiting callback gets the failure, the marshaler is closed and the
 * registry is told the client ended.
 */
package org.evdevia.remoting.server;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketException;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.remoting.Broadcastable;
import org.evdevia.remoting.CallbackInvocationContext;
import org.evdevia.remoting.InvalidTargetException;
import org.evdevia.remoting.InvocationHandler;
import org.evdevia.remoting.cmd.CallBackCmd;
import org.evdevia.remoting.cmd.Cmd;
import org.evdevia.remoting.cmd.CmdVisitorSupport;
import org.evdevia.remoting.cmd.ExchangeClientUIDCmd;
import org.evdevia.remoting.cmd.InvocationCmd;
import org.evdevia.remoting.cmd.InvocationExceptionCmd;
import org.evdevia.remoting.cmd.InvocationResultCmd;
import org.evdevia.remoting.cmd.LoadClassCmd;
import org.evdevia.remoting.cmd.ReturnClassBytesCmd;
import org.evdevia.remoting.helper.ClassHelper;
import org.evdevia.remoting.loading.ClassBytes;
import org.evdevia.remoting.marshal.Marshaler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectionHandler extends CmdVisitorSupport implements CallbackInvocationContext, Runnable, Closeable {

    private static final Logger log = LoggerFactory.getLogger(ServerConnectionHandler.class);
    
    private final ServerRegistry serverRegistry;
    
    private final UID clientUID;
    
    private final Marshaler marshaler;
    
    private final Map<String, Object> meta;
    
    /**
     * True while visit(InvocationCmd) is inside handler.invoke, when the read loop cannot read, so
     * callBack must read the reply itself.
     */
    private boolean invocationRunning;
    /**
     * The one pending callback, or null; its object is also the monitor a waiting callBack sleeps
     * on and the visit methods notify.
     */
    private CallBackCmd invocation;
    /**
     * Reply slots: a reply is stored only while invocation is set and both slots are empty, so at
     * most one is filled per callback, and callBack clears the one it uses.
     */
    private InvocationResultCmd invocationResult;
    private InvocationExceptionCmd invocationException;

    /**
     * Set by run only when a callback is pending as the read loop dies, so callBack can rethrow
     * it.
     */
    private Throwable exception;

    /**
     * Entries of meta win on equal keys and the call's map is copied, not changed: call {k=1} with
     * meta {k=2, p=3} gives {k=2, p=3}. A null call map returns meta itself; a null meta returns
     * the call map as is.
     */
    private Map<String, Object> buildMetaData(Map<String, Object> m) {
        if (m == null) {
            return meta;
        }
        if (meta != null) {
            m = new HashMap<String, Object>(m);
            m.putAll(meta);
        }
        return m;
    }
    
    public ServerConnectionHandler(final ServerRegistry serverRegistry, final UID clientUID, final Marshaler marshaler,
            Map<String, Object> meta) {
        this.serverRegistry = serverRegistry;
        this.clientUID = clientUID;
        this.marshaler = marshaler;
        this.meta = meta;
        this.invocationRunning = false;
    }

    @Override
    public Broadcastable getBroadcastable() {
        return serverRegistry;
    }

    /**
     * Used only on the synchronous path of callBack: stores replies like the outer visit methods
     * but notifies nobody, since the reading thread consumes them itself.
     */
    private class CallBackCmdVisitor extends CmdVisitorSupport {
        @Override
        public void visit(final InvocationExceptionCmd cmd) {
            synchronized (ServerConnectionHandler.this) {
                if (ServerConnectionHandler.this.invocation == null || ServerConnectionHandler.this.invocationResult != null
                        || ServerConnectionHandler.this.invocationException != null) {
                    super.visit(cmd);
                    return;
                }
                ServerConnectionHandler.this.invocationException = cmd;
            }
        }

        @Override
        public void visit(final InvocationResultCmd cmd) {
            synchronized (ServerConnectionHandler.this) {
                if (ServerConnectionHandler.this.invocation == null || ServerConnectionHandler.this.invocationResult != null
                        || ServerConnectionHandler.this.invocationException != null) {
                    super.visit(cmd);
                    return;
                }
                ServerConnectionHandler.this.invocationResult = cmd;
            }
        }
    }

    @Override
    public Object callBack(final UID callbackUID, final Object arg, final Map<String, Object> metadata)
            throws InvocationTargetException, IOException {
        final CallBackCmd invocation = new CallBackCmd(callbackUID, arg, metadata);
        final boolean synchronousOperation;
        // Writing and registering under one lock keeps the command from interleaving with other
        // writes and rejects a second callback while one is pending.
        synchronized (this) {
            if (this.invocation != null) {
                throw new IOException("Concurrent remote invocations are not implemented.");
            }
            marshaler.writeObject(invocation);
            this.invocation = invocation;
            synchronousOperation = invocationRunning;
        }
        // The read loop is stuck in visit(InvocationCmd), so nobody else would read the reply; it
        // is read here and stored by CallBackCmdVisitor.
        if (synchronousOperation) {
            try {
                final Object obj = marshaler.readObject();
                Cmd.acceptCmd(obj, new CallBackCmdVisitor());
            } catch (final Throwable e) {
                // On any read failure the callback is dropped and the connection closed before the
                // error is reported as an IOException.
                synchronized (this) {
                    this.invocation = null;
                    marshaler.close();
                }
                final IOException ioe = new IOException("Exception caught during read of reponse to callback invocation.");
                ioe.initCause(e);
                throw ioe;
            }
        } else {
            try {
                // The reply may come before the wait, so the wait ends only once one is set.
                synchronized (this.invocation) {
                    while (invocationResult == null && invocationException == null && exception == null)
                        this.invocation.wait();
                }
            } catch (final InterruptedException e) {
                synchronized (this) {
                    this.invocation = null;
                    marshaler.close();
                }
                throw new IOException("Wait for invocation result has been interrupted.");
            }
        }

        final Object ret;
        // A result is returned; an exception reply becomes InvocationTargetException around the
        // client's throwable; a read-loop failure is rethrown as IOException, wrapped if needed;
        // no outcome is an illegal state. invocation is cleared first so a new callback can start.
        synchronized (this) {
            this.invocation = null;
            if (invocationResult == null) {
                if (invocationException != null) {
                    final Throwable e = invocationException.getException();
                    invocationException = null;
                    throw new InvocationTargetException(e);
                } else {
                    if (exception instanceof IOException) {
                        throw (IOException) exception;
                    } else if (exception != null) {
                        final IOException ioe = new IOException("Exception caught during read of reponse to callback invocation.");
                        ioe.initCause(exception);
                        throw ioe;
                    } else {
                        throw new IllegalStateException("Illegal state while fetching reponse to callback invocation.");
                    }
                }
            }
            ret = invocationResult.getResult();
            invocationResult = null;
        }
        return ret;
    }

    @Override
    public UID getClientUID() {
        return clientUID;
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Connection handler for client [" + getClientUID() + "] has been started.");
        }
        try {
            // Send the client UID to the client
            synchronized (this) {
                marshaler.writeObject(new ExchangeClientUIDCmd(getClientUID()));
            }
            // Runs until a read or a visit throws; that is the only way out.
            while (true) {
                final Object obj = marshaler.readObject();
                Cmd.acceptCmd(obj, this);
            }
        } catch (final Throwable e) {

            // EOF and socket errors are how a closed connection shows up here, so they are only
            // traced.
            if (e instanceof EOFException) {
                if (log.isTraceEnabled()) {
                    log.trace("EOF while receiving an object from client [" + getClientUID() + "]", e);
                }
            } else if (e instanceof SocketException) {
                if (log.isTraceEnabled()) {
                    log.trace("Socket closed while receiving an object from client [" + getClientUID() + "]", e);
                }
            } else {
                log.error("Error while receiving an object from client [" + getClientUID() + "]", e);
            }

            // A waiting callBack could never get a reply now, so it is woken and finds the failure
            // in exception.
            synchronized (this) {
                if (this.invocation != null) {
                    this.exception = e;
                    synchronized (this.invocation) {
                        this.invocation.notify();
                    }
                }
                marshaler.close();
            }
            serverRegistry.clientTerminated(clientUID);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        marshaler.close();
    }
    
    /**
     * Uses the same lock as every other write, so a broadcast never interleaves with a response or
     * callback.
     */
    public synchronized void broadcast(final InvocationCmd cmd) throws IOException {
        marshaler.writeObject(cmd);
    }
    
    @Override
    public void visit(final InvocationCmd cmd) {
        final String subSystem = cmd.getSubSystem();
        final InvocationHandler handler = serverRegistry.getInvocationHandler(subSystem);
        Cmd response;
        if (handler == null) {
            response = new InvocationExceptionCmd(new InvalidTargetException("Subsystem [" + subSystem + "] does not exist."));
        } else {
            try {
                synchronized (this) {
                    this.invocationRunning = true;
                }
                final Object res = handler.invoke(this, cmd.getArg(), buildMetaData(cmd.getMetadata()));
                response = new InvocationResultCmd(res);
            } catch (final Throwable e) {
                if (log.isDebugEnabled()) {
                    log.debug("Invocation threw excpetion", e);
                }
                response = new InvocationExceptionCmd(e);
            }
        }

        // If writing the response fails, the RuntimeException leaves this visit, and in run any
        // throwable ends the connection.
        synchronized (this) {
            this.invocationRunning = false;
            try {
                marshaler.writeObject(response);
            } catch (final IOException e) {
                throw new RuntimeException("I/O exception writing invocation response.", e);
            }
        }
    }
    
    @Override
    public void visit(final LoadClassCmd cmd) {
        final String className = cmd.getClassName();
        if (log.isDebugEnabled()) {
            log.debug("Received request to load class [" + className + "].");
        }
        ClassBytes classBytes = null;
        final byte[] bytes;
        try {
            bytes = ClassHelper.getCompiledClass(className, serverRegistry.getMarshalClassLoader());
        } catch (Exception e) {
            throw new RuntimeException("Exception while getting compiled class [" + className + "].", e);
        }
        if (bytes != null) {
            classBytes = new ClassBytes(className, bytes);
        }
        if (log.isDebugEnabled()) {
            log.debug("Writing classBytes [" + classBytes + "].");
        }
        final ReturnClassBytesCmd response = new ReturnClassBytesCmd(classBytes);
        synchronized (this) {
            try {
                marshaler.writeObject(response);
            } catch (final IOException e) {
                throw new RuntimeException("I/O exception writing load class response.", e);
            }
        }
    }
    
    @Override
    public void visit(final InvocationResultCmd cmd) {
        synchronized (this) {
            if (this.invocation == null || this.invocationResult != null || this.invocationException != null) {
                super.visit(cmd);
                return;
            }
            this.invocationResult = cmd;
        }
        synchronized (this.invocation) {
            this.invocation.notify();
        }
    }

    @Override
    public void visit(final InvocationExceptionCmd cmd) {
        synchronized (this) {
            if (this.invocation == null || this.invocationResult != null || this.invocationException != null) {
                super.visit(cmd);
                return;
            }
            this.invocationException = cmd;
        }
        synchronized (this.invocation) {
            this.invocation.notify();
        }
    }
}
