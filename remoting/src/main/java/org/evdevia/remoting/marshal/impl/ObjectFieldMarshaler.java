/*
 * Serializes and deserializes object-valued fields in a tagged binary format. Each value written
 * starts with a one-byte tag that selects null, a boxed primitive, a primitive array, a string, an
 * object array, a flat list, set or map, an object with a class descriptor, or a back-reference.
 * writeObject and readObject mirror each other and recurse for elements. Both use the
 * CompactMarshaler context's caches for objects and class descriptors, so repeated or cyclic
 * objects become tag 20 references. On write, objects pass through writeReplace and the context's
 * ObjectResolver; on read, they pass through readResolve and the resolver, and the class's
 * ObjectMarshaler handles the body.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.evdevia.remoting.marshal.ObjectResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ObjectFieldMarshaler extends FieldMarshaler {

	private static final Logger log = LoggerFactory.getLogger(ObjectFieldMarshaler.class);

	/**
	 * Maps the exact class of a boxed primitive or primitive array to its wire tag: 1 to 8 for
	 * boxed values and 9 to 16 for arrays. writeObject looks up o.getClass(), so only these exact
	 * classes match, and readObject's cases must use the same numbers.
	 */
	private static final Map<Class<?>, Integer> primitiveClasses;
	/**
	 * Exact classes that are written as a flat list, set or map (tags 24, 25, 32) even when the
	 * context does not flatten collections. contains(getClass()) does not match a subclass such as
	 * LinkedHashMap.
	 */
	private static final Set<Class<?>> alwaysFlatCollections;
	static {
		primitiveClasses = new HashMap<Class<?>, Integer>();
		primitiveClasses.put(Character.class, 8);
		primitiveClasses.put(Boolean.class, 1);
		primitiveClasses.put(Byte.class, 2);
		primitiveClasses.put(Short.class, 3);
		primitiveClasses.put(Integer.class, 4);
		primitiveClasses.put(Long.class, 5);
		primitiveClasses.put(Float.class, 6);
		primitiveClasses.put(Double.class, 7);
		primitiveClasses.put(char[].class, 16);
		primitiveClasses.put(boolean[].class, 9);
		primitiveClasses.put(byte[].class, 10);
		primitiveClasses.put(short[].class, 11);
		primitiveClasses.put(int[].class, 12);
		primitiveClasses.put(long[].class, 13);
		primitiveClasses.put(float[].class, 14);
		primitiveClasses.put(double[].class, 15);
		alwaysFlatCollections = new HashSet<Class<?>>();
		alwaysFlatCollections.add(HashMap.class);
		alwaysFlatCollections.add(ArrayList.class);
		alwaysFlatCollections.add(HashSet.class);
	}

	public ObjectFieldMarshaler(Field field) {
		super(field);
	}

	/**
	 * Writes the string in modified UTF-8: a first pass counts the encoded bytes and a second pass
	 * emits them. Under 65536 bytes it uses tag 17 with an unsigned 16-bit length, the layout
	 * DataInputStream.readUTF reads back. Otherwise it uses tag 33, which carries both the char
	 * count and the byte count for readLongString. In both forms the cache ref comes before the
	 * lengths.
	 */
	private static final void writeString(String s, long ref, DataOutputStream os) throws IOException {
		int c;
		int strlen = s.length();
		int utflen = 0;

		/* use charAt instead of copying String to char array */
		for (int i = 0; i < strlen; i++) {
			c = s.charAt(i);
			// A NUL char goes to the two-byte branch and is sent as 0xC0 0x80, not a single zero
			// byte. Chars up to 0x7FF take two bytes and the rest take three, so a supplementary
			// character is written as two three-byte surrogates.
			if ((c <= 0x7F) && (c != 0)) {
				utflen++;
			} else if (c > 0x7FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		// utflen must fit the unsigned short written next. For example, 30000 copies of 'é' count
		// 60000 bytes and stay short-form, while 30000 copies of '€' count 90000 and switch to tag
		// 33.
		if (utflen < 65536) {
			os.writeByte(17);
			os.writeLong(ref);
			os.writeShort(utflen);
		} else {
			os.writeByte(33);
			os.writeLong(ref);
			os.writeInt(strlen);
			os.writeInt(utflen);
		}

		for (int i = 0; i < strlen; i++) {
			c = s.charAt(i);
			if ((c <= 0x7F) && (c != 0)) {
				os.writeByte((byte) c);
			} else if (c > 0x7FF) {
				os.writeByte((byte) (0xE0 | ((c >> 12) & 0x0F)));
				os.writeByte((byte) (0x80 | ((c >> 6) & 0x3F)));
				os.writeByte((byte) (0x80 | ((c >> 0) & 0x3F)));
			} else {
				// Two-byte example: 'é' (0xE9) becomes 0xC0|0x03 = 0xC3, then 0x80|0x29 = 0xA9.
				os.writeByte((byte) (0xC0 | ((c >> 6) & 0x1F)));
				os.writeByte((byte) (0x80 | ((c >> 0) & 0x3F)));
			}
		}
	}

	/**
	 * Reads the tag-33 payload after the ref: a char count, a byte count, then the modified UTF-8
	 * bytes. byteCount is advanced and checked against byteLen before each read, so a multi-byte
	 * sequence cannot run past the declared length. After nominalLen chars are filled, the bytes
	 * consumed must equal byteLen exactly.
	 */
	private static final String readLongString(DataInputStream is) throws IOException {
		int c, char2, char3;
		int byteCount = 0;
		int nominalLen = is.readInt();
		int byteLen = is.readInt();
		char[] buf = new char[nominalLen];

		int charIndex = 0;

		while (charIndex < nominalLen) {
			++byteCount;
			if (byteCount > byteLen)
				throw new UTFDataFormatException("malformed input: [" + byteLen
						+ "] UTF bytes did only fill [" + charIndex + "] characters out of [" + nominalLen + "] nominal characters.");
			// read() returns -1 at end of stream; -1 >> 4 is -1, which reaches the default case
			// and throws UTFDataFormatException.
			c = is.read();
			// The high nibble gives the sequence length: 0 to 7 means one byte, 12 and 13 mean
			// two, and 14 means three. Nibbles 8 to 11 are continuation bytes, and 15 is never
			// produced by writeString.
			switch (c >> 4) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				/* 0xxxxxxx */
				buf[charIndex++] = (char) c;
				break;
			case 12:
			case 13:
				/* 110x xxxx 10xx xxxx */
				++byteCount;
				if (byteCount > byteLen)
					throw new UTFDataFormatException("malformed input: partial character at end");

				char2 = is.read();
				if ((char2 & 0xC0) != 0x80)
					throw new UTFDataFormatException("malformed input around byte " + (byteCount - 1));
				buf[charIndex++] = (char) (((c & 0x1F) << 6) | ((char2 & 0x3F)));
				break;
			case 14:
				/* 1110 xxxx 10xx xxxx 10xx xxxx */
				byteCount += 2;
				if (byteCount > byteLen)
					throw new UTFDataFormatException("malformed input: partial character at end");

				char2 = is.read();
				char3 = is.read();

				if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
					throw new UTFDataFormatException("malformed input around byte " + (byteCount - 2));
				buf[charIndex++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
				break;
			default:
				/* 10xx xxxx, 1111 xxxx */
				throw new UTFDataFormatException("malformed input around byte " + (byteCount - 1));
			}
		}

		// Catches a declared byte count larger than the characters needed, e.g. 5 ASCII chars
		// declared as 6 bytes.
		if (byteCount != byteLen)
			throw new UTFDataFormatException("malformed input: Only [" + byteCount + "] bytes out of [" + byteLen
					+ "] UTF bytes needed to read [" + nominalLen + "] nominal characters.");

		return new String(buf);
	}

	/**
	 * Reads one tagged value written by writeObject, recursing for the elements of arrays, lists,
	 * sets and maps. Containers are registered with cacheRead before their elements are read. An
	 * element that points back at its container therefore arrives as tag 20 and resolves to the
	 * instance still being filled.
	 */
	public static Object readObject(CompactMarshaler context) throws IOException, IllegalAccessException,
			ClassNotFoundException {
		Object o;
		int tag = FieldMarshaler.readTag(context);
		ClassInfo ci = null;
		switch (tag) {
		case 0:
			o = null;
			break;
		case 1:
			o = context.getDataInputStream().readBoolean();
			break;
		case 2:
			o = context.getDataInputStream().readByte();
			break;
		case 3:
			o = context.getDataInputStream().readShort();
			break;
		case 4:
			o = context.getDataInputStream().readInt();
			break;
		case 5:
			o = context.getDataInputStream().readLong();
			break;
		case 6:
			o = context.getDataInputStream().readFloat();
			break;
		case 7:
			o = context.getDataInputStream().readDouble();
			break;
		case 8:
			o = context.getDataInputStream().readChar();
			break;
		// Short string: the ref, then the unsigned-short length and modified UTF-8 bytes that
		// readUTF expects.
		case 17: {
			long ref = context.getDataInputStream().readLong();
			o = context.getDataInputStream().readUTF();
			context.cacheRead(ref, o);
		}
			break;
		case 33: {
			long ref = context.getDataInputStream().readLong();
			o = readLongString(context.getDataInputStream());
			context.cacheRead(ref, o);
		}
			break;
		case 9: {
			long ref = context.getDataInputStream().readLong();
			boolean[] array = new boolean[context.getDataInputStream().readInt()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = context.getDataInputStream().readBoolean();
			}
			o = array;
			context.cacheRead(ref, o);
		}
			break;
		case 10: {
			long ref = context.getDataInputStream().readLong();
			byte[] array = new byte[context.getDataInputStream().readInt()];
			for (int off = 0; off < array.length;) {
				// read may return fewer bytes than requested, so the loop continues until the
				// array is full; 0 or -1 means the stream ended early.
				int n = context.getDataInputStream().read(array, off, array.length - off);
				if (n <= 0) {
					throw new EOFException("Try to read a byte array from a clsoed stream.");
				}
				off += n;
			}
			o = array;
			context.cacheRead(ref, o);
		}
			break;
		case 11: {
			long ref = context.getDataInputStream().readLong();
			short[] array = new short[context.getDataInputStream().readInt()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = context.getDataInputStream().readShort();
			}
			o = array;
			context.cacheRead(ref, o);
		}
			break;
		case 12: {
			long ref = context.getDataInputStream().readLong();
			int[] array = new int[context.getDataInputStream().readInt()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = context.getDataInputStream().readInt();
			}
			o = array;
			context.cacheRead(ref, o);
		}
			break;
		case 13: {
			long ref = context.getDataInputStream().readLong();
			long[] array = new long[context.getDataInputStream().readInt()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = context.getDataInputStream().readLong();
			}
			o = array;
			context.cacheRead(ref, o);
		}
			break;
		case 14: {
			long ref = context.getDataInputStream().readLong();
			float[] array = new float[context.getDataInputStream().readInt()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = context.getDataInputStream().readFloat();
			}
			o = array;
			context.cacheRead(ref, o);
		}
			break;
		case 15: {
			long ref = context.getDataInputStream().readLong();
			double[] array = new double[context.getDataInputStream().readInt()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = context.getDataInputStream().readDouble();
			}
			o = array;
			context.cacheRead(ref, o);
		}
			break;
		case 16: {
			long ref = context.getDataInputStream().readLong();
			char[] array = new char[context.getDataInputStream().readInt()];
			for (int i = 0; i < array.length; ++i) {
				array[i] = context.getDataInputStream().readChar();
			}
			o = array;
			context.cacheRead(ref, o);
		}
			break;
		case 21:
			// class info given inline, falls through to the cached-class case
			ci = new ClassInfo(context.getDataInputStream().readUTF(), context.getDataInputStream().readLong());
		case 22: {
			// For tag 21 this ref is registered for the inline descriptor just read. For tag 22
			// the descriptor is looked up through readClassInfoCached.
			long ciref = context.getDataInputStream().readLong();
			if (ci == null) {
				ci = context.readClassInfoCached(ciref);
			} else {
				context.cacheClassInfoRead(ciref, ci);
			}
			long ref = context.getDataInputStream().readLong();
			int sz = context.getDataInputStream().readInt();
			// The component class is loaded and initialized through the context's class loader.
			// Each element is any tagged value, including null and back-references.
			o = Array.newInstance(Class.forName(ci.getClazz(), true, context.getClassLoader()), sz);
			context.cacheRead(ref, o);
			for (int i = 0; i < sz; ++i) {
				Array.set(o, i, readObject(context));
			}
		}
			break;
		case 18:
			// class info given inline, falls through to the cached-class case
			ci = new ClassInfo(context.getDataInputStream().readUTF(), context.getDataInputStream().readLong());
		// Object with a descriptor: after the descriptor come the object ref and then the body,
		// which the class's ObjectMarshaler reads given that ref.
		case 19: {
			long ciref = context.getDataInputStream().readLong();
			if (ci == null) {
				ci = context.readClassInfoCached(ciref);
			} else {
				context.cacheClassInfoRead(ciref, ci);
			}
			long ref = context.getDataInputStream().readLong();
			ObjectMarshaler om = context.getObjectMarshaler(ci);
			o = om.readObject(context, ref, ci);
			Method readResolve = om.getReadResolveMethod();
			// Follows readResolve results as a chain. If extendClasses is on and a call returns a
			// non-null object of another class with a known ClassInfo, that class's readResolve is
			// applied next; otherwise the first result is final. Any exception from the call is
			// wrapped in IllegalArgumentException.
			while (readResolve != null) {
				Class<?> oclazz = o.getClass();
				try {
					if (log.isDebugEnabled()) {
						log.debug("readResolve(): [" + o.getClass().getName() + "].");
					}
					o = readResolve.invoke(o);
				} catch (Exception e) {
					throw new IllegalArgumentException("Cannot call readResolve on object of type [" + ci.getClazz()
							+ "] when reading object field.", e);
				}
				if (!context.isExtendClasses() || o == null || o.getClass() == oclazz) {
					break;
				}
				ci = context.getClassInfo(o.getClass());
				if (ci == null) {
					break;
				}
				om = context.getObjectMarshaler(ci);
				readResolve = om.getReadResolveMethod();
			}
			// Both branches apply resolveRead once; the debug branch only adds a log line when the
			// resolver returned a different object.
			ObjectResolver or = context.getObjectResolver();
			if (or != null) {
				if (log.isDebugEnabled()) {
					Object resolved = or.resolveRead(o);
					if (resolved != o && o != null) {
						log.debug("resolveRead(): [" + o.getClass().getName() + "].");
					}
					o = resolved;
				} else {
					o = or.resolveRead(o);
				}
			}
			// Records, under the same ref passed to ObjectMarshaler.readObject, the object left
			// after readResolve and resolveRead.
			context.cacheReadResolved(ref, o);
		}
			break;
		// Back-reference: looks up ref in the read cache. If that gives null, it falls back to
		// readPrematureCached, whose result goes through resolvePrematureRead instead of
		// resolveRead. If both give null, the value read is null.
		case 20: {
			long ref = context.getDataInputStream().readLong();
			if (log.isDebugEnabled()) {
				log.debug("Reading reference [" + ref + "].");
			}
			o = context.readCached(ref);
			if (o == null) {
				o = context.readPrematureCached(ref);
				if (o != null) {
					ObjectResolver or = context.getObjectResolver();
					if (or != null) {
						if (log.isDebugEnabled()) {
							Object resolved = or.resolvePrematureRead(o);
							if (resolved != o && o != null) {
								log.debug("resolvePrematureRead(): [" + o.getClass().getName() + "].");
							}
							o = resolved;
						} else {
							o = or.resolvePrematureRead(o);
						}
					}
				}
			}
		}
			break;
		// Flat lists, sets and maps are always rebuilt as ArrayList, HashSet and HashMap, whatever
		// concrete type was written; sz only sets the initial capacity.
		case 24: {
			long ref = context.getDataInputStream().readLong();
			int sz = context.getDataInputStream().readInt();
			List<Object> list = new ArrayList<Object>(sz);
			o = list;
			context.cacheRead(ref, o);
			for (int i = 0; i < sz; ++i) {
				list.add(readObject(context));
			}
		}
			break;
		case 25: {
			long ref = context.getDataInputStream().readLong();
			int sz = context.getDataInputStream().readInt();
			Set<Object> set = new HashSet<Object>(sz);
			o = set;
			context.cacheRead(ref, o);
			for (int i = 0; i < sz; ++i) {
				set.add(readObject(context));
			}
		}
			break;
		case 32: {
			long ref = context.getDataInputStream().readLong();
			int sz = context.getDataInputStream().readInt();
			Map<Object, Object> map = new HashMap<Object, Object>(sz);
			o = map;
			context.cacheRead(ref, o);
			for (int i = 0; i < sz; ++i) {
				// The key is read in full before the value, matching the entry order in
				// writeFlatCollection.
				Object key = readObject(context);
				Object value = readObject(context);
				map.put(key, value);
			}
		}
			break;
		default:
			throw new IllegalArgumentException("Invalid tag [" + tag + "] found when reading object field.");
		}
		if (log.isDebugEnabled()) {
			if (o == null) {
				log.debug("Read [null].");
			} else {
				log.debug("Read [" + o.getClass().getName() + "].");
			}
		}
		return o;
	}

	@Override
	public void readField(CompactMarshaler context, Object obj) throws IllegalArgumentException, IllegalAccessException,
			IOException, ClassNotFoundException {
		// Stores the next tagged value in this field of obj; Field.set throws
		// IllegalArgumentException if the value's type does not fit the field.
		Object o = readObject(context);
		field.set(obj, o);
	}

	@Override
	public void writeField(CompactMarshaler context, Object obj) throws IOException, IllegalArgumentException,
			IllegalAccessException, ClassNotFoundException {
		// Mirror of readField: takes the field's current value from obj and writes it as one
		// tagged value.
		Object o = field.get(obj);
		writeObject(context, o);
	}

	/**
	 * Writes o as tag 24 (List), 25 (Set) or 32 (Map), followed by its ref, its size and each
	 * element or key/value pair, recursively, and returns true. Any other object returns false so
	 * the caller writes it normally. o is cached before its contents, so a self-reference becomes
	 * a back-reference. A Collection that is neither List nor Set throws.
	 */
	protected static boolean writeFlatCollection(CompactMarshaler context, Object o) throws IOException,
			IllegalArgumentException, IllegalAccessException, ClassNotFoundException {
		if (o instanceof Collection<?>) {
			long nref = context.cacheWrite(o);
			if (o instanceof List<?>) {
				List<?> list = (List<?>) o;
				context.getDataOutputStream().write(24);
				context.getDataOutputStream().writeLong(nref);
				context.getDataOutputStream().writeInt(list.size());
				for (Object x : list) {
					writeObject(context, x);
				}
				return true;
			} else if (o instanceof Set<?>) {
				Set<?> set = (Set<?>) o;
				context.getDataOutputStream().write(25);
				context.getDataOutputStream().writeLong(nref);
				context.getDataOutputStream().writeInt(set.size());
				for (Object x : set) {
					writeObject(context, x);
				}
				return true;
			} else {
				throw new IllegalArgumentException("Unsupported collection [" + o.getClass() + "] found when writing an object.");
			}
		} else if (o instanceof Map<?, ?>) {
			long nref = context.cacheWrite(o);
			Map<?, ?> map = (Map<?, ?>) o;
			context.getDataOutputStream().write(32);
			context.getDataOutputStream().writeLong(nref);
			context.getDataOutputStream().writeInt(map.size());
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				writeObject(context, entry.getKey());
				writeObject(context, entry.getValue());
			}
			return true;
		}
		return false;
	}

	/**
	 * Writes o as one tagged value: tag 0 for null, tag 20 plus a ref if it was already written,
	 * otherwise a body chosen in this order: boxed primitive, string, array, flat collection,
	 * general object. Strings, arrays and flat collections are registered with cacheWrite before
	 * their contents. Boxed primitives are not registered here and are written by value.
	 */
	public static void writeObject(CompactMarshaler context, Object o) throws IOException, IllegalArgumentException,
			IllegalAccessException, ClassNotFoundException {
		// Handle the null case
		if (o == null) {
			if (log.isDebugEnabled()) {
				log.debug("Writing [null].");
			}
			context.getDataOutputStream().write(0);
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Writing [" + o.getClass().getName() + "].");
		}
		// If the object has already been written, write it as reference.
		Long ref = context.writeCached(o);
		if (ref == null) {
			Integer ptag = primitiveClasses.get(o.getClass());
			if (ptag != null) {
				// Only the low byte of the tag is written. The value follows, or for arrays the
				// ref, length and elements.
				context.getDataOutputStream().write(ptag);
				switch (ptag) {
				case 1:
					context.getDataOutputStream().writeBoolean((Boolean) o);
					break;
				case 2:
					context.getDataOutputStream().writeByte((Byte) o);
					break;
				case 8:
					context.getDataOutputStream().writeChar((Character) o);
					break;
				case 3:
					context.getDataOutputStream().writeShort((Short) o);
					break;
				case 4:
					context.getDataOutputStream().writeInt((Integer) o);
					break;
				case 5:
					context.getDataOutputStream().writeLong((Long) o);
					break;
				case 6:
					context.getDataOutputStream().writeFloat((Float) o);
					break;
				case 7:
					context.getDataOutputStream().writeDouble((Double) o);
					break;
				case 9:
					// Array layout: the ref from cacheWrite, an int length, then the elements;
					// readObject allocates the array from that length.
					context.getDataOutputStream().writeLong(context.cacheWrite(o));
					context.getDataOutputStream().writeInt(((boolean[]) o).length);
					for (boolean c : (boolean[]) o) {
						context.getDataOutputStream().writeBoolean(c);
					}
					break;
				case 10:
					context.getDataOutputStream().writeLong(context.cacheWrite(o));
					context.getDataOutputStream().writeInt(((byte[]) o).length);
					for (byte c : (byte[]) o) {
						context.getDataOutputStream().writeByte(c);
					}
					break;
				case 16:
					context.getDataOutputStream().writeLong(context.cacheWrite(o));
					context.getDataOutputStream().writeInt(((char[]) o).length);
					for (char c : (char[]) o) {
						context.getDataOutputStream().writeChar(c);
					}
					break;
				case 11:
					context.getDataOutputStream().writeLong(context.cacheWrite(o));
					context.getDataOutputStream().writeInt(((short[]) o).length);
					for (short c : (short[]) o) {
						context.getDataOutputStream().writeShort(c);
					}
					break;
				case 12:
					context.getDataOutputStream().writeLong(context.cacheWrite(o));
					context.getDataOutputStream().writeInt(((int[]) o).length);
					for (int c : (int[]) o) {
						context.getDataOutputStream().writeInt(c);
					}
					break;
				case 13:
					context.getDataOutputStream().writeLong(context.cacheWrite(o));
					context.getDataOutputStream().writeInt(((long[]) o).length);
					for (long c : (long[]) o) {
						context.getDataOutputStream().writeLong(c);
					}
					break;
				case 14:
					context.getDataOutputStream().writeLong(context.cacheWrite(o));
					context.getDataOutputStream().writeInt(((float[]) o).length);
					for (float c : (float[]) o) {
						context.getDataOutputStream().writeFloat(c);
					}
					break;
				case 15:
					context.getDataOutputStream().writeLong(context.cacheWrite(o));
					context.getDataOutputStream().writeInt(((double[]) o).length);
					for (double c : (double[]) o) {
						context.getDataOutputStream().writeDouble(c);
					}
					break;
				}
			} else if (o instanceof String) {
				writeString((String) o, context.cacheWrite(o), context.getDataOutputStream());
			} else if (o.getClass().isArray()) {
				// The ref is taken first, but the wire order is tag, descriptor, ref, length,
				// elements, as readObject cases 21 and 22 expect.
				long nref = context.cacheWrite(o);
				Class<?> cc = o.getClass().getComponentType();
				ClassInfo ci = context.getClassInfo(cc);
				// A null ciref means the descriptor has not been written yet. It then goes inline
				// under tag 21 with a newly assigned descriptor ref; otherwise tag 22 and the
				// existing ref are enough.
				Long ciref = context.writeClassInfoCached(ci);
				if (ciref == null) {
					context.getDataOutputStream().write(21);
					context.getDataOutputStream().writeUTF(ci.getClazz());
					context.getDataOutputStream().writeLong(ci.getSerialVersionUID());
					context.getDataOutputStream().writeLong(context.cacheClassInfoWrite(ci));
				} else {
					context.getDataOutputStream().write(22);
					context.getDataOutputStream().writeLong(ciref);
				}
				context.getDataOutputStream().writeLong(nref);
				int l = Array.getLength(o);
				context.getDataOutputStream().writeInt(l);
				for (int i = 0; i < l; ++i) {
					writeObject(context, Array.get(o, i));
				}
			} else {
				// Flattening covers any List, Set or Map when the context flattens collections,
				// and otherwise only the exact classes in alwaysFlatCollections. If
				// writeFlatCollection returns false, o falls through to the general object path.
				if ((context.isFlattenCollections() || alwaysFlatCollections.contains(o.getClass()))
						&& writeFlatCollection(context, o)) {
					return;
				}
				Class<?> oclazz = o.getClass();
				ClassInfo ci = context.getClassInfo(oclazz);
				ObjectMarshaler om = context.getObjectMarshaler(ci);
				Object oout;
				// writeReplace runs first, and the resolver's replaceWrite receives its result;
				// only InvocationTargetException from the call is wrapped here.
				Method writeReplace = om.getWriteReplaceMethod();
				if (writeReplace != null) {
					try {
						oout = writeReplace.invoke(o);
					} catch (InvocationTargetException e) {
						throw new IllegalArgumentException(
								"Error calling writeReplace() on object of type [" + o.getClass() + "].", e);
					}
					if (log.isDebugEnabled()) {
						log.debug("writeReplace(): [" + oout.getClass().getName() + "].");
					}
				} else {
					oout = o;
				}
				ObjectResolver or = context.getObjectResolver();
				if (or != null) {
					if (log.isDebugEnabled()) {
						Object replaced = or.replaceWrite(oout);
						if (replaced != oout) {
							log.debug("replaceWrite(): [" + replaced.getClass().getName() + "].");
							oout = replaced;
						}
					} else {
						oout = or.replaceWrite(oout);
					}
				}
				// If replaced object has already been written, write it as
				// reference.
				if (oout != o) {
					// Only the replacement is cached at the end, so a later occurrence of o runs
					// writeReplace again. If that returns the same instance, it is written here as
					// tag 20.
					ref = context.writeCached(oout);
					if (ref != null) {
						if (log.isDebugEnabled()) {
							log.debug("Writing resolved reference [" + ref + "].");
						}
						context.getDataOutputStream().write(20);
						context.getDataOutputStream().writeLong(ref);
						return;
					}
				}
				// A replacement of another class that is a boxed primitive, an array or a
				// collection that would be flattened is written by a recursive call under its own
				// tag. Any other new class gets its own descriptor and marshaler.
				if (oout != o && oout.getClass() != oclazz) {
					if (primitiveClasses.containsKey(oout.getClass()) || oout.getClass().isArray() || //
							(context.isFlattenCollections() && (oout instanceof Collection || oout instanceof Map)) || //
							(!context.isFlattenCollections() && alwaysFlatCollections.contains(oout.getClass()))) {
						writeObject(context, oout);
						return;
					}
					ci = context.getClassInfo(oout.getClass());
					om = context.getObjectMarshaler(ci);
				}
				// General object layout: tag 18 with the inline name, serialVersionUID and a new
				// descriptor ref, or tag 19 with an existing one. Then come the object ref and the
				// body written by the class's ObjectMarshaler, matching readObject cases 18 and
				// 19.
				long nref = context.cacheWrite(oout);
				Long ciref = context.writeClassInfoCached(ci);
				if (ciref == null) {
					context.getDataOutputStream().write(18);
					context.getDataOutputStream().writeUTF(ci.getClazz());
					context.getDataOutputStream().writeLong(ci.getSerialVersionUID());
					context.getDataOutputStream().writeLong(context.cacheClassInfoWrite(ci));
				} else {
					context.getDataOutputStream().write(19);
					context.getDataOutputStream().writeLong(ciref);
				}
				context.getDataOutputStream().writeLong(nref);
				om.writeObject(context, oout);
			}
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Writing object reference [" + ref + "].");
			}
			// Already written: only tag 20 and the ref go out, so a shared or cyclic object's
			// contents are sent once.
			context.getDataOutputStream().write(20);
			context.getDataOutputStream().writeLong(ref);
		}
	}
}
