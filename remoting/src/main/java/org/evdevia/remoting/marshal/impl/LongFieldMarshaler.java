/*
 * Writes a long field as tag 5 followed by eight big-endian bytes. Reading requires tag 5 next,
 * after readTag has consumed any reset markers.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class LongFieldMarshaler extends FieldMarshaler {

	public LongFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		// A different tag means the writer's field layout differs from this class's, so reading
		// the object fails here.
		if (5 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading long field [" + field.getName() + "]");
		}
		field.setLong(obj, context.getDataInputStream().readLong());
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException, IllegalAccessException {
		context.getDataOutputStream().write(5);
		context.getDataOutputStream().writeLong(field.getLong(obj));
	}

}
