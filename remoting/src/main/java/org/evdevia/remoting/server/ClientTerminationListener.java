package org.evdevia.remoting.server;

import java.rmi.server.UID;

/**
 * Is told when the connection of a client has ended.
 */
public interface ClientTerminationListener {

    void clientTerminated(UID clientUID);
}
