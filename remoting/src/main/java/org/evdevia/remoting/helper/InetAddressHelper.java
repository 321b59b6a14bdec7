package org.evdevia.remoting.helper;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Resolution of socket addresses at the time of use.
 */
public abstract class InetAddressHelper {

	/**
	 * Resolves the host of an unresolved socket address anew.
	 * 
	 * @throws UnknownHostException if the host cannot be resolved.
	 */
	public static InetSocketAddress resolveSocketAddress(InetSocketAddress unresolved) throws UnknownHostException {
		return new InetSocketAddress(InetAddress.getByName(unresolved.getHostString()), unresolved.getPort());
	}
}
