/*
 * Binary object marshaler that holds the streams and reference caches for one connection and hands
 * them to the field and object marshalers, with ObjectFieldMarshaler doing the encoding. setup
 * must run before any read or write, because it creates the streams and caches that the
 * constructor leaves null. On the write side, objects and ClassInfo values get increasing long
 * refs so that repeats become back-references. On the read side, refs map back to objects, first
 * in a premature cache while an object is being built and then in the resolved cache. close drops
 * streams and caches, after which readObject fails with EOFException.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.evdevia.remoting.marshal.ObjectResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompactMarshaler extends MarshalerSupport {
	private final static Logger log = LoggerFactory.getLogger(CompactMarshaler.class);

	private final MarshalerClassRegistry classRegistry;
	private final ObjectResolver objectResolver;
	private final boolean extendClasses;
	private final boolean flattenCollections;
	private ClassLoader classLoader;
	private DataOutputStream dataOutputStream;
	private DataInputStream dataInputStream;
	/**
	 * Last ref handed out by cacheWrite; setup starts it at -1, so the first object gets ref 0.
	 */
	private long lastWriteID;
	/**
	 * Identity-keyed, so two equal but distinct objects get separate refs; reset clears it after
	 * each top-level writeObject.
	 */
	private Map<Object, Long> writeCache;
	private long lastWriteClassInfoID;
	/**
	 * Keyed by ClassInfo equality and never cleared by reset, so class refs stay valid across
	 * top-level writes until the next setup.
	 */
	private Map<ClassInfo, Long> writeClassInfoCache;
	/**
	 * Objects registered by ref while their content is still being read; cacheReadResolved moves
	 * an entry from here into readCache.
	 */
	private Map<Long, Object> prematureReadCache;
	private Map<Long, Object> readCache;
	private Map<Long, ClassInfo> readClassInfoCache;

	public CompactMarshaler(MarshalerClassRegistry classRegistry, boolean extendClasses, boolean flattenCollections, ObjectResolver objectResolver, int outputBufferSize, int inputBufferSize) {
		super(outputBufferSize, inputBufferSize);
		this.classRegistry = classRegistry;
		this.objectResolver = objectResolver;
		this.extendClasses = extendClasses;
		this.flattenCollections = flattenCollections;
	}

	/**
	 * Clears object refs but keeps readClassInfoCache, matching the writer side, where reset
	 * clears writeCache but not writeClassInfoCache.
	 */
	void flushRead() {
		readCache.clear();
		prematureReadCache.clear();
	}

	Object readCached(Long ref) {
		return readCache.get(ref);
	}

	Object readPrematureCached(Long ref) {
		return prematureReadCache.get(ref);
	}

	void cacheRead(long ref, Object o) {
		if (log.isDebugEnabled()) {
			log.debug("Adding entry [" + ref + "/" + o.getClass().getName() + "] to read cache.");
		}
		readCache.put(ref, o);
	}

	void cacheReadPremature(long ref, Object o) {
		if (log.isDebugEnabled()) {
			log.debug("Adding entry [" + ref + "/" + o.getClass().getName() + "] to premature read cache.");
		}
		prematureReadCache.put(ref, o);
	}

	/**
	 * Example: ref 3, cached as premature and then resolved, ends up only in readCache.
	 */
	void cacheReadResolved(long ref, Object o) {
		prematureReadCache.remove(ref);
		if (log.isDebugEnabled()) {
			log.debug("Adding entry [" + ref + "/" + o.getClass().getName() + "] to resolve read cache.");
		}
		readCache.put(ref, o);
	}

	ClassInfo readClassInfoCached(Long ref) {
		return readClassInfoCache.get(ref);
	}

	void cacheClassInfoRead(long ref, ClassInfo ci) {
		readClassInfoCache.put(ref, ci);
	}

	Long writeCached(Object o) {
		return writeCache.get(o);
	}

	/**
	 * Pre-increments, so with lastWriteID at -1 the refs run 0, 1, 2 and onward.
	 */
	long cacheWrite(Object o) {
		long ref = ++lastWriteID;
		writeCache.put(o, ref);
		return ref;
	}

	Long writeClassInfoCached(ClassInfo ci) {
		return writeClassInfoCache.get(ci);
	}

	long cacheClassInfoWrite(ClassInfo ci) {
		long ref = ++lastWriteClassInfoID;
		writeClassInfoCache.put(ci, ref);
		return ref;
	}

	ClassInfo getClassInfo(Class<?> c) throws IllegalArgumentException {
		return classRegistry.getClassInfo(c, extendClasses);
	}

	ObjectMarshaler getObjectMarshaler(ClassInfo ci) throws ClassNotFoundException {
		// Without extendClasses the registry receives a null loader instead of the input class
		// loader.
		return classRegistry.getObjectMarshaler(ci, extendClasses ? classLoader : null);
	}

	DataInputStream getDataInputStream() {
		return dataInputStream;
	}

	DataOutputStream getDataOutputStream() {
		return dataOutputStream;
	}

	ClassLoader getClassLoader() {
		return classLoader;
	}

	public ObjectResolver getObjectResolver() {
		return objectResolver;
	}

	public boolean isExtendClasses() {
		return extendClasses;
	}

	public boolean isFlattenCollections() {
		return flattenCollections;
	}

	@Override
	public void close() {
		// Each stream is closed in its own try, so a failure on one is logged and does not keep
		// the other from closing.
		try {
			if (null != dataInputStream)
				dataInputStream.close();
		} catch (IOException e) {
			log.warn("Error closing DataInputStream", e);
		}
		dataInputStream = null;
		try {
			if (null != dataOutputStream)
				dataOutputStream.close();
		} catch (IOException e) {
			log.warn("Error closing DataOutputStream", e);
		}
		dataOutputStream = null;
		readCache = null;
		writeCache = null;
		readClassInfoCache = null;
		writeClassInfoCache = null;
	}

	@Override
	public Object readObject() throws ClassNotFoundException, IOException {
		// dataInputStream is null both before setup and after close, and both cases report EOF.
		if (null == dataInputStream) {
			throw new EOFException("The marhaler has already been closed.");
		}
		try {
			return ObjectFieldMarshaler.readObject(this);
		} catch (IllegalAccessException e) {
			// IllegalAccessException is not an IOException, so it is wrapped to fit the declared
			// throws clause.
			IOException ioe = new IOException("Illegal field acces during deserialization.");
			ioe.initCause(e);
			throw ioe;
		}

	}

	@Override
	public void reset() throws IOException {
		if (log.isDebugEnabled()) {
			log.debug("Flushing write cache.");
		}
		// reset marker, tells the reader that the write cache has been flushed
		dataOutputStream.write(FieldMarshaler.RESET_TAG);
		dataOutputStream.flush();
		// After this, an object written again gets a fresh ref instead of a back-reference to one
		// sent before the marker.
		this.writeCache.clear();
	}

	@Override
	public void setup(OutputStream os, InputStream is, ClassLoader inputClassLoader) throws IOException {
		try {
			// The output is wrapped first; if wrapping the input then fails, the catch closes the
			// wrapped output, otherwise it closes the raw os.
			this.dataOutputStream = new DataOutputStream(prepareOutputStream(os));
			this.dataInputStream = new DataInputStream(prepareInputStream(is));
			this.classLoader = inputClassLoader;
			this.lastWriteID = -1;
			this.writeCache = new IdentityHashMap<Object, Long>(256);
			this.lastWriteClassInfoID = -1l;
			this.writeClassInfoCache = new HashMap<ClassInfo, Long>(64);
			this.prematureReadCache = new HashMap<Long, Object>(64);
			this.readCache = new HashMap<Long, Object>(256);
			this.readClassInfoCache = new HashMap<Long, ClassInfo>(64);
		} catch (IOException e) {
			is.close();
			if (null != dataOutputStream) {
				try {
					dataOutputStream.close();
				} catch (Exception e2) {
					log.warn("Error while closing output stream upon input stream setup problem", e2);
				}
				dataOutputStream = null;
			} else {
				os.close();
			}
			throw e;
		}
	}

	/**
	 * Checked reflection and class loading exceptions are wrapped in IOException with the original
	 * as cause.
	 */
	protected void writeObjectNoFlush(Object obj) throws IOException {
		try {
			ObjectFieldMarshaler.writeObject(this, obj);
		} catch (ClassNotFoundException e) {
			IOException ioe = new IOException("Class not found during serialization.");
			ioe.initCause(e);
			throw ioe;
		} catch (IllegalArgumentException e) {
			IOException ioe = new IOException("Illegal argument during serialization.");
			ioe.initCause(e);
			throw ioe;
		} catch (IllegalAccessException e) {
			IOException ioe = new IOException("Illegal access during serialization.");
			ioe.initCause(e);
			throw ioe;
		}
	}

	protected void flushStream() throws IOException {
		dataOutputStream.flush();
	}

	@Override
	public void writeObject(Object obj) throws IOException {
		// Every successful call ends with reset, so each top-level object is written with its own
		// object refs and followed by the reset marker. If writing fails, reset is skipped and the
		// write cache keeps the refs from the partial write.
		try {
			writeObjectNoFlush(obj);
			reset();
		} catch (RuntimeException e) {
			IOException ioe = new IOException("Caught RuntimeException during serialization.");
			ioe.initCause(e);
			throw ioe;
		} catch (Error e) {
			IOException ioe = new IOException("Caught Error during serialization.");
			ioe.initCause(e);
			throw ioe;
		}
	}
}
