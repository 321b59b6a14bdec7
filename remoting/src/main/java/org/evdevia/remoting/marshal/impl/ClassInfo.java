/*
 * Identifies a class on the wire by its name and serialVersionUID. equals and hashCode cover both
 * parts, so the pair can key the marshaler's class info caches, and a class whose UID changes
 * counts as a different entry.
 */
package org.evdevia.remoting.marshal.impl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class ClassInfo {
	private final String clazz;
	private final long serialVersionUID;

	/**
	 * Reads the class's own static final serialVersionUID. Returns -1 when the field is absent or
	 * not static final, and wraps any other failure, such as a field that is not a long, in a
	 * RuntimeException.
	 */
	private static long fetchSerialVerionUID(Class<?> clazz) {
		try {
			Field serialVersionField = clazz.getDeclaredField("serialVersionUID");
			serialVersionField.setAccessible(true);
			if (!Modifier.isStatic(serialVersionField.getModifiers()) || !Modifier.isFinal(serialVersionField.getModifiers()))
				return -1;
			return (Long) serialVersionField.get(null);
		} catch (NoSuchFieldException e) {
			return -1;
		} catch (Throwable e) {
			throw new RuntimeException("Cannot fetch serialVersionUID of [" + clazz + "]", e);
		}
	}

	public ClassInfo(String clazz, long serialVersionUID) {
		this.clazz = clazz;
		this.serialVersionUID = serialVersionUID;
	}

	public ClassInfo(Class<?> clazz) {
		this.clazz = clazz.getName();
		this.serialVersionUID = fetchSerialVerionUID(clazz);
	}

	public String getClazz() {
		return clazz;
	}

	public long getSerialVersionUID() {
		return serialVersionUID;
	}

	/**
	 * Example: name java.util.Date with UID 255 prints as java.util.Date/0xff, while the -1
	 * default prints as 0xffffffffffffffff.
	 */
	@Override
	public String toString() {
		return clazz + "/0x" + Long.toHexString(serialVersionUID);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clazz == null) ? 0 : clazz.hashCode());
		result = prime * result + (int) (serialVersionUID ^ (serialVersionUID >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ClassInfo other = (ClassInfo) obj;
		if (clazz == null) {
			if (other.clazz != null)
				return false;
		} else if (!clazz.equals(other.clazz))
			return false;
		if (serialVersionUID != other.serialVersionUID)
			return false;
		return true;
	}

}
