package org.evdevia.remoting;

import java.rmi.server.UID;

/**
 * Context for an invocable object that is passed to every call that gets invoked as a remote call.
 * 
 * 
 */
public interface InvocationContext {
	/**
	 * The client-UID of the currently active client.
	 * 
	 * @return The client-UID of the currently active client.
	 */
	UID getClientUID();
}
