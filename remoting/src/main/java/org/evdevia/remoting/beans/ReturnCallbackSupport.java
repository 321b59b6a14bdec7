/*
 * Builds, once in initialize, per-interface lookup tables of the configured callback interfaces'
 * public methods, keyed by method name. Each method is flagged as a close method when its name
 * fully matches the optional regex or it carries the CloseMethod annotation. Subclasses then
 * resolve a name to its Method and close flag with getMethodInfo, and get an interface's close
 * methods with getCloseMethods. The interface list must be set before initialize, which iterates
 * it, and the lookups need initialize to have run, as the maps stay null until then.
 */
package org.evdevia.remoting.beans;

import java.io.InvalidClassException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.evdevia.remoting.Initializable;
import org.evdevia.remoting.annotations.CloseMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ReturnCallbackSupport implements Initializable {
	private static final Logger log = LoggerFactory
			.getLogger(ReturnCallbackSupport.class);

	/**
	 * Pairs a resolved interface method with the flag that, in the invocation handler, makes a
	 * call to it deregister the callback afterwards.
	 */
	protected static class MethodInfo {

		public final Method method;

		public final boolean closeMethod;

		public MethodInfo(Method method, boolean closeMethod) {
			this.method = method;
			this.closeMethod = closeMethod;
		}
	}

	/**
	 * The map to check methods for a certain interface.
	 */
	private Map<Class<?>, Map<String, MethodInfo>> callbackServiceMethods;

	/**
	 * An interface with no close methods gets no entry here, so getCloseMethods returns null for
	 * it rather than an empty list.
	 */
	private Map<Class<?>, List<Method>> callbackCloseMethods;

	/**
	 * The return callback interfaces as being supported.
	 */
	private List<Class<?>> returnCallbackInterfaces;

	/**
	 * The regular expression for methods to be autoderegistered from the
	 * registry after completion
	 */
	private String closeMethodRegex;

	@Override
	public void initialize() throws Exception {
		callbackServiceMethods = new HashMap<Class<?>, Map<String, MethodInfo>>();
		callbackCloseMethods = new HashMap<Class<?>, List<Method>>();

		// With no regex set, only the annotation can mark a close method.
		Pattern closePattern = (closeMethodRegex == null ? null : Pattern
				.compile(closeMethodRegex));
		for (Class<?> serviceInterface : returnCallbackInterfaces) {
			Method[] methods = serviceInterface.getMethods();
			Map<String, MethodInfo> serviceMethods = new HashMap<String, MethodInfo>();
			List<Method> closeMethods = null;
			for (Method method : methods) {
				// Methods are keyed by name alone, so overloads are rejected: a second method with
				// an already seen name, such as two close variants, fails initialize with
				// InvalidClassException.
				MethodInfo om = serviceMethods.get(method.getName());
				if (om != null)
					throw new InvalidClassException("Method [" + om.method
							+ "] is duplicated in interface ["
							+ serviceInterface.getName()
							+ "] (duplicate is [" + method + "]).");
				// matches() needs the whole name to match: the regex "close" accepts "close" but
				// not "closeAll".
				boolean closeMethod = (closePattern == null ? false
						: closePattern.matcher(method.getName()).matches());
				if (!closeMethod) {
					if (method.getAnnotation(CloseMethod.class)!=null)
						closeMethod=true;
				}
				
				if (log.isDebugEnabled()) {
					if (closeMethod) {
						log
								.debug("Adding close method [" + method
										+ "] to the list of service methods for interface ["
										+ serviceInterface.getName() + "].");
					} else {
						log
								.debug("Adding method [" + method
										+ "] to the list of service methods for interface ["
										+ serviceInterface.getName() + "].");
					}
				}

				serviceMethods.put(method.getName(), new MethodInfo(method,
						closeMethod));
				if (closeMethod) {
					if (closeMethods == null)
						closeMethods = new LinkedList<Method>();
					closeMethods.add(method);
				}
			}
			// Every configured interface gets an entry, even one with no methods, which is what
			// isCallbackInterface relies on.
			callbackServiceMethods.put(serviceInterface, serviceMethods);
			if (closeMethods != null)
				callbackCloseMethods.put(serviceInterface, closeMethods);
		}
	}

	/**
	 * Returns null both for an interface that was not configured and for a name the interface
	 * lacks.
	 */
	protected MethodInfo getMethodInfo(Class<?> iface, String methodName) {
		Map<String, MethodInfo> ifInfo = callbackServiceMethods.get(iface);
		if (ifInfo == null)
			return null;

		return ifInfo.get(methodName);
	}

	protected List<Method> getCloseMethods(Class<?> iface) {
		return callbackCloseMethods.get(iface);
	}


	protected Map<String, MethodInfo> getCallbackInterfaceMethods(
			Class<?> iface) {
		return callbackServiceMethods.get(iface);
	}


	public List<Class<?>> getReturnCallbackInterfaces() {
		return returnCallbackInterfaces;
	}

	public void setReturnCallbackInterfaces(List<Class<?>> callbackInterfaces) {
		this.returnCallbackInterfaces = callbackInterfaces;
	}

	
	public String getCloseMethodRegex() {
		return closeMethodRegex;
	}

	public void setCloseMethodRegex(String closeMethodRegex) {
		this.closeMethodRegex = closeMethodRegex;
	}

}
