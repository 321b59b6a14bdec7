/*
 * Empty interface; the Python generator emits it as an abstract class with no body.
 */
package org.evdevia.remoting.maven.versioned;

public interface Marker {
}
