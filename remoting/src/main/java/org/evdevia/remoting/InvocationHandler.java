package org.evdevia.remoting;

import java.util.Map;

/**
 * Handles calls for one subsystem; also used on the client for callbacks registered with
 * RemoteInvoker.registerCallback.
 */
public interface InvocationHandler {
	/**
	 * Callback for invocation handlers.
	 * 
	 * @param ctx Invocation context that gives access to the client-handle of the caller.
	 * @param arg The object that was passed by the caller.
	 * @param metadata Any metadata that was passed by the caller upon invocation time.
	 * @return The object that gets passed back to the caller.
	 * @throws Throwable An exception gets translated into an error on the client upon remote invocation.
	 */
	Object invoke(InvocationContext ctx, Object arg, Map<String, Object> metadata) throws Throwable;
}
