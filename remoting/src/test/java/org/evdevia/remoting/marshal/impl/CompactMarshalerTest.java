/*
 * Tests the compact marshaler by writing objects with one CompactMarshalerFactory's marshaler into
 * a byte array and reading them back with another's, so writer and reader share only the bytes.
 * roundTrip and read set up each side with a null stream for the direction it does not use. The
 * tests change factory settings (flattenCollections, extendClasses, ObjectResolver), or read a
 * stream that oldSub builds by hand in the layout of an older class version. Node provides cycles
 * and one field of each primitive type; Base and Sub declare earlier versions through
 * OldSerialVersionUID annotations.
 */
package org.evdevia.remoting.marshal.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.*;

import org.evdevia.remoting.annotations.OldSerialVersionUID;
import org.evdevia.remoting.annotations.OldSerialVersionUIDs;
import org.evdevia.remoting.marshal.Marshaler;
import org.evdevia.remoting.marshal.ObjectResolver;
import org.evdevia.remoting.test.api.BaseBeanPOJO;
import org.evdevia.remoting.test.api.BeanException;
import org.evdevia.remoting.test.api.DerivedBeanPOJO;
import org.evdevia.remoting.test.api.TestEnum;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(30)
class CompactMarshalerTest {

	/**
	 * next links nodes into cycles, and back points at the container that holds the node, so both
	 * object and container references get tested.
	 */
	static class Node implements Serializable {
		private static final long serialVersionUID = 1L;
		Node next;
		Object back;
		// primitive fields, each through its own field marshaler
		short s;
		long l;
		float f;
		double d;
		byte b;
		boolean z;
	}

	/**
	 * Version 7 of Base had no z (skipFields), and version 8 had the same fields as now.
	 */
	@OldSerialVersionUIDs({ @OldSerialVersionUID(id = 7, skipFields = "z"), @OldSerialVersionUID(id = 8) })
	static class Base implements Serializable {
		private static final long serialVersionUID = 2L;
		int w, z;
	}

	/**
	 * Version 1 of Sub had no y, and its superclass was then at version 7, so a version-1 stream
	 * carries neither y nor z.
	 */
	@OldSerialVersionUID(id = 1, superSerialVersionUID = "7", skipFields = "y")
	static class Sub extends Base {
		private static final long serialVersionUID = 3L;
		int x, y;
	}

	/** Writes the objects with one factory's marshaler and reads them back with the other's. */
	static List<Object> roundTrip(CompactMarshalerFactory writer, CompactMarshalerFactory reader, Object... objs) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Marshaler w = writer.newMarshaler();
		// The writer reads nothing, so an empty input stream stands in for the peer; the class
		// loader is used to resolve classes by name.
		w.setup(bos, InputStream.nullInputStream(), CompactMarshalerTest.class.getClassLoader());
		for (Object o : objs) {
			w.writeObject(o);
		}
		return read(reader, bos.toByteArray(), objs.length);
	}

	/**
	 * Reads exactly n objects from bytes, one readObject per object, in the order they were
	 * written.
	 */
	static List<Object> read(CompactMarshalerFactory reader, byte[] bytes, int n) throws Exception {
		Marshaler r = reader.newMarshaler();
		r.setup(OutputStream.nullOutputStream(), new ByteArrayInputStream(bytes), CompactMarshalerTest.class.getClassLoader());
		List<Object> ret = new ArrayList<Object>();
		for (int i = 0; i < n; ++i) {
			ret.add(r.readObject());
		}
		return ret;
	}

	static BaseBeanPOJO base(String a) {
		BaseBeanPOJO b = new BaseBeanPOJO();
		b.setA(a);
		b.setB(42L);
		// A random UUID in each bean gives every bean a distinct value, so mixed-up beans would
		// show in toString comparisons.
		b.setD(UUID.randomUUID());
		return b;
	}

	@Test
	void roundTripKeepsValuesAndIdentity() throws Exception {
		// 30000 pairs make 60000 chars; é takes 2 bytes and € takes 3 in modified UTF-8, so 150000
		// bytes, more than the 65535 that one DataOutput.writeUTF accepts.
		String longString = "\u00e9\u20ac".repeat(30000);
		DerivedBeanPOJO d = new DerivedBeanPOJO();
		d.setA("a");
		d.setE("e");
		d.setF(true);
		d.setG('g');
		d.setTestEnum(TestEnum.TWO);
		d.setBaseList(new ArrayList<BaseBeanPOJO>(List.of(base("l"))));
		d.setStringMap(new HashMap<String, BaseBeanPOJO>(Map.of("s", base("s"))));
		d.setLongMap(new HashMap<Long, BaseBeanPOJO>(Map.of(1L, base("m"))));
		BeanException ex = new BeanException("outer");
		ex.initCause(new IllegalStateException("inner"));
		Node a = new Node(), b = new Node();
		a.next = b;
		b.next = a;
		a.s = 1;
		a.l = 2;
		a.f = 3;
		a.d = 4;
		a.b = 5;
		a.z = true;
		Date date = new Date(123456789L);
		UUID uuid = UUID.randomUUID();
		// Indices: 0 to 9 are null, boxed primitives and the long string; 10 to 17 are primitive
		// arrays; 18 is String[]; 19 to 21 are collections; 22 and 29 are the same bean; 23 to 27
		// are UUID, Date, Class, enum and exception; 28 holds a twice.
		Object[] in = { null, true, (byte) 1, (short) 2, 3, 4L, 5.5f, 6.5d, 'c', longString, new boolean[] { true },
				new byte[] { 1, 2 }, new short[] { 3 }, new int[] { 4 }, new long[] { 5 }, new float[] { 6 }, new double[] { 7 },
				new char[] { 'x' }, new String[] { "s", null }, new ArrayList<Object>(List.of(1, "x")), new HashSet<Object>(Set.of("h")),
				new HashMap<Object, Object>(Map.of("k", 1L)), d, uuid, date, String.class, TestEnum.THREE, ex,
				new ArrayList<Object>(List.of(a, a)), d };
		CompactMarshalerFactory f = new CompactMarshalerFactory();
		// A fresh factory reads, so nothing cached on the writing factory can help the read
		// succeed.
		List<Object> out = roundTrip(f, new CompactMarshalerFactory(), in);
		// deepEquals handles the primitive arrays at 10 to 17 element by element, where equals
		// would compare identity.
		for (int i = 0; i < 18; ++i) {
			assertTrue(Objects.deepEquals(in[i], out.get(i)), "at " + i);
		}
		assertArrayEquals((Object[]) in[18], (Object[]) out.get(18));
		assertEquals(in[19], out.get(19));
		assertEquals(in[20], out.get(20));
		assertEquals(in[21], out.get(21));
		// The bean is compared through toString, so the test needs no equals on DerivedBeanPOJO.
		assertEquals(d.toString(), out.get(22).toString());
		assertEquals(uuid, out.get(23));
		assertEquals(date, out.get(24));
		// Class objects and enum constants come back as the running VM's own instances, not
		// copies.
		assertSame(String.class, out.get(25));
		assertSame(TestEnum.THREE, out.get(26));
		assertSame(TestEnum.TWO, ((DerivedBeanPOJO) out.get(22)).getTestEnum());
		BeanException exOut = (BeanException) out.get(27);
		assertEquals("outer", exOut.getMessage());
		assertEquals("inner", exOut.getCause().getMessage());
		assertEquals(IllegalStateException.class, exOut.getCause().getClass());
		// The stack trace is carried element by element, along with the cause's class and message.
		assertArrayEquals(ex.getStackTrace(), exOut.getStackTrace());
		List<?> nodes = (List<?>) out.get(28);
		Node aOut = (Node) nodes.get(0);
		// a appears twice in the list and is also reached through b.next, so all three references
		// must resolve to one instance.
		assertSame(aOut, nodes.get(1));
		assertSame(aOut, aOut.next.next);
		// The floats print as "3.0" and "4.0" because the fields are float and double.
		assertEquals("1 2 3.0 4.0 5 true", aOut.s + " " + aOut.l + " " + aOut.f + " " + aOut.d + " " + aOut.b + " " + aOut.z);
		// each writeObject resets the reference caches: the same bean written again is a new copy
		assertNotSame(out.get(22), out.get(29));
		assertEquals(d.toString(), out.get(29).toString());

		// containers whose element refers back to the container itself
		Node[] e = { new Node(), new Node(), new Node(), new Node() };
		List<Object> list = new ArrayList<Object>(List.of(e[0]));
		Object[] array = { e[1] };
		Set<Object> set = new HashSet<Object>(Set.of(e[2]));
		Map<Object, Object> map = new HashMap<Object, Object>(Map.of("k", e[3]));
		e[0].back = list;
		e[1].back = array;
		e[2].back = set;
		e[3].back = map;
		// A single factory can be both writer and reader, because roundTrip takes a new marshaler
		// from it for each side.
		List<Object> cycles = roundTrip(f, f, list, array, set, map);
		assertSame(cycles.get(0), ((Node) ((List<?>) cycles.get(0)).get(0)).back);
		assertSame(cycles.get(1), ((Node) ((Object[]) cycles.get(1))[0]).back);
		assertSame(cycles.get(2), ((Node) ((Set<?>) cycles.get(2)).iterator().next()).back);
		assertSame(cycles.get(3), ((Node) ((Map<?, ?>) cycles.get(3)).get("k")).back);
	}

	@Test
	void flattenCollectionsSendsAnyListSetMap() throws Exception {
		CompactMarshalerFactory f = new CompactMarshalerFactory();
		// With flattening on, any List, Set or Map is sent as a plain collection; the receiver
		// rebuilds it as ArrayList, HashSet or HashMap.
		f.setFlattenCollections(true);
		Object[] in = { new LinkedList<Object>(List.of(1, 2)), new TreeSet<Object>(Set.of("a", "b")), new TreeMap<Object, Object>(Map.of("k", "v")) };
		List<Object> out = roundTrip(f, f, in);
		// The lists compare equal despite the type change, since List, Set and Map equality
		// depends only on content.
		assertEquals(Arrays.asList(in), out);
		assertEquals(ArrayList.class, out.get(0).getClass());
		assertEquals(HashSet.class, out.get(1).getClass());
		assertEquals(HashMap.class, out.get(2).getClass());
	}

	@Test
	void withoutExtendClassesOnlyRegisteredClassesPass() throws Exception {
		CompactMarshalerFactory w = new CompactMarshalerFactory(), r = new CompactMarshalerFactory();
		w.setExtendClasses(false);
		r.setExtendClasses(false);
		BaseBeanPOJO bean = base("a");
		bean.setD(null);
		// Without extendClasses the writer refuses an unregistered class, and the IOException's
		// cause names the class.
		IOException e = assertThrows(IOException.class, () -> roundTrip(w, r, bean));
		assertTrue(e.getCause().getMessage().contains(BaseBeanPOJO.class.getName()));
		w.getClassRegistry().registerClass(BaseBeanPOJO.class);
		// Registering the class on the writer alone moves the failure to the reader, which throws
		// ClassNotFoundException.
		assertThrows(ClassNotFoundException.class, () -> roundTrip(w, r, bean));
		r.getClassRegistry().registerClass(BaseBeanPOJO.class);
		// Only when both registries know the class does the bean arrive, checked through toString.
		assertEquals(bean.toString(), roundTrip(w, r, bean).get(0).toString());
	}

	/** A Sub as an old peer writes it: version 1 lacks y, and its superclass version 7 lacks z. */
	static byte[] oldSub(long serialVersionUID) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);
		os.write(18);
		os.writeUTF(Sub.class.getName());
		os.writeLong(serialVersionUID);
		os.writeLong(0); // class info reference
		os.writeLong(0); // object reference
		os.write(4); // Sub.x
		os.writeInt(5);
		os.write(4); // Base.w
		os.writeInt(6);
		os.write(FieldMarshaler.RESET_TAG);
		return bos.toByteArray();
	}

	@Test
	void oldVersionReadsIntoCurrentClassUnknownIsRefused() throws Exception {
		// The old stream fills x = 5 and w = 6 of the current class; y and z, which the stream
		// lacks, stay at the int default 0.
		Sub sub = (Sub) read(new CompactMarshalerFactory(), oldSub(1), 1).get(0);
		assertEquals(5, sub.x);
		assertEquals(6, sub.w);
		assertEquals(0, sub.y);
		assertEquals(0, sub.z);
		// A UID that matches neither the current version nor any OldSerialVersionUID is refused,
		// and the message names the class.
		ClassNotFoundException e = assertThrows(ClassNotFoundException.class, () -> read(new CompactMarshalerFactory(), oldSub(99), 1));
		assertTrue(e.getMessage().contains(Sub.class.getName()));
	}

	@Test
	void objectResolverIsApplied() throws Exception {
		ObjectResolver resolver = new ObjectResolver() {
			@Override
			public Object replaceWrite(Object o) {
				// Each BaseBeanPOJO is swapped for a new bean with "-replaced" appended to A
				// before it is written; anything else passes through unchanged.
				return o instanceof BaseBeanPOJO ? base(((BaseBeanPOJO) o).getA() + "-replaced") : o;
			}

			@Override
			public Object resolveRead(Object o) {
				if (o instanceof BaseBeanPOJO) {
					((BaseBeanPOJO) o).setC("resolved");
				}
				return o;
			}

			@Override
			public Object resolvePrematureRead(Object o) {
				return o;
			}
		};
		CompactMarshalerFactory w = new CompactMarshalerFactory(), r = new CompactMarshalerFactory();
		w.setObjectResolver(resolver);
		r.setObjectResolver(resolver);
		// Both factories carry the resolver; the result shows replaceWrite ran while writing and
		// resolveRead ran while reading.
		BaseBeanPOJO out = (BaseBeanPOJO) roundTrip(w, r, base("a")).get(0);
		assertEquals("a-replaced", out.getA());
		assertEquals("resolved", out.getC());
	}
}
