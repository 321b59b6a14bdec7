/*
 * Writes the runtime class name of the object that owns the field, not the field's own value, and
 * reads it back into the field as a String. The first time a name goes out it is tagged 17 with a
 * new cache ref and the text; later copies are tagged 20 with only that ref.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;

class ClassNameFieldMarshaler extends FieldMarshaler {

	public ClassNameFieldMarshaler() {
		super();
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException, IOException {
		int tag = readTag(context);
		if (20 == tag) {
			long ref = context.getDataInputStream().readLong();
			// An unknown ref leaves the field null, since readCached returns null for it.
			field.set(obj, context.readCached(ref));
		} else if (17 == tag) {
			long ref = context.getDataInputStream().readLong();
			String s = context.getDataInputStream().readUTF();
			context.cacheReadResolved(ref, s);
			field.set(obj, s);
		} else {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading class name field [" + field.getName() + "]");
		}
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException, IllegalAccessException {
		String s = obj.getClass().getName();
		// The write cache is keyed by identity, so a later write reuses the ref only if getName
		// returns the same String instance.
		Long ref = context.writeCached(s);
		if (null == ref) {
			context.getDataOutputStream().write(17);
			context.getDataOutputStream().writeLong(context.cacheWrite(s));
			context.getDataOutputStream().writeUTF(obj.getClass().getName());
		} else {
			context.getDataOutputStream().write(20);
			context.getDataOutputStream().writeLong(ref);
		}
	}

}
