package org.evdevia.remoting.marshal.impl;

import java.io.IOException;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes and reads one field of an object, each value preceded by its tag byte.
 */
abstract class FieldMarshaler {
	private static final Logger log = LoggerFactory.getLogger(FieldMarshaler.class);

	/**
	 * The writer's reset marker, see {@link CompactMarshaler#reset()}.
	 */
	static final int RESET_TAG = 23;

	protected Field field;

	public FieldMarshaler() {
	}

	public FieldMarshaler(Field field) {
		this.field = field;
	}

	/**
	 * Reads the next tag; a reset marker flushes the read cache, as the writer flushed its
	 * write cache, and the tag after it is returned.
	 */
	static int readTag(CompactMarshaler context) throws IOException {
		int tag = context.getDataInputStream().readUnsignedByte();
		while (tag == RESET_TAG) {
			if (log.isDebugEnabled()) {
				log.debug("Reset marker read, flushing read cache.");
			}
			context.flushRead();
			tag = context.getDataInputStream().readUnsignedByte();
		}
		return tag;
	}

	/**
	 * Picks the marshaler for the field's type: one per primitive type, else
	 * {@link ObjectFieldMarshaler}. The field is made accessible.
	 */
	static FieldMarshaler newInstance(Field field) {
		field.setAccessible(true);
		Class<?> type = field.getType();
		FieldMarshaler fm;
		if (!type.isPrimitive()) {
			return new ObjectFieldMarshaler(field);
		} else if (type == boolean.class) {
			fm = new BooleanFieldMarshaler();
		} else if (type == byte.class) {
			fm = new ByteFieldMarshaler();
		} else if (type == char.class) {
			fm = new CharFieldMarshaler();
		} else if (type == short.class) {
			fm = new ShortFieldMarshaler();
		} else if (type == int.class) {
			fm = new IntFieldMarshaler();
		} else if (type == long.class) {
			fm = new LongFieldMarshaler();
		} else if (type == float.class) {
			fm = new FloatFieldMarshaler();
		} else {
			fm = new DoubleFieldMarshaler();
		}
		fm.field = field;
		return fm;
	}

	public Field getField() {
		return field;
	}

	public abstract void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException,
			IOException, ClassNotFoundException;

	public abstract void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException,
			IllegalAccessException, ClassNotFoundException;
}
