package org.evdevia.remoting.marshal;

/**
 * Creates a {@link JAVAMarshaler} with the configured buffer sizes (zero: unbuffered).
 */
public class DefaultMarshalerFactory implements MarshalerFactory {

	private int outputBufferSize;
	private int inputBufferSize;

	@Override
	public Marshaler newMarshaler() {
		return new JAVAMarshaler(outputBufferSize, inputBufferSize);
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
