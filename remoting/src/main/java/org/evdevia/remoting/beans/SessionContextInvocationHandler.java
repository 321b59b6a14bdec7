/*
 * Handles session commands sent as the invocation argument. An open command passes the client id
 * and request metadata to the session manager; a close command closes the session and then drops
 * all return callbacks of that client. Client termination runs the same cleanup as a close. Both
 * collaborators are optional and their steps are skipped when unset; the command value is echoed
 * back as the result.
 */
package org.evdevia.remoting.beans;

import java.rmi.server.UID;
import java.util.Map;

import org.evdevia.remoting.InvocationContext;
import org.evdevia.remoting.InvocationHandler;
import org.evdevia.remoting.server.ClientTerminationListener;

public class SessionContextInvocationHandler implements InvocationHandler,
		ClientTerminationListener {
	private SessionManager sessionManager;

	private ReturnCallbackHandler returnCallbackHandler;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.evdevia.remoting.InvocationHandler#invoke(org.evdevia.remoting.
	 * InvocationContext, java.lang.Object, java.util.Map)
	 */
	@Override
	public Object invoke(InvocationContext ctx, Object arg,
			Map<String, Object> metadata) throws Throwable {
		// Calling equals on the constant means a null argument falls through to the exception
		// instead of failing here.
		if (SessionCmd.OPEN_SESSION.equals(arg)) {
			if (sessionManager != null) {
				// A SecurityException from openSession propagates, so OPEN_SESSION is returned
				// only when the session was accepted.
				sessionManager.openSession(ctx.getClientUID(), metadata);
			}
			return SessionCmd.OPEN_SESSION;
		} else if (SessionCmd.CLOSE_SESSION.equals(arg)) {
			if (sessionManager != null) {
				sessionManager.closeSession(ctx.getClientUID());
			}
			if (returnCallbackHandler != null) {
				returnCallbackHandler.deregisterAllCallbacks(ctx.getClientUID());
			}
			return SessionCmd.CLOSE_SESSION;
		} else {
			throw new UnsupportedOperationException("Operation [" + arg
					+ "] is not supported.");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.evdevia.remoting.server.ClientTerminationListener#clientTerminated
	 * (java.rmi.server.UID)
	 */
	@Override
	public void clientTerminated(UID clientUID) {
		// Mirrors the close command so a client that disconnects without closing still has its
		// session and callbacks released.
		if (sessionManager != null) {
			sessionManager.closeSession(clientUID);
		}
		if (returnCallbackHandler != null) {
			returnCallbackHandler.deregisterAllCallbacks(clientUID);
		}
	}

	public ReturnCallbackHandler getReturnCallbackHandler() {
		return returnCallbackHandler;
	}

	public void setReturnCallbackHandler(
			ReturnCallbackHandler returnCallbackHandler) {
		this.returnCallbackHandler = returnCallbackHandler;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public void setSessionManager(SessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

}
