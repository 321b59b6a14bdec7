package org.evdevia.remoting.beans;

import java.rmi.server.UID;

import org.evdevia.remoting.InvocationHandler;

/**
 * An invocation handler is responsible for remapping interfaces to specified
 * target objects.
 */
public interface ReturnCallbackHandler extends InvocationHandler {
    /**
     * Documents the property of a client containing the proxy-GUID
     */
    public static final String RETURN_PROXY_GUID_PROPERTY = "org.evdevia.remoting.returnProxy";

    /**
     * Check whether this class handles callbacks for the indicated type.
     * 
     * @param type
     *            the callback interface
     * @return <code>true</code> when this is supported
     */
    boolean isCallbackInterface(Class<?> type);

    /**
     * Registers an invocation handler for wrapping a dynamic proxy as callback.
     * The handler instance is returned to later find and remove the callback.
     * Immediately after this call the callback can be remotely invoked.
     * 
     * @param clientUID
     *            the UID of the client the callback is associated to
     * @param type
     *            the exception-free interface the callback should implement.
     * @param handler
     *            the callback implementation
     * @return a unique identifier representing the callback
     */
    UID registerCallback(UID clientUID, Class<?> type, Object handler);

    /**
     * Removes a callback.
     * 
     * @param clientUID
     *            the UID of the client the callback is associated to
     * @param id
     *            the unique identifier of the callback as returned by a call to
     *            {@link #registerCallback(UID, Class, Object)}
     */
    void deregisterCallback(UID clientUID, UID id);

    /**
     * Removes all callbacks belonging to the given client.
     * 
     * @param clientUID
     *            the UID of the client the callbacks are associated to
     */
    void deregisterAllCallbacks(UID clientUID);

    /**
     * Counts callbacks currently held for that client.
     * 
     * @param clientUID
     *            the UID of the client the callbacks are associated to
     * @return the number of currently active callbacks
     */
    int countCallbacks(UID clientUID);
}
