/*
 * Reflection utilities that a code generator uses to classify Java types and to load a class's
 * source for Javadoc and parameter names. getClassInfo looks for the class's .java file as a
 * classpath resource and parses it, falling back to a ClassInfo built from reflection alone.
 * gatherAllInterfaceMethods walks an interface and all its superinterfaces and builds a ClassInfo
 * for each one through getClassInfo.
 */
package org.evdevia.remoting.maven;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParseProblemException;
import com.github.javaparser.ParseResult;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ParserConfiguration.LanguageLevel;
import com.github.javaparser.ast.CompilationUnit;

import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.rmi.server.UID;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.maven.plugin.logging.Log;
import org.evdevia.util.datetime.UtcTimestamp;

public abstract class ClassHelper {
	
	/**
	 * Returns -1 both when the class declares no serialVersionUID and when the field is not static
	 * final; any other failure, such as a non-long value failing the Long cast, is rethrown
	 * unchecked.
	 */
	public static long fetchSerialVerionUID(Class<?> clazz) {
		try {
			Field sv = clazz.getDeclaredField("serialVersionUID");
			sv.setAccessible(true);
			if (!Modifier.isStatic(sv.getModifiers()) || !Modifier.isFinal(sv.getModifiers()))
				return -1;
			return (Long) sv.get(null);
		}
		catch (NoSuchFieldException e) {
			return -1;
		}
		catch (Throwable e) {
			throw new RuntimeException("Cannot fetch serialVersionUID of [" + clazz + "]", e);
		}
	}
	
	/**
	 * True only if the interface declares at least one method and every declared method is an
	 * instance method named visit, with one non-interface parameter and a void return. For
	 * example, visit(Foo) plus visit(Bar) gives true, and an interface with no methods gives
	 * false.
	 */
	public static boolean isVisitorInterface(Class<?> iface) {
		Method[] methods = iface.getDeclaredMethods();
		boolean ret = methods.length > 0;
		for (Method m : methods) {
			if (!(
					"visit".equals(m.getName()) &&
					!Modifier.isStatic(m.getModifiers()) &&
					m.getParameterTypes().length == 1 &&
					!m.getParameterTypes()[0].isInterface() &&
					m.getReturnType() == Void.TYPE)) {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Compares class identity, so only the exact classes listed match: List.class matches, but
	 * ArrayList.class and Integer subtypes do not.
	 */
	public static boolean isFancyClass(Class<?> c) {
		return
				c == Boolean.class ||
				c == Byte.class ||
				c == Character.class ||
				c == Float.class ||
				c == Double.class ||
				c == String.class ||
				c == Short.class ||
				c == Integer.class ||
				c == Object.class ||
				c == Long.class ||
				c == UUID.class ||
				c == URL.class ||
				c == UtcTimestamp.class ||
				c == UID.class ||
				c == List.class ||
				c == Set.class ||
				c == Map.class ||
				c == Throwable.class ||
				c == Exception.class ||
				c == RuntimeException.class ||
				c == Serializable.class;
	}

	public static ClassInfo getClassInfo(Class<?> clazz, Log log, String sourceEncoding) {
		// A class a.b.C becomes the resource path a/b/C.java.
		String resource = clazz.getName().replace('.', '/') + ".java";
		InputStream source = GenCxxMojo.class.getClassLoader().getResourceAsStream(resource);
		if (source != null) {
			try {
				// The newest language level, so that no newer Java feature counts as a problem.
				JavaParser jp = new JavaParser(new ParserConfiguration().setLanguageLevel(LanguageLevel.BLEEDING_EDGE));
				ParseResult<CompilationUnit> res = jp.parse(source);
				if (!res.isSuccessful())
					throw new ParseProblemException(res.getProblems());
				CompilationUnit cu = res.getResult().get();
				log.debug("Resource [" + resource + "] found, JavaDocs and parameter names are available.");
				return new ClassInfo(clazz, cu);
			} catch (ParseProblemException e) {
				// After a parse failure, control falls through and the class is still described by
				// reflection alone.
				log.warn("Error parsing resource [" + resource + "], JavaDocs and parameter names will not be available", e);
			}
		}
		log.debug("Resource [" + resource + "] not found, JavaDocs and parameter names will not be available.");
		return new ClassInfo(clazz);
	}

	/**
	 * @param c
	 * @param allInterfaceMethods
	 * @param visitedMethods  Collects already seen methods, in order to suppress duplicates 
	 * <pre>
	 *  interface A { void f(); }
	 *  interface B extends A { // Cannot declare f} 
	 *  </pre>
	 */
	private static void gatherAllInterfaceMethodsInternal(
			ClassInfo c,
			List<MethodInfo> allInterfaceMethods,
			Set<Method> visitedMethods,
			Log log,
			String sourceEncoding) {
		// Adds this type's own methods before descending, then recurses depth-first into each
		// superinterface in declaration order. The visited set compares reflective Methods, which
		// are equal only for the same declaring class, name and signature. So an interface reached
		// twice through a diamond contributes its methods once, while a redeclaration in a
		// subinterface is kept as a separate entry.
		for (MethodInfo mi : c.getDeclaredMethods()) {
			if (!visitedMethods.contains(mi.getMethod())) {
				allInterfaceMethods.add(mi);
				visitedMethods.add(mi.getMethod());
			}
		}
		Class<?>[] ifaces = c.getInterfaces();
		if (ifaces == null) return;
		for (Class<?> iface : ifaces) {
			ClassInfo ciface = getClassInfo(iface, log, sourceEncoding);
			gatherAllInterfaceMethodsInternal(ciface, allInterfaceMethods, visitedMethods, log, sourceEncoding);
		}
	}

	/**
	 * Starts a fresh visited set on each call; results are appended to the caller's list, which is
	 * not cleared first.
	 */
	public static void gatherAllInterfaceMethods(ClassInfo c, List<MethodInfo> allInterfaceMethods, Log log, String sourceEncoding) {
		Set<Method> visitedMethods = new HashSet<Method>();
		gatherAllInterfaceMethodsInternal(c, allInterfaceMethods, visitedMethods, log, sourceEncoding);
	}
}
