/*
 * Marshals one double field. The writer emits tag 7 and then the value as eight bytes via
 * writeDouble, and the reader checks for tag 7 before setting the field reflectively.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class DoubleFieldMarshaler extends FieldMarshaler {

	public DoubleFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		// Any other tag means the stream does not hold a double here, so the read fails instead of
		// misassigning bytes.
		if (7 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading double field [" + field.getName() + "]");
		}
		field.setDouble(obj, context.getDataInputStream().readDouble());
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException, IllegalAccessException {
		context.getDataOutputStream().write(7);
		context.getDataOutputStream().writeDouble(field.getDouble(obj));
	}

}
