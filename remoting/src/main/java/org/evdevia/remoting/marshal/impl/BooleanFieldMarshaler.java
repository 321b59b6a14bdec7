/*
 * Marshals one boolean field. The writer emits tag 1 and then the value as a single byte via
 * writeBoolean, and the reader insists on tag 1 before setting the field reflectively on the
 * target object.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class BooleanFieldMarshaler extends FieldMarshaler {

	public BooleanFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj)
			throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		// Any other tag means the stream is out of step with this field's position, so reading
		// stops instead of assigning foreign bytes.
		if (1 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading boolean field [" + field.getName() + "]");
		}
		field.setBoolean(obj, context.getDataInputStream().readBoolean());
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj)
			throws IOException, IllegalArgumentException, IllegalAccessException {
		context.getDataOutputStream().write(1);
		context.getDataOutputStream().writeBoolean(field.getBoolean(obj));
	}

}
