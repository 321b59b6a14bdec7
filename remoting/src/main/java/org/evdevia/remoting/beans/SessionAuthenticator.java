package org.evdevia.remoting.beans;

import java.rmi.server.UID;
import java.util.Map;

/**
 * Companion class for session management
 * 
 *
 */
public interface SessionAuthenticator {
	/**
	 * Create a credentials object upon session open and put it into
	 * the metadata. This metadata object then will be called for checking
	 * credentials upon session open.
	 * 
	 * @param sessionId The session Id being created.
	 */
	public Map<String,Object> createCredentials(UID sessionId);
}
