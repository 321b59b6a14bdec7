package org.evdevia.remoting.marshal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads the objects of one connection in a wire format.
 */
public interface Marshaler {
	/**
	 * Binds the marshaler to a connection's streams; incoming classes are resolved through
	 * {@code inputClassLoader}.
	 */
	void setup(OutputStream os, InputStream is, ClassLoader inputClassLoader) throws IOException;

	Object readObject() throws ClassNotFoundException, IOException;

	/**
	 * Writes the object and flushes it to the peer.
	 */
	void writeObject(Object obj) throws IOException;

	/**
	 * Forgets the objects written so far, so that they are written anew next time.
	 */
	void reset() throws IOException;

	void close();
}
