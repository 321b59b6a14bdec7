package org.evdevia.remoting.beans;

import org.evdevia.remoting.InvocationHandler;

/**
 * This is a facility wrapping passed in callback objects with suitable
 * {@link InvocationHandler}s.
 */
public interface CallbackWrapper {

    /**
     * The interface this wrapper can be used for.
     * 
     * @return the appropriate interface
     */
    Class<?> getServiceInterface();

    /**
     * Creates a callback stub for the given argument. This operation will be
     * used for all arguments having a class implementing the particular
     * interface returned by a prior call to {@link #getServiceInterface()}.
     * 
     * @param callbackObject
     *            the callback object provided by the client
     * @return the invocation handler for creating stubs
     */
    InvocationHandler getWrapper(Object callbackObject);

}
