/*
 * Lifecycle contract for a source of clients: start it, activate a Client for each use, then
 * passivate that same Client to return it.
 */
package org.evdevia.remoting.client;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import javax.security.auth.Destroyable;

public interface ClientManager extends Destroyable {

	void start() throws IOException;

	String getUniqueID();
	
	Client activateClient() throws TimeoutException;
	
	void passivateClient(Client client);
	
}
