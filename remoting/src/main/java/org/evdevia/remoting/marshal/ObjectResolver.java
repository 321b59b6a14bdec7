package org.evdevia.remoting.marshal;

/**
 * Lets the caller of the compact marshaler swap objects on their way over the wire.
 */
public interface ObjectResolver {
	/**
	 * Called with each object read, after its readResolve(); the result takes its place.
	 */
	Object resolveRead(Object o);

	/**
	 * Called when a reference points to an object whose reading is not complete yet (a cycle);
	 * the result takes its place.
	 */
	Object resolvePrematureRead(Object o);

	/**
	 * Called with each object to write, after its writeReplace(); the result is written instead.
	 */
	Object replaceWrite(Object o);
}
