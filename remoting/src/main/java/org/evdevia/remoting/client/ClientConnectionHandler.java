/*
 * Connection strategy behind Client: connect installs a threaded or simple implementation, and
 * invoke, loadClass, disconnect and getClientUID delegate to it.
 */
package org.evdevia.remoting.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.server.UID;

import org.evdevia.remoting.cmd.InvocationCmd;
import org.evdevia.remoting.cmd.LoadClassCmd;
import org.evdevia.remoting.loading.ClassBytes;

interface ClientConnectionHandler {

	void close();
	
	Object send(InvocationCmd cmd) throws IOException, InvocationTargetException;

	ClassBytes send(LoadClassCmd cmd) throws IOException;
	
	public UID getClientUID();
}
