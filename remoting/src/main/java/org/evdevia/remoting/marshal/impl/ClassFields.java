/*
 * Holds the reflective field layout of one class and uses it to write and rebuild its objects
 * field by field. A constructor picks the declared instance fields that are neither static,
 * transient nor skipped, orders them by name and wraps each in a FieldMarshaler. The superclass's
 * ClassFields is passed in, so instances form a chain from subclass to root. readObject and
 * writeObject walk that chain in the same order, which keeps reader and writer aligned.
 * readResolve and writeReplace methods are found once at construction and inherited down the
 * chain.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ClassFields implements ObjectMarshaler {
	private final static Logger log = LoggerFactory.getLogger(ClassFields.class);
	/**
	 * Private ObjectStreamClass.newInstance, made accessible so readObject can create instances
	 * the same way Java serialization does.
	 */
	private final static Method OBJECT_CTOR;
	/**
	 * Orders fields by name, because getDeclaredFields gives no fixed order and both sides must
	 * see the same sequence.
	 */
	private final static Comparator<Field> FIELD_COMPARATOR;
	static {
		try {
			OBJECT_CTOR = ObjectStreamClass.class.getDeclaredMethod("newInstance");
			OBJECT_CTOR.setAccessible(true);
		} catch (Throwable e) {
			throw new RuntimeException("Cannot find ctor ObjectStreamClass.newInstance()", e);
		}

		FIELD_COMPARATOR = new Comparator<Field>() {
			@Override
			public int compare(Field left, Field right) {
				return left.getName().compareTo(right.getName());
			}

		};
	}

	private static final String READ_RESOLVE_METHOD_NAME = "readResolve";
	private static final String WRITE_REPLACE_METHOD_NAME = "writeReplace";
	private static final String READ_OBJECT_METHOD_NAME = "readObject";
	private static final String WRITE_OBJECT_METHOD_NAME = "writeObject";

	/**
	 * Looks up a no-argument method declared directly on clazz and returns null when there is
	 * none, so callers can fall back to a superclass's method.
	 */
	private static Method fetchResolveMethod(Class<?> clazz, String methodName) {
		Method method;
		try {
			method = clazz.getDeclaredMethod(methodName);
			method.setAccessible(true);
			return method;
		} catch (SecurityException e) {
			throw new RuntimeException("Cannot fetch method [" + methodName + "()] of [" + clazz + "]", e);
		} catch (NoSuchMethodException e) {
			return null;
		}

	}

	/**
	 * Only logs a warning when custom readObject or writeObject hooks exist, since the field walk
	 * in this class never invokes them and any logic they hold is bypassed.
	 */
	private static void checkForReadWriteObject(Class<?> clazz) {
		try {
			clazz.getDeclaredMethod(READ_OBJECT_METHOD_NAME, ObjectInputStream.class);
			log.warn(new StringBuilder().append("[").append(clazz).append("] has a method named [").append(READ_OBJECT_METHOD_NAME).append("()].").toString());
		} catch (SecurityException e) {
			throw new RuntimeException("Cannot fetch method [" + READ_OBJECT_METHOD_NAME + "()] of [" + clazz + "]", e);
		} catch (NoSuchMethodException e) {
		}
		try {
			clazz.getDeclaredMethod(WRITE_OBJECT_METHOD_NAME, ObjectOutputStream.class);
			log.warn(new StringBuilder().append("[").append(clazz).append("] has a method named [").append(WRITE_OBJECT_METHOD_NAME).append("()].").toString());
		} catch (SecurityException e) {
			throw new RuntimeException("Cannot fetch method [" + WRITE_OBJECT_METHOD_NAME + "()] of [" + clazz + "]", e);
		} catch (NoSuchMethodException e) {
		}
	}

	private final List<FieldMarshaler> fieldMarshalers;
	private final ClassFields superClassFields;
	final Method writeReplaceMethod;
	final Method readResolveMethod;

	/**
	 * Builds a layout from ready-made marshalers with no readResolve or writeReplace method, not
	 * even one inherited from superClassFields.
	 */
	public ClassFields(List<FieldMarshaler> fieldMarshalers, ClassFields superClassFields) {
		this.fieldMarshalers = fieldMarshalers;
		this.superClassFields = superClassFields;
		this.writeReplaceMethod = null;
		this.readResolveMethod = null;
	}

	public ClassFields(Class<?> clazz, ClassFields superClassFields) {
		this(clazz, null, superClassFields);
	}

	public ClassFields(Class<?> clazz, Set<String> skipFields, ClassFields superClassFields) {
		List<Field> selectedFields = new ArrayList<Field>();
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			if (Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			if (Modifier.isTransient(field.getModifiers())) {
				continue;
			}
			if (null != skipFields && skipFields.contains(field.getName())) {
				continue;
			}
			selectedFields.add(field);
		}
		// Example: instance fields declared as b, a, c are marshaled as a, b, c, whatever order
		// reflection returned them in.
		Collections.sort(selectedFields, FIELD_COMPARATOR);
		fieldMarshalers = new ArrayList<FieldMarshaler>(selectedFields.size());
		for (Field field : selectedFields) {
			fieldMarshalers.add(FieldMarshaler.newInstance(field));
		}

		this.superClassFields = superClassFields;
		Method readResolveCandidate = fetchResolveMethod(clazz, READ_RESOLVE_METHOD_NAME);
		// The nearest declaration wins: a method on this class first, otherwise the one the
		// superclass layout already resolved, which may itself come from further up.
		if (null == readResolveCandidate && null != superClassFields) {
			readResolveCandidate = superClassFields.getReadResolveMethod();
		}
		this.readResolveMethod = readResolveCandidate;

		Method writeReplaceCandidate = fetchResolveMethod(clazz, WRITE_REPLACE_METHOD_NAME);
		if (null == writeReplaceCandidate && null != superClassFields) {
			writeReplaceCandidate = superClassFields.getWriteReplaceMethod();
		}
		this.writeReplaceMethod = writeReplaceCandidate;

		if (clazz != Enum.class && clazz != Throwable.class) {
			checkForReadWriteObject(clazz);
		}
	}

	public List<FieldMarshaler> getFieldMarshalers() {
		return fieldMarshalers;
	}

	public ClassFields getSuperClassFields() {
		return superClassFields;
	}

	@Override
	public Method getWriteReplaceMethod() {
		return writeReplaceMethod;
	}

	@Override
	public Method getReadResolveMethod() {
		return readResolveMethod;
	}

	@Override
	public Object readObject(CompactMarshaler context, long ref, ClassInfo ci) throws IllegalArgumentException, IllegalAccessException, IOException, ClassNotFoundException {
		Object o;
		try {
			// Loads and initializes the class with the marshaler's class loader; any failure here,
			// a missing class included, surfaces as IllegalArgumentException rather than
			// ClassNotFoundException.
			Class<?> clazz = Class.forName(ci.getClazz(), true, context.getClassLoader());
			o = OBJECT_CTOR.invoke(ObjectStreamClass.lookup(clazz));
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot instantiate object of type [" + ci.getClazz() + "] when reading object field.", e);
		}
		// Registered under ref before any field is read, so the half-built object sits in the
		// premature read cache while its fields, which may refer back to it, are filled.
		context.cacheReadPremature(ref, o);
		// Subclass fields come first, then each superclass up to the root; this must match
		// writeObject's order exactly.
		for (ClassFields cf = this; cf != null; cf = cf.getSuperClassFields()) {
			for (FieldMarshaler fm : cf.getFieldMarshalers()) {
				if (log.isDebugEnabled()) {
					log.debug("Reading field [" + fm.getField() + "]");
				}
				fm.readField(context, o);
			}
		}
		return o;
	}

	@Override
	public void writeObject(CompactMarshaler context, Object obj) throws IllegalArgumentException, IOException, IllegalAccessException, ClassNotFoundException {
		if (obj instanceof Throwable) {
			// the stack trace field is filled lazily, fill it so that the frames are written
			((Throwable) obj).getStackTrace();
		}
		// Same walk order as readObject; values are taken straight from the fields, and this
		// method applies no readResolve or writeReplace itself.
		for (ClassFields cf = this; cf != null; cf = cf.getSuperClassFields()) {
			for (FieldMarshaler fm : cf.getFieldMarshalers()) {
				if (log.isDebugEnabled()) {
					log.debug("Writing field [" + fm.getField() + "]");
				}
				fm.writeField(context, obj);
			}
		}
	}
}
