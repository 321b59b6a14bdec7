/*
 * Extends the invocation context so a handler can call a client-side callback by its UID or reach
 * a broadcaster.
 */
package org.evdevia.remoting;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.server.UID;
import java.util.Map;

public interface CallbackInvocationContext extends InvocationContext {
	Object callBack(UID callbackId, Object arg, Map<String, Object> metadata) throws InvocationTargetException, IOException;

	Broadcastable getBroadcastable();
}
