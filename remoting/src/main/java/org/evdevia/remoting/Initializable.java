/*
 * Two-step setup contract: isInitialized reports state, initialize performs setup and may throw.
 */
package org.evdevia.remoting;

public interface Initializable {
	boolean isInitialized();
	
	void initialize() throws Exception;
}
