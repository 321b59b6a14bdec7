package org.evdevia.remoting;

import java.io.Serializable;

/**
 * A method call sent over the wire: the method's name and its arguments.
 */
public class RemoteInvocation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String methodName;

	private final Object[] arguments;

	public RemoteInvocation(String methodName, Object[] arguments) {
		this.methodName = methodName;
		this.arguments = arguments;
	}

	public String getMethodName() {
		return methodName;
	}

	public Object[] getArguments() {
		return arguments;
	}
}
