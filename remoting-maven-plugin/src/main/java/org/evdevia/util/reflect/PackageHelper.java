package org.evdevia.util.reflect;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the classes of a package, read from the class folder or jar that a given class came from.
 */
public abstract class PackageHelper {

	/**
	 * Returns the top-level classes of the package of clazz that lie in the same folder or jar as
	 * clazz, sorted by name and loaded, without initialization, through the class loader of clazz.
	 * Nested and anonymous classes, package-info and module-info are left out.
	 */
	@SuppressWarnings("rawtypes")
	public static List<Class> getPackageClasses(Class<?> clazz) throws ClassNotFoundException {
		final String pkgPath = clazz.getPackage().getName().replace('.', '/') + "/";
		final CodeSource cs = clazz.getProtectionDomain().getCodeSource();
		if (cs == null || cs.getLocation() == null)
			throw new ClassNotFoundException("Class [" + clazz.getName() + "] has no code source to list its package from.");
		final URL location = cs.getLocation();
		final TreeSet<String> names = new TreeSet<String>();
		try {
			final File root = new File(location.toURI());
			if (root.isDirectory()) {
				final File[] files = new File(root, pkgPath).listFiles();
				if (files != null) {
					for (File f : files) {
						if (f.isFile())
							addClassName(names, pkgPath + f.getName());
					}
				}
			} else {
				try (JarFile jar = new JarFile(root)) {
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						final String entry = e.nextElement().getName();
						if (entry.startsWith(pkgPath) && entry.indexOf('/', pkgPath.length()) < 0)
							addClassName(names, entry);
					}
				}
			}
		} catch (URISyntaxException | IOException | IllegalArgumentException e) {
			throw new ClassNotFoundException("Package of class [" + clazz.getName() + "] cannot be listed from [" + location + "].", e);
		}
		final List<Class> ret = new ArrayList<Class>(names.size());
		for (String name : names) {
			ret.add(Class.forName(name, false, clazz.getClassLoader()));
		}
		return ret;
	}

	private static void addClassName(TreeSet<String> names, String path) {
		if (!path.endsWith(".class") || path.indexOf('$') >= 0 || path.endsWith("-info.class"))
			return;
		names.add(path.substring(0, path.length() - ".class".length()).replace('/', '.'));
	}
}
