/*
 * Opens and closes sessions by client id; openSession may reject the metadata with
 * SecurityException.
 */
package org.evdevia.remoting.beans;

import java.rmi.server.UID;
import java.util.Map;

public interface SessionManager {
	public void openSession(UID sessionId, Map<String, Object> metadata)
			throws SecurityException;

	public void closeSession(UID sessionId);
}
