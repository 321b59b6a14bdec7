package org.evdevia.remoting.beans;

import java.io.InvalidClassException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evdevia.remoting.CallbackInvocationContext;
import org.evdevia.remoting.Initializable;
import org.evdevia.remoting.InvocationContext;
import org.evdevia.remoting.InvocationHandler;
import org.evdevia.remoting.RemoteInvocation;
import org.evdevia.remoting.RemoteInvocationFailureException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is the final invocation handler eventually invoking a bean who's
 * interface can be published via the remoting subsystem.
 */
public class BeanInvocationHandler implements InvocationHandler, Initializable {
    /** Logger for this class */
    private static final Logger log = LoggerFactory.getLogger(BeanInvocationHandler.class);

    /** Information about a method */
    private static class MethodInfo {
        /** The relflective method instance */
        public final Method method;

        /**
         * Optional array with indices of argumentent that should be
         * automatically converted to RemoteCallback instances.
         */
        public final int[] callbackArgs;

        /**
         * Create a new method information instance to be cached internally.
         * 
         * @param method
         *            the reflective method instance
         * @param callbackArgs
         *            array with indices for args to be converted to callbacks
         *            or <code>null</code>
         */
        public MethodInfo(Method method, int[] callbackArgs) {
            super();
            this.method = method;
            this.callbackArgs = callbackArgs;
        }
    }

    /** Internal invocation handler for automatic callbacks */
    private class CallbackInvocationHandler implements java.lang.reflect.InvocationHandler {
        /** The invocation context for the originatin call */
        final CallbackInvocationContext context;

        /** The UID of the source callback */
        final UID callbackId;

        public CallbackInvocationHandler(CallbackInvocationContext context, UID callbackId) {
            this.context = context;
            this.callbackId = callbackId;
        }

        /**
         * Synchronized on this handler, so concurrent calls through the same callback proxy are
         * sent to the client one at a time.
         */
        public synchronized Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

            if (log.isDebugEnabled())
                log.debug("Issuing callback with Id [" + callbackId + "] in thread [" + Thread.currentThread().getName()
                        + "].");
            try {
                // The callback is addressed by the UID the client sent in place of the argument,
                // and the method is named only by its name, with no metadata.
                return context.callBack(callbackId, new RemoteInvocation(method.getName(), args), null);
            } catch (InvocationTargetException ite) {
                Throwable e = ite.getCause();
                StackTraceElement[] foreignStack = e.getStackTrace();
                // fillInStackTrace replaces the remote frames with this thread's frames, which is
                // why the remote ones are saved first. For example, 5 remote frames and 12 local
                // frames give 17, with the remote ones at indices 0 to 4.
                e.fillInStackTrace();
                StackTraceElement[] myStack = e.getStackTrace();
                StackTraceElement[] combinedStack = new StackTraceElement[foreignStack.length + myStack.length];
                System.arraycopy(foreignStack, 0, combinedStack, 0, foreignStack.length);
                System.arraycopy(myStack, 0, combinedStack, foreignStack.length, myStack.length);
                e.setStackTrace(combinedStack);
                throw e;
            }
        }

    }

    /** The target object */
    private Object target;

    private java.lang.reflect.InvocationHandler targetInvocationHandler;

    /** The interface through which the target is published */
    private Class<?> serviceInterface;

    /** Classloader to use in callback proxies. */
    private ClassLoader callbackProxyClassLoader;

    /**
     * The key to bind to the thread local map during invocation. Can be
     * <code>null</code> to disable this functionality.
     * 
     * @see ThreadLocalManager
     */
    private String metadataThreadLocalKey;

    /** Cached list of service methods */
    private Map<String, MethodInfo> serviceMethods;

    /** Interfaces to be seen as callbacks */
    private List<Class<?>> callbackInterfaces;

    /** Handler for return callback proxies */
    private ReturnCallbackHandler returnCallbackHandler;

    /** Optional authenticator to use for checking method call rights */
    private BeanCallAuthManager beanCallAuthManager;

    /**
     * Returns <code>true</code> whenever the interfaces of target objects and
     * such are reverse-engineered.
     * 
     * @return <code>true</code> when initialized
     */
    public boolean isInitialized() {
        // serviceMethods is only assigned by initialize(), so a null value means invoke() cannot
        // yet resolve any method.
        return serviceMethods != null;
    }

    /**
     * Initialize this service wrapper.
     * 
     * @throws Exception
     *             any exception stopping initialization
     */
    public void initialize() throws Exception {
        if (serviceInterface == null) {
            // getInterfaces() lists only the interfaces declared directly on the target's class,
            // in declaration order. Interfaces inherited from superclasses are never picked here.
            Class<?>[] ifaces = target.getClass().getInterfaces();
            if (ifaces.length <= 0)
                throw new InvalidClassException("Target of class [" + target.getClass()
                        + "] does not implement a single interface.");
            serviceInterface = ifaces[0];
        }

        if (log.isDebugEnabled()) {
            log.debug("Using service interface [" + serviceInterface + "].");
        }

        // getMethods() also returns methods inherited from superinterfaces, so they are published
        // too.
        Method[] methods = serviceInterface.getMethods();
        serviceMethods = new HashMap<String, MethodInfo>();
        for (Method method : methods) {
            // Methods are keyed by bare name because invocations carry only a name. Any overload
            // therefore makes initialization fail.
            final MethodInfo om = serviceMethods.get(method.getName());
            if (om != null)
                throw new InvalidClassException("Method [" + om.method + "] is duplicated in interface ["
                        + serviceInterface.getName() + "] (duplicate is [" + method + "]).");
            else {
                // This collects the parameter indices whose type is assignable to a configured
                // callback interface, in ascending order and each once, even when it matches several
                // interfaces. For m(String, Cb, int, Cb) the result is {1, 3}.
                int[] callbackArgs = null;
                int nCallBackArgs = 0;
                if (callbackInterfaces != null) {
                    for (int iarg = 0; iarg < method.getParameterTypes().length; ++iarg) {
                        Class<?> arg = method.getParameterTypes()[iarg];
                        for (Class<?> iface : callbackInterfaces) {
                            if (iface.isAssignableFrom(arg)) {
                                if (callbackArgs == null)
                                    callbackArgs = new int[method.getParameterTypes().length];
                                if (log.isDebugEnabled()) {
                                    log.debug("Argument [" + iarg + "] of method [" + method
                                            + "] will be treated as callback with interface [" + iface.getName()
                                            + "].");
                                }
                                callbackArgs[nCallBackArgs] = iarg;
                                ++nCallBackArgs;
                                break;
                            }
                        }
                    }
                }
                // The array is trimmed to the indices actually found. It stays null when no
                // parameter is a callback, and invoke() then passes the arguments through
                // unchanged.
                if (callbackArgs != null) {
                    int[] trimmed = new int[nCallBackArgs];
                    System.arraycopy(callbackArgs, 0, trimmed, 0, nCallBackArgs);
                    callbackArgs = trimmed;
                }

                if (log.isDebugEnabled())
                    log.debug("Adding method [" + method + "] to the list of service methods.");
                serviceMethods.put(method.getName(), new MethodInfo(method, callbackArgs));
            }
        }
    }

    /**
     * Invoke a method call on the target service.
     * 
     * @param ctx
     *            remoting context
     * @param arg
     *            the {@link RemoteInvocation} holding the method name and its
     *            arguments
     * @param metadata
     *            the metadata of the call
     * @return the return value of the method call
     */
    public Object invoke(InvocationContext ctx, Object arg, Map<String, Object> metadata) throws Throwable {

        if (arg instanceof RemoteInvocation) {
            RemoteInvocation ri = (RemoteInvocation) arg;
            // Requires initialize() to have run. An unknown method name is reported as a
            // RemoteInvocationFailureException.
            MethodInfo m = serviceMethods.get(ri.getMethodName());
            if (m == null)
                throw new RemoteInvocationFailureException("The service interface [" + serviceInterface.getName()
                        + "] contains no method named [" + ri.getMethodName() + "].");
            if (log.isDebugEnabled()) {
                log.debug("Calling method [" + ri.getMethodName() + "] on interface ["
                        + serviceInterface.getSimpleName() + "]...");
            }
            try {
                Object[] args;
                if (m.callbackArgs != null) {
                    Object[] params = ri.getArguments();
                    args = new Object[params.length];

                    // ilast is the first index not yet copied into args. Plain arguments are
                    // copied in blocks between callback indices, which relies on callbackArgs
                    // being ascending. With 4 params and callbackArgs {1,3}, this copies [0], sets
                    // a proxy at 1, copies [2], and sets a proxy at 3.
                    int ilast = 0;
                    int nCallbacks = 0;
                    for (int iarg : m.callbackArgs) {
                        // A null callback argument is not proxied. It is copied as null by a later
                        // block copy.
                        if (params[iarg] != null) {
                            if (iarg > ilast)
                                System.arraycopy(params, ilast, args, ilast, iarg - ilast);
                            if (log.isDebugEnabled())
                                log.debug("Introducing callback proxy no . [" + nCallbacks + "] for argument [" + iarg
                                        + "] with UID [" + params[iarg] + "]...");
                            // An explicitly configured class loader takes precedence. Otherwise
                            // the proxy uses the loader of the declared parameter type.
                            ClassLoader cl = callbackProxyClassLoader;
                            if (cl == null) {
                                cl = m.method.getParameterTypes()[iarg].getClassLoader();
                            }
                            // For callback parameters the client sends a UID, and ctx must be a
                            // CallbackInvocationContext. The target receives a proxy that forwards
                            // each call back to the client.
                            args[iarg] = Proxy.newProxyInstance(cl, new Class[] { m.method.getParameterTypes()[iarg] },
                                    new CallbackInvocationHandler((CallbackInvocationContext) ctx, (UID) params[iarg]));
                            ilast = iarg + 1;
                            ++nCallbacks;
                        }
                    }
                    if (params.length > ilast)
                        System.arraycopy(params, ilast, args, ilast, params.length - ilast);
                } else
                    args = ri.getArguments();

                // The authorization check runs after the arguments are prepared and before the
                // target is touched, so a rejected call never reaches the bean.
                if (beanCallAuthManager != null) {
                    beanCallAuthManager.authenticate(ri, m.method, ctx.getClientUID(), metadata);
                }
                Object ret;
                // Metadata is visible through ThreadLocalManager only while the target runs. The
                // finally block unbinds it even when the target throws, so it cannot leak into
                // later work on this thread.
                if (metadataThreadLocalKey != null)
                    ThreadLocalManager.bindResource(metadataThreadLocalKey, metadata);
                try {
                    // For a proxy target, its handler is called directly instead of going through
                    // Method.invoke on the proxy. Exceptions from that handler are not wrapped in
                    // InvocationTargetException.
                    if (targetInvocationHandler == null)
                        ret = m.method.invoke(target, args);
                    else
                        ret = targetInvocationHandler.invoke(target, m.method, args);
                } finally {
                    if (metadataThreadLocalKey != null)
                        ThreadLocalManager.unbindResource(metadataThreadLocalKey);
                }
                if (log.isDebugEnabled()) {
                    log.debug("Sucessfully called method [" + ri.getMethodName() + "] on interface ["
                            + serviceInterface.getSimpleName() + "].");
                }
                // A non-null return value of a registered callback interface type is replaced by
                // the UID from registerCallback. Null return values pass through unchanged.
                if (ret != null && returnCallbackHandler != null && returnCallbackHandler.isCallbackInterface(m.method.getReturnType())) {
                    // Herewith we clone a callback to be given to the client
                    // for making callbacks to us.
                    ret = returnCallbackHandler.registerCallback(ctx.getClientUID(), m.method.getReturnType(), ret);
                }
                return ret;
            } catch (InvocationTargetException e) {
                if (log.isDebugEnabled()) {
                    log.debug("Caught exception in method [" + ri.getMethodName() + "] of interface ["
                            + serviceInterface.getSimpleName() + "].", e.getCause());
                }
                // The wrapper is removed so the caller sees the exception the target method threw.
                throw e.getCause();
            }

        } else
            throw new RemoteInvocationFailureException("The invocation parameter [" + arg
                    + "] is not of type org.jboss.remoting.RemoteInvocation");
    }

    /**
     * Returns the target object to be wrapped by this remoting interface.
     * 
     * @return the target object
     */
    public Object getTarget() {
        return target;
    }

    /**
     * Sets the target object to be wrapped by this remoting interface.
     * 
     * @param target
     *            the target object
     */
    public void setTarget(Object target) {
        this.target = target;
        // target must not be null, because getClass() is called on it.
        if (Proxy.isProxyClass(target.getClass()))
            targetInvocationHandler = Proxy.getInvocationHandler(target);
        else
            targetInvocationHandler = null;
    }

    /**
     * Get the service interface to be publilished by the remoting mechanism.
     * 
     * @return the service interface
     */
    public Class<?> getServiceInterface() {
        return serviceInterface;
    }

    /**
     * Set the service interface to be published by the remoting mechanism.
     * 
     * @param serviceInterface
     *            the service interface
     */
    public void setServiceInterface(Class<?> serviceInterface) throws InvalidClassException {
        // Only interfaces are accepted. A null argument throws NullPointerException.
        if (!serviceInterface.isInterface())
            throw new InvalidClassException("Class [" + serviceInterface.getName() + "] is not an interface.");
        this.serviceInterface = serviceInterface;
    }

    /**
     * Gets an optional list of interfaces that should be treated as callbacks.
     * 
     * @return list of exception-free callback interfaces, optionally null
     */
    public List<Class<?>> getCallbackInterfaces() {
        return callbackInterfaces;
    }

    /**
     * Sets an optional list of interfaces that should be treated as callbacks.
     * 
     * @param callbackInterfaces
     *            list of exception-free callback interfaces, optionally null
     */
    public void setCallbackInterfaces(List<Class<?>> callbackInterfaces) {
        this.callbackInterfaces = callbackInterfaces;
    }

    public ClassLoader getCallbackProxyClassLoader() {
        return callbackProxyClassLoader;
    }

    public void setCallbackProxyClassLoader(ClassLoader callbackProxyClassLoader) {
        this.callbackProxyClassLoader = callbackProxyClassLoader;
    }

    /**
     * @return the returnCallbackHandler
     */
    public ReturnCallbackHandler getReturnCallbackHandler() {
        return returnCallbackHandler;
    }

    /**
     * @param returnCallbackHandler
     *            the returnCallbackHandler to set
     */
    public void setReturnCallbackHandler(ReturnCallbackHandler returnCallbackHandler) {
        this.returnCallbackHandler = returnCallbackHandler;
    }

    /**
     * @return the beanCallAuthManager
     */
    public BeanCallAuthManager getBeanCallAuthManager() {
        return beanCallAuthManager;
    }

    /**
     * @param beanCallAuthManager
     *            the beanCallAuthManager to set
     */
    public void setBeanCallAuthManager(BeanCallAuthManager beanCallAuthManager) {
        this.beanCallAuthManager = beanCallAuthManager;
    }

    /**
     * @return the metadataThreadLocalKey
     */
    public String getMetadataThreadLocalKey() {
        return metadataThreadLocalKey;
    }

    /**
     * @param metadataThreadLocalKey
     *            the metadataThreadLocalKey to set
     */
    public void setMetadataThreadLocalKey(String metadataThreadLocalKey) {
        this.metadataThreadLocalKey = metadataThreadLocalKey;
    }

}
