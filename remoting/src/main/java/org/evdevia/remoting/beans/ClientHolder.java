package org.evdevia.remoting.beans;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeoutException;

import org.evdevia.remoting.client.Client;
import org.evdevia.remoting.client.ClientManager;
import org.evdevia.util.aop.ThreadLocalManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class, indirectly referenced from thread local storage, is the actual
 * client instance together with the thread context.
 */
public class ClientHolder {
    /** Logger for this class */
    private final static Logger log = LoggerFactory.getLogger(ClientHolder.class);

    /** The client instance associated with the current thread. */
    private final Client client;

    /** Flag whether we already initialized the session context. */
    private boolean hasSession;

    /** Callbacks currently over this client. */
    private int nCallbacks = 0;

    /**
     * Constructor, stores a non-null client instance.
     * 
     * @param client
     *            the non-null client instance to be put bond to the current
     *            thread
     */
    ClientHolder(Client client) {
        this.client = client;
        hasSession = false;
    }

    /**
     * Add one more callback pending over this client.
     */
    void addCallback() {
        ++nCallbacks;
    }

    /**
     * Remove one callback pending over this client.
     */
    void removeCallback() {
        --nCallbacks;
    }

    /**
     * Get the client hold by this context holder.
     * 
     * @return the associated client instance
     */
    Client getClient() {
        return client;
    }

    /**
     * Mark we already sent a session context.
     * 
     * @param hasSession
     *            the marker
     */
    void setHasSession(boolean hasSession) {
        this.hasSession = hasSession;
    }

    /**
     * Query whether we already sent a session context.
     * 
     * @return the the marker
     */
    boolean isHasSession() {
        return hasSession;
    }

    /**
     * Query whether we can remove the client instance from the thread local
     * storage.
     * 
     * @return <code>true</code> iff the client is no longer needed
     */
    boolean isDisposable() {
        // The holder may be released once the client is disconnected, or once it has no open
        // session and no pending callbacks.
        return !client.isConnected() || (!hasSession && (nCallbacks == 0));
    }

    /**
     * Get the holder bound to the current thread for the given client manager.
     * 
     * @return the bound holder or <code>null</code> if none is bound
     */
    static ClientHolder getContextInner(ClientManager clientManager) {
        // Holders are bound under the manager's unique ID, so each client manager has its own
        // binding per thread.
        return (ClientHolder) ThreadLocalManager.getBoundResource(clientManager.getUniqueID());
    }

    /**
     * Get the context client associated to the current thread, will return
     * <code>null</code> if none is bound.
     * 
     * @return the client
     */
    public static Client getContext(ClientManager clientManager) {
        ClientHolder ch = getContextInner(clientManager);
        if (ch == null)
            return null;
        return ch.getClient();
    }

    /**
     * Open a session for the given client.
     * 
     * @param client
     *            the client instance to use for communocation
     * @throws InvocationTargetException
     *             problems opening the session
     * @throws IOException
     *             transport errors opening the session
     */
    private static void openSession(Client client, String sessionContextSubSystem,
            SessionAuthenticator sessionAuthenticator) throws InvocationTargetException, IOException {
        if (sessionAuthenticator == null)
            client.invoke(sessionContextSubSystem, SessionCmd.OPEN_SESSION, null);
        else
            client.invoke(sessionContextSubSystem, SessionCmd.OPEN_SESSION, sessionAuthenticator.createCredentials(client
                    .getClientUID()));
    }

    /**
     * Close the session of the given client.
     * 
     * @param client
     *            the client instance to use for communocation
     * 
     * @throws InvocationTargetException
     *             problems closing the session
     * @throws IOException
     *             transport errors closing the session
     */
    private static void closeSession(Client client, String sessionContextSubSystem) throws InvocationTargetException,
            IOException {
        client.invoke(sessionContextSubSystem, SessionCmd.CLOSE_SESSION, null);
    }

    /**
     * Activates a new client and binds it to the current thread together with
     * opening a new remote session for it.
     * 
     * @return the bound remote client
     * @throws IOException
     * @throws TimeoutException
     * @throws InvocationTargetException
     */
    public static Client openContext(ClientManager clientManager, String sessionContextSubSystem,
            SessionAuthenticator sessionAuthenticator) throws TimeoutException, IOException, InvocationTargetException {
        ClientHolder holder = (ClientHolder) ThreadLocalManager.getBoundResource(clientManager.getUniqueID());
        // A session still open on this thread is closed first. That close may also passivate the
        // old client and unbind it.
        if (holder != null && holder.isHasSession()) {
            log.warn("Closing left-over session for current thread [" + Thread.currentThread().getName()
                    + "] before trying to open session.");
            closeContextInner(holder, clientManager, sessionContextSubSystem);
        }

        // A holder still bound to the thread, e.g. for pending callbacks, is reused, so its client
        // is not lost. Otherwise a fresh client is activated.
        final ClientHolder bound = getContextInner(clientManager);
        holder = bound != null ? bound : new ClientHolder(clientManager.activateClient());
        if (log.isDebugEnabled())
            log.debug("Binding client session context to current thread [" + Thread.currentThread().getName() + "].");
        try {
            if (log.isDebugEnabled())
                log.debug("Opening remote session for current thread [" + Thread.currentThread().getName() + "].");
            try {
                // After a transport error the client reconnects and retries exactly once. A second
                // IOException is not retried here.
                openSession(holder.getClient(), sessionContextSubSystem, sessionAuthenticator);
            } catch (IOException e) {
                // On a transport error, reconnect once and retry opening the
                // session.
                log.warn("Transport error while opening session, trying to reconnect.", e);
                holder.getClient().disconnect();
                holder.getClient().connect();
                openSession(holder.getClient(), sessionContextSubSystem, sessionAuthenticator);
                log.info("Successfully reconnected client.");
            }
            holder.setHasSession(true);
        } catch (Throwable e) {
            // A reused holder stays bound for its callbacks, which release it.
            if (holder != bound) {
                holder.getClient().disconnect();
                clientManager.passivateClient(holder.getClient());
            }
            throw e;
        }
        ThreadLocalManager.bindResource(clientManager.getUniqueID(), holder);
        return holder.getClient();
    }

    /**
     * Closes the session of the current thread and releases the client bound
     * to it if it is no longer needed.
     */
    public static void closeContext(ClientManager clientManager, String sessionContextSubSystem) {
        ClientHolder holder = getContextInner(clientManager);
        if (holder == null) {
            log.warn("No session context for current thread [" + Thread.currentThread().getName()
                    + "] when trying to close session.");
            return;
        }
        closeContextInner(holder, clientManager, sessionContextSubSystem);
    }

    /**
     * Inner part of closing a disposable client.
     */
    private static void closeContextInner(ClientHolder holder, ClientManager clientManager,
            String sessionContextSubSystem) {
        // A close request is only sent over a connected client.
        if (holder.getClient().isConnected()) {
            try {
                if (log.isDebugEnabled())
                    log.debug("Closing remote session of current thread [" + Thread.currentThread().getName() + "].");
                closeSession(holder.getClient(), sessionContextSubSystem);
            } catch (Throwable e) {
                log.warn("Error closing remote session of current thread [" + Thread.currentThread().getName() + "].",
                        e);
            }
            holder.setHasSession(false);
        }
        // While callbacks are pending, the holder stays bound to the thread after its session
        // closes.
        if (holder.isDisposable()) {
            clientManager.passivateClient(holder.getClient());
            ThreadLocalManager.unbindResource(clientManager.getUniqueID());
        }
        if (log.isDebugEnabled())
            log.debug("Unbinding client session context Session from current thread ["
                    + Thread.currentThread().getName() + "].");
    }

    /**
     * Binds the context client - creating it if necessary - to the current
     * thread without creating a session. <br/>
     * This function is to be invoked to handle a callback.
     * 
     * @return the bound remote client
     * @throws TimeoutException
     *             when no client is available after a certain time
     */
    public static Client bindToReturnCallback(ClientManager clientManager) throws TimeoutException {
        ClientHolder holder = (ClientHolder) ThreadLocalManager.getBoundResource(clientManager.getUniqueID());
        // A holder already bound to the thread is reused, so a callback shares the client of an
        // open session. Each call must be paired with releaseFromReturnCallback.
        if (holder == null)
            holder = new ClientHolder(clientManager.activateClient());
        holder.addCallback();
        if (log.isDebugEnabled())
            log.debug("Binding context client to current thread [" + Thread.currentThread().getName() + "].");
        // Rebinding the same holder leaves the binding unchanged. A new holder becomes the
        // thread's binding.
        ThreadLocalManager.bindResource(clientManager.getUniqueID(), holder);
        return holder.getClient();
    }

    /**
     * Release the current thread from handling a callback. Returns the client
     * to the client pool if indicated.
     */
    public static void releaseFromReturnCallback(ClientManager clientManager) {
        ClientHolder holder = (ClientHolder) ThreadLocalManager.getBoundResource(clientManager.getUniqueID());
        if (holder == null) {
            log.warn("No context client for current thread [" + Thread.currentThread().getName()
                    + "] when trying to release a callback-nound session.");
            return;
        }
        // Decrements the count added by bindToReturnCallback. The client is returned only when no
        // session and no other callbacks remain.
        holder.removeCallback();
        if (holder.isDisposable()) {
            clientManager.passivateClient(holder.getClient());
            ThreadLocalManager.unbindResource(clientManager.getUniqueID());
        }
        if (log.isDebugEnabled())
            log.debug("Unbinding context client from current thread [" + Thread.currentThread().getName() + "].");
    }
}
