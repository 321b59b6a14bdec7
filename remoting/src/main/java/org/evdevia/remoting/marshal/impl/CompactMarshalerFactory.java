package org.evdevia.remoting.marshal.impl;

import org.evdevia.remoting.marshal.Marshaler;
import org.evdevia.remoting.marshal.MarshalerFactory;
import org.evdevia.remoting.marshal.ObjectResolver;

/**
 * Creates a {@link CompactMarshaler}, the format the generated C++ and Python code speaks. All
 * marshalers of one factory share its class registry. By default classes are registered as they
 * are met, and both streams are buffered (the format writes field by field; zero: unbuffered).
 */
public class CompactMarshalerFactory implements MarshalerFactory {

	private MarshalerClassRegistry classRegistry = new MarshalerClassRegistry();
	private boolean extendClasses = true;
	private boolean flattenCollections;
	private ObjectResolver objectResolver;
	private int outputBufferSize = 8192;
	private int inputBufferSize = 8192;

	@Override
	public Marshaler newMarshaler() {
		return new CompactMarshaler(classRegistry, extendClasses, flattenCollections, objectResolver, outputBufferSize, inputBufferSize);
	}

	public MarshalerClassRegistry getClassRegistry() {
		return classRegistry;
	}

	public void setClassRegistry(MarshalerClassRegistry classRegistry) {
		this.classRegistry = classRegistry;
	}

	public boolean isExtendClasses() {
		return extendClasses;
	}

	public void setExtendClasses(boolean extendClasses) {
		this.extendClasses = extendClasses;
	}

	public boolean isFlattenCollections() {
		return flattenCollections;
	}

	public void setFlattenCollections(boolean flattenCollections) {
		this.flattenCollections = flattenCollections;
	}

	public ObjectResolver getObjectResolver() {
		return objectResolver;
	}

	public void setObjectResolver(ObjectResolver objectResolver) {
		this.objectResolver = objectResolver;
	}

	public int getOutputBufferSize() {
		return outputBufferSize;
	}

	public void setOutputBufferSize(int outputBufferSize) {
		this.outputBufferSize = outputBufferSize;
	}

	public int getInputBufferSize() {
		return inputBufferSize;
	}

	public void setInputBufferSize(int inputBufferSize) {
		this.inputBufferSize = inputBufferSize;
	}
}
