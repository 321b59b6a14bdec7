/*
 * Turns a local object into an InvocationHandler for remote callbacks. initialize reflects once
 * over the configured interface and indexes its public methods by name; each wrapper then
 * dispatches a RemoteInvocation to the method of that name on its own target. setServiceInterface
 * must come before initialize, and initialize before any wrapper is invoked, because dispatch
 * reads the map it builds.
 */
package org.evdevia.remoting.beans;

import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.remoting.Initializable;
import org.evdevia.remoting.InvocationContext;
import org.evdevia.remoting.InvocationHandler;
import org.evdevia.remoting.RemoteInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanCallbackWrapper implements CallbackWrapper, Initializable {
	private static final Logger log = LoggerFactory.getLogger(BeanCallbackWrapper.class);
	
	private Class<?> serviceInterface;
	/**
	 * Keyed by simple method name, so each name must be unique within the interface.
	 */
	private Map<String, Method> serviceMethods;
	
	public BeanCallbackWrapper() {
	}
	
	@Override
	public boolean isInitialized() {
		return serviceMethods != null;
	}

	@Override
	public void initialize() throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Using service interface [" + serviceInterface + "].");
		}
		Method[] methods = serviceInterface.getMethods();
		serviceMethods = new HashMap<String, Method>();
		for (Method m : methods) {
			Method om = serviceMethods.get(m.getName());
			// Overloads are rejected: foo(int) and foo(String) share the key foo, so whichever is
			// seen second raises InvalidClassException.
			if (om != null)
				throw new InvalidClassException("Method [" + om + "] is duplicated in interface [" + serviceInterface.getName() + "] (duplicate is [" + m + "]).");
			if (log.isDebugEnabled()) {
				log.debug("Adding method [" + m + "] to the list of service methods.");
			}
			serviceMethods.put(m.getName(), m);
		}		
	}
	
	private class WrapperInvocationHandler implements InvocationHandler {
		final Object target;
		
		public WrapperInvocationHandler(Object target) {
			this.target = target;
		}

		@Override
		public Object invoke(InvocationContext ctx, Object arg, Map<String, Object> metadata) throws Throwable {
			RemoteInvocation ri = (RemoteInvocation)arg;
			try {
				Method m = serviceMethods.get(ri.getMethodName());
				return m.invoke(target, ri.getArguments());
			}
			catch(InvocationTargetException e) {
				// Unwraps the reflective wrapper so the caller sees the exception the target
				// itself threw.
				throw e.getCause();
			}
		}
	}
	
	@Override
	public InvocationHandler getWrapper(Object target) {
		return new WrapperInvocationHandler(target);
	}
	
	@Override
	public Class<?> getServiceInterface() {
		return serviceInterface;
	}
	
	public void setServiceInterface(Class<?> serviceInterface) {
		// Only interfaces are accepted; a concrete class fails here, before initialize runs.
		if (!serviceInterface.isInterface())
			throw new IllegalArgumentException("Class [" + serviceInterface.getName() + "] is not an interface.");
		this.serviceInterface = serviceInterface;
	}
}
