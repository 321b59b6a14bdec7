/*
 * Reads and writes the body of an object of one class, after its descriptor and ref. It also
 * exposes that class's writeReplace and readResolve methods, which callers treat as absent when
 * null.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;
import java.lang.reflect.Method;

interface ObjectMarshaler {

	public Object readObject(CompactMarshaler context, long ref, ClassInfo classInfo) throws IllegalArgumentException,
			IllegalAccessException, IOException, ClassNotFoundException;

	public void writeObject(CompactMarshaler context, Object o) throws IllegalArgumentException, IOException,
			IllegalAccessException, ClassNotFoundException;

	public Method getWriteReplaceMethod();

	public Method getReadResolveMethod();

}
