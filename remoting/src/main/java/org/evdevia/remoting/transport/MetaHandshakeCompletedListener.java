/*
 * Copies the session of each completed TLS handshake into a shared metadata map under the SSL
 * session key. A later handshake on the same socket replaces the stored session. Code that holds
 * the same map can read the session from it, so the map must be able to take new entries when the
 * handshake completes.
 */
package org.evdevia.remoting.transport;

import java.util.Map;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaHandshakeCompletedListener implements HandshakeCompletedListener {

    private static final Logger log = LoggerFactory.getLogger(MetaHandshakeCompletedListener.class);
    
    private final Map<String, Object> meta;

    public MetaHandshakeCompletedListener(final Map<String, Object> meta) {
        this.meta = meta;
    }

    @Override
    public void handshakeCompleted(final HandshakeCompletedEvent event) {
        if (log.isDebugEnabled()) {
            log.debug("Adding SSL session [" + event.getSession() + "] to connection metadata.");
        }
        meta.put(org.evdevia.remoting.transport.SocketMetaData.SSL_SESSION, event.getSession());
    }

}
