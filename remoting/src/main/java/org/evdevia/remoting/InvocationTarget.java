package org.evdevia.remoting;

import java.io.IOException;
import java.util.Map;

/**
 * A remotely invokable object. You can register remotely invokable methods with this object.
 * 
 *
 */
public interface InvocationTarget extends Broadcastable {
	/**
	 * Register an invocation handler for the given subSystem.
	 * 
	 * @param subSystem
	 *          Name of the subsystem that is to be registered with this invocation handler.
	 * @param handler
	 *          The invocation handler that will be called.
	 */
	void registerInvocationHandler(String subSystem, InvocationHandler handler);
	
	/**
	 * Deregister an invocation handler.
	 * 
	 * @param subSystem
	 *          Name of the subsystem that is to be deregistered.  
	 */
	void deregisterInvocationHandler(String subSystem);
	
	/**
	 * Set the invocation handlers as given in the map {@code subSystemHandlers}. This method 
	 * will overwrite all invocation handlers that existed before.
	 * 
	 * @param subSystemHandlers
	 *          A map that associates names of subsystems with the corresponding invocation handlers.
	 */
	void setInvocationHandlers(Map<String, InvocationHandler> subSystemHandlers);
	
	/**
	 * Shuts down the invocation target.
	 */
	void shutdown();

	/**
	 * Starts a listener.
	 * 
	 * @throws IOException If the listener cannot be started.
	 */
	void listen() throws IOException;
}
