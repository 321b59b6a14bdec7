package org.evdevia.remoting.marshal.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.evdevia.remoting.annotations.OldSerialVersionUID;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The classes a {@link CompactMarshaler} may write and the marshalers of the class versions it
 * reads. One registry is shared by many connections, so it is thread-safe.
 * <p>
 * Marshalers that extend classes register every class they meet; others only accept the classes
 * registered up front with {@link #registerClass(Class)}.
 */
public class MarshalerClassRegistry {
	private static final Logger log = LoggerFactory.getLogger(MarshalerClassRegistry.class);

	private final Map<Class<?>, ClassInfo> classInfos = new ConcurrentHashMap<Class<?>, ClassInfo>();
	private final Map<String, Class<?>> classesByName = new ConcurrentHashMap<String, Class<?>>();
	private final Map<ClassInfo, ObjectMarshaler> objectMarshalers = new ConcurrentHashMap<ClassInfo, ObjectMarshaler>();

	/**
	 * Registers a class, so that marshalers which do not extend classes write and read it.
	 */
	public ClassInfo registerClass(Class<?> clazz) {
		ClassInfo ci = new ClassInfo(clazz);
		ClassInfo old = classInfos.putIfAbsent(clazz, ci);
		if (old != null) {
			return old;
		}
		classesByName.put(clazz.getName(), clazz);
		if (log.isDebugEnabled()) {
			log.debug("Registered class [" + ci + "].");
		}
		return ci;
	}

	/**
	 * Returns the info of a registered class; an unknown class is registered when
	 * {@code extendClasses}, else refused.
	 */
	public ClassInfo getClassInfo(Class<?> clazz, boolean extendClasses) throws IllegalArgumentException {
		ClassInfo ci = classInfos.get(clazz);
		if (ci != null) {
			return ci;
		}
		if (!extendClasses) {
			throw new IllegalArgumentException("Class [" + clazz.getName() + "] is not registered for marshaling.");
		}
		return registerClass(clazz);
	}

	/**
	 * Returns the marshaler of the class name and version in {@code ci}. An unknown one is built
	 * from the class loaded by {@code classLoader}, or, without a loader, from a registered class.
	 */
	public ObjectMarshaler getObjectMarshaler(ClassInfo ci, ClassLoader classLoader) throws ClassNotFoundException {
		ObjectMarshaler om = objectMarshalers.get(ci);
		if (om != null) {
			return om;
		}
		Class<?> clazz;
		if (classLoader != null) {
			clazz = Class.forName(ci.getClazz(), false, classLoader);
		} else {
			clazz = classesByName.get(ci.getClazz());
			if (clazz == null) {
				throw new ClassNotFoundException("Class [" + ci.getClazz() + "] is not registered for marshaling.");
			}
		}
		if (clazz == Date.class) {
			om = new DateObjectMarshaler();
		} else if (clazz == Class.class) {
			om = new ClassObjectMarshaler();
		} else if (Enum.class.isAssignableFrom(clazz)) {
			om = new EnumObjectMarshaler(clazz.isEnum() ? clazz : clazz.getSuperclass());
		} else {
			om = buildClassFields(clazz, ci.getSerialVersionUID());
		}
		if (log.isDebugEnabled()) {
			log.debug("Built marshaler for [" + ci + "].");
		}
		ObjectMarshaler old = objectMarshalers.putIfAbsent(ci, om);
		return old == null ? om : old;
	}

	/**
	 * Builds the fields of {@code clazz} as written by its version {@code serialVersionUID}, with
	 * those of its superclasses. An old version is described by an {@link OldSerialVersionUID}
	 * of the class: its skipFields are not in the stream and its superSerialVersionUID is the
	 * superclass version to read.
	 */
	private static ClassFields buildClassFields(Class<?> clazz, long serialVersionUID) throws ClassNotFoundException {
		if (clazz == null || clazz == Object.class) {
			return null;
		}
		Class<?> superClass = clazz.getSuperclass();
		long superSerialVersionUID = superClass == null ? -1 : new ClassInfo(superClass).getSerialVersionUID();
		if (serialVersionUID == new ClassInfo(clazz).getSerialVersionUID()) {
			return new ClassFields(clazz, buildClassFields(superClass, superSerialVersionUID));
		}
		for (OldSerialVersionUID old : clazz.getAnnotationsByType(OldSerialVersionUID.class)) {
			if (old.id() != serialVersionUID) {
				continue;
			}
			if (!old.superSerialVersionUID().isEmpty()) {
				superSerialVersionUID = Long.parseLong(old.superSerialVersionUID());
			}
			return new ClassFields(clazz, new HashSet<String>(Arrays.asList(old.skipFields())),
					buildClassFields(superClass, superSerialVersionUID));
		}
		throw new ClassNotFoundException("Class [" + clazz.getName() + "] has no version [0x" + Long.toHexString(serialVersionUID) + "].");
	}
}
