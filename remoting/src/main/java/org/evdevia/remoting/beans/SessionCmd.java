/*
 * Integer commands matched by equals: 0 opens a session, 1 closes it.
 */
package org.evdevia.remoting.beans;

public interface SessionCmd {
	public static final Integer OPEN_SESSION = 0;

	public static final Integer CLOSE_SESSION = 1;
}
