/*
 * Keys for the per-connection metadata map that transport code fills.
 */
package org.evdevia.remoting.transport;

public interface SocketMetaData {
    public static final String PEER_ADDRESS = "org.evdevia.remoting::PeerAddress";
    
    public static final String SSL_SESSION = "org.evdevia.remoting::SSLSession";
}
