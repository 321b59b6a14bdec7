/*
 * Builds a client-side dynamic proxy for a service interface that turns each call into a
 * RemoteInvocation sent to a fixed subsystem through a client from a ClientManager. initialize
 * works out, per method, which parameters are callback objects, and ClientInvocationHandler swaps
 * those for registered callback UIDs while the call runs. A non-null result whose return type has
 * callback interface methods is wrapped in a second proxy, ReturnInvocationHandler, that forwards
 * its calls to the return callback subsystem tagged with that result as GUID. All setters must be
 * called before initialize.
 */
package org.evdevia.remoting.beans;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.remoting.RemoteInvocation;
import org.evdevia.remoting.RemoteInvocationFailureException;
import org.evdevia.remoting.client.Client;
import org.evdevia.remoting.client.ClientManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanImporter extends ReturnCallbackSupport {
	private static final Logger log = LoggerFactory.getLogger(BeanImporter.class);
	
	/**
	 * Pairs a parameter index with the wrapper that turns the argument at that index into a
	 * registered callback handler.
	 */
	private static class CallbackArgument {
		public final int position; 		
		public final CallbackWrapper callbackWrapper;
		
		public CallbackArgument(int position, CallbackWrapper callbackWrapper) {
			this.position = position;
			this.callbackWrapper = callbackWrapper;
		}
	}
	
	private ClientManager clientManager;
	private Class<?> serviceInterface;
	private ClassLoader proxyClassLoader;
	private String subSystem;
	private Object proxy;
	private List<CallbackWrapper> callbackWrappers;
	private boolean reconnectOnTransportError;
	private boolean bindClientToReturnCallbacks;
	private String returnCallbackSubSystem;
	
	/**
	 * Built by initialize only when callbackWrappers is set, and holds only methods with at least
	 * one callback parameter; a null lookup means the arguments go out unchanged.
	 */
	private Map<Method, List<CallbackArgument>> callbackMethods;
	
	/**
	 * Proxy handler for an object returned by a remote call; every call carries that result's GUID
	 * in the payload map.
	 */
	private class ReturnInvocationHandler implements InvocationHandler {
		private final Map<String, Object> payload;
		private final Object proxyGUID;
		private final Map<String, MethodInfo> methodInfos;
		/**
		 * Set once the first close method has run on a thread-bound client, so repeated close
		 * calls become no-ops that return null.
		 */
		private boolean closed;
		
		public ReturnInvocationHandler(Object proxyGUID, Map<String, MethodInfo> methodInfos) {
			this.proxyGUID = proxyGUID;
			this.payload = new HashMap<String, Object>(3);
			this.methodInfos = methodInfos;
			payload.put(ReturnCallbackHandler.RETURN_PROXY_GUID_PROPERTY, proxyGUID);
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			Client client = ClientHolder.getContext(clientManager);
			boolean threadBoundClient;
			MethodInfo mi = null;
			// methodInfos is null unless bindClientToReturnCallbacks was set when this proxy was
			// made, so close tracking only applies in that mode.
			if (methodInfos != null) {
				mi = methodInfos.get(method.getName());
				if (mi != null) {
					if (mi.closeMethod && closed) {
						if (log.isDebugEnabled()) {
							log.debug("Ignoring duplicate call to close method [" + method.getName() + "] on subsystem [" + returnCallbackSubSystem + "], GUID [" + proxyGUID + "]...");
						}
						// Safely ignore this call, we already got the target closed
						return null;
					}
				}
			}
			// With no client bound to this thread, one is activated from the manager for this call
			// alone and passivated in the finally block.
			if (client == null) {
				threadBoundClient = false;
				client = clientManager.activateClient();
			}
			else {
				threadBoundClient = true;
			}
			try {
				try {
					if (log.isDebugEnabled()) {
						log.debug("Calling method [" + method.getName() + "] on subsystem [" + returnCallbackSubSystem + "], GUID [" + proxyGUID + "]...");
					}
					final Object res = client.invoke(
							returnCallbackSubSystem, 
							new RemoteInvocation(method.getName(), args), 
							payload);
					if (log.isDebugEnabled()) {
						log.debug("Successfully called method [" + method.getName() + "] on subsystem [" + returnCallbackSubSystem + "], GUID [" + proxyGUID + "].");
					}
					return res;
				}
				catch(IOException t) {
					log.error("Disconnecting client upon transport error.", t);
					client.disconnect();
					throw t;
				}
				catch(InvocationTargetException ite) {
					// Rethrows the remote cause with a combined stack, remote frames first and
					// then the local frames from fillInStackTrace; 5 remote and 8 local frames
					// give 13, remote ones on top.
					Throwable e = ite.getCause();
					StackTraceElement[] foreignStack = e.getStackTrace();
					e.fillInStackTrace();
					StackTraceElement[] myStack = e.getStackTrace();
					StackTraceElement[] combinedStack = new StackTraceElement[foreignStack.length + myStack.length];
					System.arraycopy(foreignStack, 0, combinedStack, 0, foreignStack.length);
					System.arraycopy(myStack, 0, combinedStack, foreignStack.length, myStack.length);
					e.setStackTrace(combinedStack);
					throw e;
				}
			}
			finally {
				// Only a client activated here is passivated; a thread-bound one is released just
				// once, by the first close method.
				if (!threadBoundClient)
					clientManager.passivateClient(client);
				else if (mi != null)
					if (mi.closeMethod && !closed) {
						ClientHolder.releaseFromReturnCallback(clientManager);
						closed = true;
					}
			}
		}
	};
	
	private class ClientInvocationHandler implements InvocationHandler {
		/**
		 * With reconnectOnTransportError set, a transport failure triggers one reconnect and one
		 * retry; a second IOException goes to the caller.
		 */
		private Object invokeInner(Client client, Method method, Object[] args) throws InvocationTargetException, IOException {
			try {
				return client.invoke(
						subSystem, 
						new RemoteInvocation(method.getName(), args), 
						null);
			}
			catch (IOException e) {
				if (reconnectOnTransportError) {
					log.warn("Transport error while invoking method [" + method.getName() + "] on subsystem [" + subSystem + "], trying to reconnect.", e);
					client.disconnect();
					client.connect();
					log.info("Successfully reconnected client.");
					return client.invoke(
								subSystem, 
								new RemoteInvocation(method.getName(), args),
								null);
				}
				else {
					throw e;
				}
			}
		}
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// The client comes from bindToReturnCallback and is released in the finally block
			// unless it has been handed over to a returned proxy.
			Client client = ClientHolder.bindToReturnCallback(clientManager);
			try {
				try {
					if (log.isDebugEnabled())
						log.debug("Calling method [" + method.getName() + "] on subsystem [" + subSystem + "]...");
					Object res;
					List<CallbackArgument> callbackArguments = null;
					if (callbackMethods != null)
						callbackArguments = callbackMethods.get(method);
					if (callbackArguments == null) {
						res = invokeInner(client, method, args);
					}
					else {
						// Rebuilds the arguments with each non-null callback replaced by its
						// registered UID, copying other slots in runs: for three args with a
						// callback at index 1, index 0 is copied, index 1 becomes the UID, and
						// index 2 is copied after the loop.
						Object[] newArgs = new Object[args.length];
						int ilast = 0;
						UID[] cbIds = new UID[callbackArguments.size()];
						int nCallbacks = 0;
						for (CallbackArgument ca : callbackArguments) {
							Object arg = args[ca.position];
							// A null callback argument is not registered and its slot stays null
							// in newArgs.
							if (arg == null) {
								continue;
							}
							if (ca.position > ilast)
								System.arraycopy(args, ilast, newArgs, ilast, ca.position-ilast);
		    				cbIds[nCallbacks] = client.registerCallback(ca.callbackWrapper.getWrapper(args[ca.position]));
		    				if (log.isDebugEnabled()) {
		    					log.debug("Registered callback no. [" + nCallbacks + "] for argument [" + ca.position + "] with UID [" + cbIds[nCallbacks] + "]...");
		    				}
		    				newArgs[ca.position] = cbIds[nCallbacks];
		    				nCallbacks++;
		    				ilast = ca.position+1;
						}
						if (ilast < args.length)
							System.arraycopy(args, ilast, newArgs, ilast, args.length-ilast);
						// Callbacks registered for this call are deregistered whether the call
						// succeeds or throws, so none outlive it.
						try {
							res = invokeInner(client, method, newArgs);
						}
						catch (Throwable e) {
							for (int icb = 0; icb < nCallbacks; ++icb) {
								CallbackArgument ca = callbackArguments.get(icb);
		    					if (log.isDebugEnabled()) {
		    						log.debug("deregistered callback for argument [" + ca.position + "] with GUID [" + cbIds[icb] + "]...");
		    					}
		    					client.deregisterCallback(cbIds[icb]);
							}
							throw e;
						}
						for (int icb = 0; icb < nCallbacks; ++icb) {
							CallbackArgument ca = callbackArguments.get(icb);
	    					if (log.isDebugEnabled()) {
	    						log.debug("deregistered callback for argument [" + ca.position + "] with GUID [" + cbIds[icb] + "]...");
	    					}
	    					client.deregisterCallback(cbIds[icb]);
						}
					}
					if (log.isDebugEnabled())
						log.debug("Successfully called method [" + method.getName() + "] on subsystem [" + subSystem + "].");
					// Return proxying applies only when getCallbackInterfaceMethods yields info
					// for the declared return type; otherwise the raw result is returned.
					if (res != null) {
						Class<?> rt = method.getReturnType();
						Map<String, MethodInfo> rcbInfo = getCallbackInterfaceMethods(rt);
						if (rcbInfo != null) {
							if (log.isDebugEnabled()) {
								log.debug("Creating proxy for interface [" + rt.getName() + "], GUID [" + res + "].");
							}
							ClassLoader cl = proxyClassLoader;
							if (cl == null) {
								cl = rt.getClassLoader();
							}
							// Clearing client skips the release in finally, leaving the thread
							// binding so a close method later called through the returned proxy on
							// this thread can release it.
							if (bindClientToReturnCallbacks)
								client = null;
							return Proxy.newProxyInstance(
									cl, 
									new Class<?>[] { rt }, 
									new ReturnInvocationHandler(res, bindClientToReturnCallbacks ? rcbInfo : null));
						}
					}
					return res;
				}
				catch(IOException t) {
					log.error("Disconnecting client upon transport error.", t);
					client.disconnect();
					throw new RemoteInvocationFailureException("Call to method [" + method.getName() + "] on subsystem [" + subSystem + "] failed with transport error.", t);
				}
				catch(InvocationTargetException ite) {
					Throwable e = ite.getCause();
					StackTraceElement[] foreignStack = e.getStackTrace();
					e.fillInStackTrace();
					StackTraceElement[] myStack = e.getStackTrace();
					StackTraceElement[] combinedStack = new StackTraceElement[foreignStack.length + myStack.length];
					System.arraycopy(foreignStack, 0, combinedStack, 0, foreignStack.length);
					System.arraycopy(myStack, 0, combinedStack, foreignStack.length, myStack.length);
					e.setStackTrace(combinedStack);
					throw e;
				}
			}
			finally {
				if (client != null) {
					ClientHolder.releaseFromReturnCallback(clientManager);
				}
			}
		}
	}

	@Override
	public boolean isInitialized() {
		// Tied to proxy, which initialize creates last, so a failure earlier in initialize leaves
		// this false.
		return proxy != null;
	}
	
	@Override
	public void initialize() throws Exception {
		super.initialize();
		if (callbackWrappers != null) {
			callbackMethods = new HashMap<Method, List<CallbackArgument>>();
			for (Method m : serviceInterface.getMethods()) {
				List<CallbackArgument> callbackArguments = null;
				for (int iarg = 0; iarg < m.getParameterTypes().length; ++iarg) {
					Class<?> arg = m.getParameterTypes()[iarg];
					for (CallbackWrapper cb : callbackWrappers) {
						// isAssignableFrom matches a parameter typed as the wrapper's interface or
						// a subtype; a parameter matching several wrappers gets one entry per
						// wrapper.
						if (cb.getServiceInterface().isAssignableFrom(arg)) {
							if (callbackArguments == null) 
								callbackArguments = new ArrayList<CallbackArgument>();
							if (log.isDebugEnabled()) {
								log.debug("Argument [" + iarg + "] of method [" + m + "] will be treated as callback with interface [" + cb.getServiceInterface().getName() + "].");
							}
							callbackArguments.add(new CallbackArgument(iarg, cb));
						}
					}
				}
				if (callbackArguments != null) {
					callbackMethods.put(m, callbackArguments);
				}
			}
		}
		// Without an explicit loader, the interface's own class loader defines the proxy.
		ClassLoader cl = proxyClassLoader;
		if (cl == null) {
			cl = serviceInterface.getClassLoader();
		}
		this.proxy = Proxy.newProxyInstance(
				cl, 
				new Class<?>[] { serviceInterface }, 
				new ClientInvocationHandler());
	}
	
	public Object getProxy() {
		return proxy;
	}
	
	public ClientManager getClientManager() {
		return clientManager;
	}
	
	public void setClientManager(ClientManager clientManager) {
		this.clientManager = clientManager;
	}
	
	public String getSubSystem() {
		return subSystem;
	}
	
	public void setSubSystem(String subSystem) {
		this.subSystem = subSystem;
	}
	
	public String getReturnCallbackSubSystem() {
		return returnCallbackSubSystem;
	}
	
	public void setReturnCallbackSubSystem(String returnCallbackSubSystem) {
		this.returnCallbackSubSystem = returnCallbackSubSystem;
	}
	
	public Class<?> getServiceInterface() {
		return serviceInterface;
	}
	
	public void setServiceInterface(Class<?> serviceInterface) {
		this.serviceInterface = serviceInterface;
	}
	
	public ClassLoader getProxyClassLoader() {
		return proxyClassLoader;
	}
	
	public void setProxyClassLoader(ClassLoader proxyClassLoader) {
		this.proxyClassLoader = proxyClassLoader;
	}
	
	public List<CallbackWrapper> getCallbackWrappers() {
		return callbackWrappers;
	}
	
	/**
	 * Must be set before initialize, which reads it once to build the callback map.
	 */
	public void setCallbackWrappers(List<CallbackWrapper> callbackWrappers) {
		this.callbackWrappers = callbackWrappers;
	}

	public boolean isBindClientToReturnCallbacks() {
		return bindClientToReturnCallbacks;
	}

	/**
	 * When true, a returned callback proxy keeps this thread's client binding until one of its
	 * close methods is called.
	 */
	public void setBindClientToReturnCallbacks(boolean bindClientToReturnCallbacks) {
		this.bindClientToReturnCallbacks = bindClientToReturnCallbacks;
	}

	public boolean isReconnectOnTransportError() {
		return reconnectOnTransportError;
	}

	/**
	 * Enables the single reconnect-and-retry in invokeInner after a transport error.
	 */
	public void setReconnectOnTransportError(boolean reconnectOnTransportError) {
		this.reconnectOnTransportError = reconnectOnTransportError;
	}
}
