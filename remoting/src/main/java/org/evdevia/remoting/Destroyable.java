/*
 * Declares one no-argument destroy hook for implementing objects.
 */
package org.evdevia.remoting;

public interface Destroyable {
	void destroy();
}
