package org.evdevia.remoting.beans;

/**
 * Simple listener interface to hook up a proxy for a GUID in a call back scenario.
 */
public interface ReturnCallbackProxyFactory {
	/**
	 * Creates a proxy on an object.
	 * 
	 * @param iface
	 *            The interface type that the result will be casted to at the
	 *            return position.
	 * @param ret
	 *            The returned object, i.e. the GUID of the remote object.
	 * @return The proxy object - which may be the same object if the interface is not handled.
	 * @throws Exception
	 */
	public Object createProxy(Class<?> iface, Object ret) throws Exception;
}
