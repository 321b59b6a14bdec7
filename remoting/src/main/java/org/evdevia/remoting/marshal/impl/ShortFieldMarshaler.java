/*
 * Reads and writes one short field of an object by reflection over the CompactMarshaler's data
 * streams, as a one-byte tag 3 followed by the two-byte value.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class ShortFieldMarshaler extends FieldMarshaler {

	public ShortFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		// Any other tag fails the read before the value bytes are consumed, so a field written by
		// a different marshaler is not misread as a short.
		if (3 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading short field [" + field.getName() + "]");
		}
		field.setShort(obj, context.getDataInputStream().readShort());
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException, IllegalAccessException {
		context.getDataOutputStream().write(3);
		context.getDataOutputStream().writeShort(field.getShort(obj));
	}

}
