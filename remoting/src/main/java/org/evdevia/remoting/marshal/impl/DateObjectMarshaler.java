/*
 * Marshals java.util.Date as tag 5 followed by its millisecond time as a long, and rebuilds it on
 * read, registering the new Date in the premature read cache under the caller's ref. No
 * readResolve or writeReplace hook applies.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Date;

public class DateObjectMarshaler implements ObjectMarshaler {
	public DateObjectMarshaler() {
		super();
	}

	@Override
	public Object readObject(CompactMarshaler context, long ref, ClassInfo ci) throws IllegalArgumentException, IllegalAccessException, IOException, ClassNotFoundException {
		int tag = FieldMarshaler.readTag(context);
		if (5 != tag) {
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading java.util.Date millis");
		}
		// Example: a Date whose getTime is 1500 is sent as the byte 5 and then the eight bytes of
		// 1500, and is read back as new Date(1500).
		Date d = new Date(context.getDataInputStream().readLong());
		context.cacheReadPremature(ref, d);
		return d;
	}

	@Override
	public void writeObject(CompactMarshaler context, Object obj) throws IllegalArgumentException, IOException, IllegalAccessException, ClassNotFoundException {
		Date date = (Date) obj;
		context.getDataOutputStream().write(5);
		context.getDataOutputStream().writeLong(date.getTime());
	}

	@Override
	public Method getReadResolveMethod() {
		return null;
	}

	@Override
	public Method getWriteReplaceMethod() {
		return null;
	}

}
