/*
 * Marshals java.lang.Class values by name only: tag 17 and the UTF name on write, and on read a
 * lookup of that name through the marshaler's class loader, which also initializes the class. The
 * result is registered in the premature read cache under the caller's ref, and no readResolve or
 * writeReplace hook applies.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;
import java.lang.reflect.Method;

class ClassObjectMarshaler implements ObjectMarshaler {
	public ClassObjectMarshaler() {
		super();
	}

	@Override
	public Object readObject(CompactMarshaler context, long ref, ClassInfo ci) throws IllegalArgumentException, IllegalAccessException, IOException, ClassNotFoundException {
		int tag = FieldMarshaler.readTag(context);
		if (17 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading java.lang.Class className.");
		}
		String className = context.getDataInputStream().readUTF();
		// Throws ClassNotFoundException if the loader cannot resolve the name.
		Class<?> c = Class.forName(className, true, context.getClassLoader());
		context.cacheReadPremature(ref, c);
		return c;
	}

	@Override
	public void writeObject(CompactMarshaler context, Object obj) throws IllegalArgumentException, IOException, IllegalAccessException, ClassNotFoundException {
		Class<?> c = (Class<?>) obj;
		context.getDataOutputStream().write(17);
		context.getDataOutputStream().writeUTF(c.getName());
	}

	@Override
	public Method getReadResolveMethod() {
		return null;
	}

	@Override
	public Method getWriteReplaceMethod() {
		return null;
	}

}
