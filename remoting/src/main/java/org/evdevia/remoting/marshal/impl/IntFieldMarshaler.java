/*
 * Writes an int field as tag 4 followed by four big-endian bytes, the same tag the enum marshaler
 * uses for ordinals. Reading expects tag 4 after any reset markers.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class IntFieldMarshaler extends FieldMarshaler {

	public IntFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		// Any other tag means the stream is out of step with the class's field order, so reading
		// stops here.
		if (4 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading int field [" + field.getName() + "]");
		}
		field.setInt(obj, context.getDataInputStream().readInt());
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException, IllegalAccessException {
		context.getDataOutputStream().write(4);
		context.getDataOutputStream().writeInt(field.getInt(obj));
	}

}
