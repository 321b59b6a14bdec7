package org.evdevia.remoting.beans;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.remoting.client.ClientManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This interceptor opens and closes a client session together with binding a
 * client instance to the current thread throughout the invocation of this
 * method. Remote callbacks to the client can be made within such a
 * configuration.
 */
public class OpenClientSessionInterceptor implements MethodInterceptor {
    /** Logger for this class. */
    private static final Logger log = LoggerFactory.getLogger(OpenClientSessionInterceptor.class);

    /** The default name for the server ssession context. */
    public static final String DEFAULT_SESSION_CONTEXT_SUBSYTEM = "sessionContext";

    /** The name of the context session protocol as used in client. */
    private String sessionContextSubSystem = DEFAULT_SESSION_CONTEXT_SUBSYTEM;

    /** The client manager for generating and holding clients. */
    private ClientManager clientManager;

    /** Authenticator for opening remote sessions. */
    private SessionAuthenticator sessionAuthenticator;

    /**
     * The session is opened before the call and closed in finally, so the thread binding is
     * released even when the call throws.
     */
    public Object invoke(MethodInvocation invocation) throws Throwable {
        if (log.isDebugEnabled())
            log.debug("Opening client session context for call [" + invocation + "].");
        // This sits outside the try block, so if opening throws, closeContext is not called for
        // this invocation and the exception propagates to the caller.
        ClientHolder.openContext(clientManager, sessionContextSubSystem, sessionAuthenticator);
        try {
            return invocation.proceed();
        } finally {
            if (log.isDebugEnabled())
                log.debug("Closiing client session context for call [" + invocation + "].");
            ClientHolder.closeContext(clientManager, sessionContextSubSystem);
        }
    }

    public ClientManager getClientManager() {
        return clientManager;
    }

    public void setClientManager(ClientManager clientManager) {
        this.clientManager = clientManager;
    }

    public String getSessionContextSubSystem() {
        return sessionContextSubSystem;
    }

    public void setSessionContextSubSystem(String sessionContextSubSystem) {
        this.sessionContextSubSystem = sessionContextSubSystem;
    }

    public SessionAuthenticator getSessionAuthenticator() {
        return sessionAuthenticator;
    }

    public void setSessionAuthenticator(SessionAuthenticator sessionAuthenticator) {
        this.sessionAuthenticator = sessionAuthenticator;
    }
}
