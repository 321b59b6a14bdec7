/*
 * Gives connection handlers subsystem invocation handlers, the class loader for class requests,
 * termination notice and broadcasting.
 */
package org.evdevia.remoting.server;

import org.evdevia.remoting.Broadcastable;
import org.evdevia.remoting.InvocationHandler;

public interface ServerRegistry extends ClientTerminationListener, Broadcastable {

    public InvocationHandler getInvocationHandler(final String subSystem);

    public ClassLoader getMarshalClassLoader();
}
