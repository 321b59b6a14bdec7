package org.evdevia.remoting.beans;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.remoting.Destroyable;
import org.evdevia.remoting.InvocationContext;
import org.evdevia.remoting.RemoteInvocation;
import org.evdevia.remoting.RemoteInvocationFailureException;
import org.evdevia.remoting.server.ClientTerminationListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The invocation handler for return callback.
 * 
 * <h1>Details on return callback</h1>
 * 
 * <ul>
 * <li>Sessions may have registered an arbitrary number of return callback
 * objects.</li>
 * <li>Each callback object is a plain Java object that implements one of the
 * return callback interfaces as given in the returnCallbackInterfaces
 * property.</li>
 * <li>All methods as given in the return callback objects must have arguments,
 * result and exception types that implement java.io.Serializable unless they
 * are local to the callee (non-transferable).</li>
 * <li>An arbitrary number of callbacks can be registered per session.</li>
 * <li>Callbacks are registered and deregistered. When a session is removed, all
 * callbacks associated to the session will automatically get deregistered. When
 * a client wants to deregister a single callback, it can do so using the return
 * callback handler as given in the invocation context.</li>
 * <li>In order to invoke a method on the return callback object, the client has
 * to create an invocation request and send it in a normal RPC exchange.</li>
 * <li>The invocation requests shall carry a request property with key
 * <code>org.evdevia.remoting.returnProxy</code>. The value of the property
 * shall be the guid as being returned from the callback registration.</li>
 * <li>Callback objects may throw exceptions as specified in the return callback
 * interfaces' methods.</li>
 * <li>Callback objects may be invoked by multiple concurrent threads, so
 * callback objects shall be synchronized appropriately.</li>
 * </ul>
 * 
 * <h1>Auto-deregistration</h1>
 * 
 * <ul>
 * <li>Every callback interface will be scanned for methods whose name matches
 * the close-method regular expression or being annotated with
 * {@link org.evdevia.remoting.annotations.CloseMethod}. For the matching
 * methods, any object implementing the interface in a callback call will be
 * deregistered from the registry upon invocation of that method.</li>
 * <li>For all callback interfaces, any registered callback object will be
 * deregistered from the registry upon disconnect of the client session.</li>
 * </ul>
 * 
 * <h1>Required Configuration</h1>
 * 
 * <ul>
 * <li>returnCallbackInterfaces: A list of classes with the return callback
 * interfaces.</li>
 * <li>closeMethodRegex: An optional regular expression that matches methods,
 * which shall lead to auto-derigstration from the registry upon method
 * completion. Methods, which match this regular expression must have the same
 * requirements as their interface classes.</li>
 * </ul>
 * 
 */
public class ReturnCallbackInvocationHandler extends ReturnCallbackSupport
		implements ReturnCallbackHandler, Destroyable,
		ClientTerminationListener {
	private static final Logger log = LoggerFactory
			.getLogger(ReturnCallbackInvocationHandler.class);

	/**
	 * Binds a callback guid to the client session that registered it, the interface it is called
	 * through and the target object.
	 */
	private static class CallbackEntry {
		public final UID sessionId;

		public final Class<?> iface;

		public final Object target;

		public CallbackEntry(UID sessionId, Class<?> iface, Object target) {
			this.sessionId = sessionId;
			this.iface = iface;
			this.target = target;
		}
	}

	/**
	 * The map to resolve proxy guids to callback information.
	 */
	private Map<UID, CallbackEntry> callbackRegistry;

	/**
	 * A map to resolve session ids to all their callback proxy guids.
	 */
	private Map<UID, Set<UID>> callbacksBySessionId;

	/**
	 * Synchronized so lookups see registrations and removals made under the same lock by other
	 * threads.
	 */
	private synchronized CallbackEntry getCallbackEntry(UID guid) {
		return callbackRegistry.get(guid);
	}

	@Override
	public boolean isInitialized() {
		// destroy() sets the registry back to null, so this turns false again after destroy.
		return callbackRegistry != null;
	}

	@Override
	public void initialize() throws Exception {
		super.initialize();

		callbackRegistry = new HashMap<>();
		callbacksBySessionId = new HashMap<>();
	}

	@Override
	public void destroy() {
		// The null guard makes a repeated destroy() a no-op.
		if (callbackRegistry != null) {
			// With debug enabled the counts are always logged, even when zero; otherwise only
			// left-over callbacks are reported, as a warning.
			if (log.isDebugEnabled()) {
				log.debug("Found [" + callbackRegistry.size()
						+ "] left-over callback objects from ["
						+ callbacksBySessionId.size() + "] sessions.");
			} else if (callbackRegistry.size() > 0) {
				log.warn("Found [" + callbackRegistry.size()
						+ "] left-over callback objects from ["
						+ callbacksBySessionId.size() + "] sessions.");
			}
			callbackRegistry = null;
			callbacksBySessionId = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.evdevia.remoting.InvocationHandler#invoke(org.evdevia.remoting.
	 * InvocationContext, java.lang.Object, java.util.Map)
	 */
	@Override
	public Object invoke(InvocationContext ctx, Object arg,
			Map<String, Object> metadata) throws Throwable {
		if (arg instanceof RemoteInvocation) {
			RemoteInvocation ri = (RemoteInvocation) arg;
			if (metadata == null)
				throw new RemoteInvocationFailureException(
						"The invocation request has not request payload.");

			// A value that is not a UID fails this cast with ClassCastException rather than
			// RemoteInvocationFailureException.
			UID guid = (UID) metadata.get(RETURN_PROXY_GUID_PROPERTY);
			if (guid == null)
				throw new RemoteInvocationFailureException(
						"The invocation request contains no [org.evdevia.remoting.returnProxy] property.");
			CallbackEntry entry = getCallbackEntry(guid);
			// A guid registered by another client is reported as unknown, so a guid only works in
			// the session that registered it.
			if (entry == null || !entry.sessionId.equals(ctx.getClientUID()))
				throw new RemoteInvocationFailureException("The proxy guid ["
						+ guid + "] in session Id [" + ctx.getClientUID()
						+ "] is unknown or expired.");

			// Lookup is by name only; initialize() rejects interfaces with overloaded names, so a
			// name maps to one method.
			MethodInfo m = getMethodInfo(entry.iface, ri.getMethodName());
			if (m == null)
				throw new RemoteInvocationFailureException(
						"The service Iterface [" + entry.iface.getName()
								+ "] contains no method named ["
								+ ri.getMethodName() + "].");

			if (log.isDebugEnabled()) {
				log.debug("Calling method [" + ri.getMethodName()
						+ "] on interface [" + entry.iface + "] on proxy ["
						+ guid + "]...");
			}
			// The inner catch unwraps InvocationTargetException so the caller gets the callback's
			// own exception; the outer finally deregisters after a close method whether the call
			// returned or threw.
			try {
				try {
					Object ret = m.method.invoke(entry.target,
							ri.getArguments());
					if (log.isDebugEnabled()) {
						log.debug("Sucessfully called method ["
								+ ri.getMethodName() + "] on interface ["
								+ entry.iface + "] on proxy [" + guid + "].");
					}
					return ret;
				} catch (InvocationTargetException e) {
					if (log.isDebugEnabled()) {
						log.debug("Caught exception in method ["
								+ ri.getMethodName() + "] of interface ["
								+ entry.iface + "] on proxy [" + guid + "].", e
								.getCause());
					}
					throw e.getCause();
				}
			} finally {
				if (m.closeMethod) {
					if (log.isDebugEnabled()) {
						log.debug("Deregistering callback after close method ["
								+ ri.getMethodName() + "] of interface ["
								+ entry.iface + "] on proxy [" + guid + "].");
					}
					// The entry's session was checked against this client UID above, so both maps
					// are cleared consistently.
					deregisterCallback(ctx.getClientUID(), guid);
				}
			}
		}

		// A null argument is a query that returns the number of callbacks the calling session
		// holds, 0 if none.
		if (arg == null)
			return countCallbacks(ctx.getClientUID());

		throw new RemoteInvocationFailureException(
				"The invocation parameter [" + arg
						+ "] is not of type RemoteInvocation");
	}

	public synchronized int countCallbacks(UID sessionId) {
		Set<UID> cbs = callbacksBySessionId.get(sessionId);
		if (cbs == null)
			return 0;
		return cbs.size();
	}

	/**
	 * Entries are removed from both maps first, under the lock, then each interface's close methods
	 * are called on the removed targets with no arguments and without the lock. A failing close
	 * method is logged and the remaining ones still run.
	 */
	public void deregisterAllCallbacks(UID sessionId) {
		List<CallbackEntry> entries = new LinkedList<>();
		deregisterAllCallbacksInner(sessionId, entries);
		for (CallbackEntry e : entries) {
			List<Method> closeMethods = getCloseMethods(e.iface);
			if (closeMethods != null) {
				for (Method closeMethod : closeMethods) {
					try {
						if (log.isDebugEnabled()) {
							log
									.info("Calling close method ["
											+ closeMethod
											+ "] upon disconnect of client ["
											+ sessionId + "].");
						}
						closeMethod.invoke(e.target);
					} catch (Throwable e1) {
						log.warn("Caught exception calling close method ["
								+ closeMethod + "] upon disconnect of client ["
								+ sessionId + "]", e1);
					}
				}
			}
		}
	}

	private synchronized void deregisterAllCallbacksInner(UID sessionId,
			List<CallbackEntry> entries) {
		// The maps are null after destroy(), so termination events arriving then are ignored.
		if (callbacksBySessionId == null)
			return;

		// Removing the whole set at once means a later call for the same session finds nothing and
		// returns early.
		Set<UID> guids = callbacksBySessionId.remove(sessionId);
		if (guids == null)
			return;
		if (log.isDebugEnabled()) {
			log.debug("Deregistering [" + guids.size()
					+ "] callbacks for session Id [" + sessionId + "].");
		}

		for (UID guid : guids) {
			if (log.isDebugEnabled()) {
				log.debug("callback for session Id [" + sessionId
						+ "] and GUID [" + guid + "] has been deregistered.");
			}
			CallbackEntry e = callbackRegistry.remove(guid);
			// A null list only drops the registrations and collects nothing.
			if (entries != null)
				entries.add(e);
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
		deregisterAllCallbacks(clientUID);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.evdevia.remoting.beans.ReturnCallbackHandler#deregisterCallback(java
	 * .rmi.server.UID, java.rmi.server.UID)
	 */
	@Override
	public synchronized void deregisterCallback(UID sessionId, UID guid) {
		if (log.isDebugEnabled()) {
			log.debug("Deregistering callback for session Id [" + sessionId
					+ "] and GUID [" + guid + "].");
		}

		// Removal is by guid alone; a session mismatch is only logged, and the guid is taken out
		// of the owning session's set.
		CallbackEntry entry = callbackRegistry.remove(guid);
		if (entry == null) {
			log.warn("deregisterCallback: No callback for session Id ["
					+ sessionId + "] and GUID [" + guid + "] could be found.");
		} else {
			if (!sessionId.equals(entry.sessionId))
				log.warn("deregisterCallback: callback for GUID ["
						+ guid + "] has been registered for session Id ["
						+ sessionId + "] deregistered in session Id ["
						+ entry.sessionId + "].");
			Set<UID> guids = callbacksBySessionId.get(entry.sessionId);
			if (guids == null || !guids.remove(guid)) {
				log.warn("deregisterCallback: No callback for GUID ["
						+ guid + "] has not been associated to session Id ["
						+ entry.sessionId + "].");
			} else if (guids.size() == 0) {
				// Empty sets are dropped, so the map only holds sessions with at least one
				// callback.
				callbacksBySessionId.remove(entry.sessionId);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.evdevia.remoting.beans.ReturnCallbackHandler#isCallbackInterface(java
	 * .lang.Class)
	 */
	@Override
	public boolean isCallbackInterface(Class<?> iface) {
		// True only for interfaces listed in returnCallbackInterfaces when initialize() ran.
		return getCallbackInterfaceMethods(iface) != null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.evdevia.remoting.beans.ReturnCallbackHandler#registerCallback(java
	 * .rmi.server.UID, java.lang.Class, java.lang.Object)
	 */
	@Override
	public synchronized UID registerCallback(UID sessionId, Class<?> iface,
			Object target) {
		// A fresh UID per registration, so registering the same target twice gives two independent
		// guids.
		UID guid = new UID();
		if (log.isDebugEnabled()) {
			log.debug("Registering callback for session Id [" + sessionId
					+ "] and GUID [" + guid + "], interface [" + iface.getName()
					+ "].");
		}

		// The interface is not checked here; if it was not configured, invoke() later fails with
		// "no method named".
		callbackRegistry.put(guid, new CallbackEntry(sessionId, iface, target));

		Set<UID> guids = callbacksBySessionId.get(sessionId);
		if (guids == null) {
			guids = new HashSet<UID>();
			callbacksBySessionId.put(sessionId, guids);
		}
		guids.add(guid);
		return guid;
	}
}
