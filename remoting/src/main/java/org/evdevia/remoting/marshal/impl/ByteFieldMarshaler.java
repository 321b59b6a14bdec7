/*
 * Marshals one byte field. The writer emits tag 2 and then the raw byte, and the reader checks for
 * tag 2 before setting the field reflectively on the target object.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class ByteFieldMarshaler extends FieldMarshaler {

	public ByteFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		// A different tag means the stream does not hold a byte at this position, so the read
		// fails instead of misassigning data.
		if (2 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading byte field [" + field.getName() + "]");
		}
		field.setByte(obj, context.getDataInputStream().readByte());
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException, IllegalAccessException {
		context.getDataOutputStream().write(2);
		context.getDataOutputStream().writeByte(field.getByte(obj));
	}

}
