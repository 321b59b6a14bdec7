package org.evdevia.remoting.beans;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.remoting.RemoteInvocation;
import org.evdevia.remoting.client.Client;
import org.evdevia.remoting.client.ClientManager;

/**
 * This class creates a proxy for a remote object to be used in a call back over
 * a remoting transport.
 */
public class ReturnCallbackImporter implements ReturnCallbackProxyFactory {
	private static final Log log = LogFactory.getLog(ReturnCallbackImporter.class);

	private ClientManager clientManager;

	/** List of interfaces being treated as callback interfaces I manage. */
	private Set<Class<?>> callbackInterfaces;

	private ClassLoader callbackProxyClassLoader;

	/** Name of my remoting subSystem. */
	private String subSystem;

	/**
	 * Glues a client to this listener and calls methods in the call transport.
	 */
	private class ReturnInvocationHandler implements InvocationHandler {
		/** GUID of the returning proxy. */
		private final Object proxyGUID;

		/** RemotingPayload attached to this proxy. */
		private final Map<String, Object> payload;

		/**
		 * @param proxyGUID
		 *            GUID of the returning proxy.
		 */
		public ReturnInvocationHandler(final Object proxyGUID) {
			this.proxyGUID = proxyGUID;
			payload = new HashMap<String, Object>(3);
			payload.put(ReturnCallbackHandler.RETURN_PROXY_GUID_PROPERTY, proxyGUID);
		}

		/**
		 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
		 *      java.lang.reflect.Method, java.lang.Object[])
		 */
		@Override
		public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
			final Client client;
			final boolean threadBoundClient;
			// A client bound to this thread is reused and stays owned by that context. Otherwise a
			// client is activated just for this call.
			Client foreignClient = ClientHolder.getContext(clientManager);
			if (foreignClient == null) {
				threadBoundClient = false;
				client = clientManager.activateClient();
			} else {
				threadBoundClient = true;
				client = foreignClient;
			}
			try {
				if (log.isDebugEnabled())
					log.debug("Calling method [" + method.getName() + "] on subsystem [" + subSystem + "], GUID [" + proxyGUID + "]...");
				// Only the method name and the arguments are sent, not parameter types. Every call
				// carries the GUID payload.
				final Object res = client.invoke(subSystem, new RemoteInvocation(method.getName(), args), payload);
				if (log.isDebugEnabled())
					log.debug("Successfully called method [" + method.getName() + "] on subsystem [" + subSystem + "], GUID [" + proxyGUID + "].");
				return res;
			} catch (final IOException t) {
				// The failed client is disconnected before the finally block passivates it and
				// before the IOException is rethrown.
				log.error("Disconnecting client upon transport error.", t);
				client.disconnect();
				throw t;
			} catch (final InvocationTargetException ite) {
				// The remote exception is rethrown with the remote frames first and the frames of
				// this call after them. fillInStackTrace replaces its trace with the current
				// thread's, so the remote frames must be saved before it.
				final Throwable e = ite.getCause();
				final StackTraceElement[] foreignStack = e.getStackTrace();
				e.fillInStackTrace();
				final StackTraceElement[] myStack = e.getStackTrace();
				final StackTraceElement[] combinedStack = new StackTraceElement[foreignStack.length + myStack.length];
				System.arraycopy(foreignStack, 0, combinedStack, 0, foreignStack.length);
				System.arraycopy(myStack, 0, combinedStack, foreignStack.length, myStack.length);
				e.setStackTrace(combinedStack);
				throw e;
			} finally {
				// Only a client activated here is handed back. Passivating a thread-bound client
				// would release it under its owner.
				if (!threadBoundClient)
					clientManager.passivateClient(client);
			}
		}
	}

	/** @see ReturnCallbackProxyFactory#createProxy(java.lang.Class, java.lang.Object) */
	@SuppressWarnings("boxing")
	@Override
	public Object createProxy(final Class<?> iface, final Object ret) throws Exception {
		// For interfaces outside the set, ret (the GUID) is returned unchanged.
		if (callbackInterfaces.contains(iface)) {
			if (log.isDebugEnabled())
				log.debug("Creating proxy for interface [" + iface.getName() + "], GUID [" + ret + "].");
			// Without a configured loader, the interface's own loader defines the proxy.
			ClassLoader cl = callbackProxyClassLoader;
			if (cl == null)
				cl = iface.getClassLoader();
			// The proxy implements only iface. toString, equals and hashCode also reach invoke and
			// become remote calls.
			return Proxy.newProxyInstance(cl, new Class<?>[] { iface }, new ReturnInvocationHandler(ret));
		} else {
			return ret;
		}
	}

	public ClientManager getClientManager() {
		return clientManager;
	}

	public void setClientManager(final ClientManager clientManager) {
		this.clientManager = clientManager;
	}

	public String getSubSystem() {
		return subSystem;
	}

	public void setSubSystem(final String subSystem) {
		this.subSystem = subSystem;
	}

	public Set<Class<?>> getCallbackInterfaces() {
		return callbackInterfaces;
	}

	public void setCallbackInterfaces(Set<Class<?>> serviceInterfaces) {
		this.callbackInterfaces = serviceInterfaces;
	}

	/** @return The class loader used for creating the callback proxies. */
	public ClassLoader getCallbackProxyClassLoader() {
		return callbackProxyClassLoader;
	}

	/**
	 * @param callbackProxyClassLoader
	 *            Optional class loader to use for creating the callback
	 *            proxies. By default, the interfaces' class loader is used.
	 */
	public void setCallbackProxyClassLoader(ClassLoader callbackProxyClassLoader) {
		this.callbackProxyClassLoader = callbackProxyClassLoader;
	}

	
}
