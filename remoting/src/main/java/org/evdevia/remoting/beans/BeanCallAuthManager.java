package org.evdevia.remoting.beans;

import java.lang.reflect.Method;
import java.rmi.server.UID;
import java.util.Map;

import org.evdevia.remoting.RemoteInvocation;

/**
 * Checks a bean call before it runs; rejection is signalled by throwing SecurityException.
 */
public interface BeanCallAuthManager {
	/**
	 * Called before the invocation of any bean call. 
	 * @param ri The remote invocation that is about to be called.
	 * @param method The method we are supposed to call.
	 * @param clientUID As passed by the RPC. 
	 * @param metadata As passed by the RPC.
	 */
	void authenticate(RemoteInvocation ri, Method method, UID clientUID, Map<String, Object> metadata) throws SecurityException;
}
