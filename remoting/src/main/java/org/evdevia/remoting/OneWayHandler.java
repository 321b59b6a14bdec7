package org.evdevia.remoting;

import java.util.Map;

/**
 * Handler for calls that return nothing, such as the broadcast handlers registered on a client.
 */
public interface OneWayHandler {
	/**
	 * Remote calls that are one-way calls are handed to this handler.
	 * 
	 * @param ctx
	 *          RPC-Context.
	 * @param arg
	 *          The argument that was passed in the call.
	 * @param metaData
	 *          Metadata as passed by the calling client.
	 */
	void doOneWay(InvocationContext ctx, Object arg, Map<String, Object> metaData);
}
