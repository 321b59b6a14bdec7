package org.evdevia.remoting.loading;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An object input stream that resolves the classes of incoming objects through a given class
 * loader; a null loader resolves as the plain object input stream does.
 */
public class ObjectInputStreamWithClassLoader extends ObjectInputStream {

	private final ClassLoader classLoader;

	public ObjectInputStreamWithClassLoader(InputStream is, ClassLoader classLoader) throws IOException {
		super(is);
		this.classLoader = classLoader;
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (classLoader == null)
			return super.resolveClass(desc);
		try {
			return Class.forName(desc.getName(), false, classLoader);
		} catch (ClassNotFoundException e) {
			// primitive types are not found by name through a loader
			return super.resolveClass(desc);
		}
	}
}
