/*
 * Writes a float field as tag 6 followed by the four bytes of writeFloat. Reading expects tag 6
 * next, after readTag has skipped any reset markers.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class FloatFieldMarshaler extends FieldMarshaler {

	public FloatFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		// Any other tag means the stream does not match this field's type, so reading the object
		// stops with an exception.
		if (6 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading float field [" + field.getName() + "]");
		}
		field.setFloat(obj, context.getDataInputStream().readFloat());
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException, IllegalAccessException {
		context.getDataOutputStream().write(6);
		context.getDataOutputStream().writeFloat(field.getFloat(obj));
	}

}
