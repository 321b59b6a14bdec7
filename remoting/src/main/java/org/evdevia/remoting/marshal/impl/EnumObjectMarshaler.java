package org.evdevia.remoting.marshal.impl;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Writes an enum constant as its ordinal (an int field, as the generated C++ and Python read it)
 * and reads back the constant with that ordinal; enums cannot be instantiated field by field.
 */
class EnumObjectMarshaler implements ObjectMarshaler {
	private final Object[] constants;

	public EnumObjectMarshaler(Class<?> enumClass) {
		this.constants = enumClass.getEnumConstants();
	}

	@Override
	public Object readObject(CompactMarshaler context, long ref, ClassInfo ci) throws IllegalArgumentException, IllegalAccessException, IOException, ClassNotFoundException {
		int tag = FieldMarshaler.readTag(context);
		if (4 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading ordinal of enum [" + ci.getClazz() + "]");
		}
		int ordinal = context.getDataInputStream().readInt();
		if (ordinal < 0 || ordinal >= constants.length) {
			throw new IllegalArgumentException("Invalid ordinal [" + ordinal + "] found when reading enum [" + ci.getClazz() + "]");
		}
		Object e = constants[ordinal];
		context.cacheReadPremature(ref, e);
		return e;
	}

	@Override
	public void writeObject(CompactMarshaler context, Object obj) throws IllegalArgumentException, IOException, IllegalAccessException, ClassNotFoundException {
		context.getDataOutputStream().write(4);
		context.getDataOutputStream().writeInt(((Enum<?>) obj).ordinal());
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
