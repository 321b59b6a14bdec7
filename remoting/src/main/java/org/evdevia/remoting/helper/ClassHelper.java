package org.evdevia.remoting.helper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Access to the compiled form of classes.
 */
public abstract class ClassHelper {

	/**
	 * Reads the class file of a class from a class loader.
	 * 
	 * @param className Binary name of the class.
	 * @param classLoader The loader whose resources hold the class file.
	 * @return The bytes of the class file or null, if the loader has no such class.
	 */
	public static byte[] getCompiledClass(String className, ClassLoader classLoader) throws IOException {
		String resource = className.replace('.', '/') + ".class";
		try (InputStream is = classLoader.getResourceAsStream(resource)) {
			if (is == null)
				return null;
			return is.readAllBytes();
		}
	}
}
