/*
 * Marshals one char field. The writer emits tag 8 and then the char as two bytes via writeChar,
 * and the reader checks for tag 8 before setting the field reflectively.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class CharFieldMarshaler extends FieldMarshaler {

	public CharFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		// Any other tag signals a stream out of step with the field layout, so the read aborts
		// instead of consuming the wrong bytes.
		if (8 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading char field [" + field.getName() + "]");
		}
		field.setChar(obj, context.getDataInputStream().readChar());
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException, IllegalAccessException {
		context.getDataOutputStream().write(8);
		context.getDataOutputStream().writeChar(field.getChar(obj));
	}

}
