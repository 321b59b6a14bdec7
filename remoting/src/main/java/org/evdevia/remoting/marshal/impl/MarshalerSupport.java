/*
 * Base for marshalers that can wrap the streams they use in buffered streams. Protected prepare
 * methods are for subclasses; sizes come from the constructor or setters, and a size of zero or
 * less passes the stream through unchanged.
 */
package org.evdevia.remoting.marshal.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.evdevia.remoting.marshal.Marshaler;

public abstract class MarshalerSupport implements Marshaler {

	private int outputBufferSize;
	private int inputBufferSize;

	/**
	 * Both sizes stay 0, so no buffering until a setter is called.
	 */
	public MarshalerSupport() {
	}

	public MarshalerSupport(int outputBufferSize, int inputBufferSize) {
		this.outputBufferSize = outputBufferSize;
		this.inputBufferSize = inputBufferSize;
	}

	/**
	 * With size 8192 the result buffers 8192 bytes and must be flushed for data to reach os.
	 */
	protected OutputStream prepareOutputStream(OutputStream os) throws IOException {
		if (outputBufferSize <= 0)
			return os;
		return new BufferedOutputStream(os, outputBufferSize);
	}

	protected InputStream prepareInputStream(InputStream is) throws IOException {
		if (inputBufferSize <= 0)
			return is;
		return new BufferedInputStream(is, inputBufferSize);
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
