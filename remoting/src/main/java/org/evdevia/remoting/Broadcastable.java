package org.evdevia.remoting;

import java.util.Map;

/**
 * An object that is able to broadcast messages to all connected clients.
 * 
 *
 */
public interface Broadcastable {
	/**
	 * Broadcast to all connected clients.
	 * 
	 * @param subject
	 *          The subject-line for the broadcast, mainly used to decide how to deal with the 
	 *          message on the client.
	 * @param arg
	 *          Container object for all data the broadcast message needs to carry.
	 * @param metadata
	 *          Any additional metadata that needs to be transmitted. Put special metadata in the 
	 *          {@code "org.evdevia.remoting::"} namespace.
	 */
	void broadcast(String subject, Object arg, Map<String, Object> metadata);
}
