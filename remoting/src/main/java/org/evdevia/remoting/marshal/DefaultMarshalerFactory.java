package org.evdevia.remoting.marshal;

/**
 * Creates a {@link JAVAMarshaler}, the format used unless another factory is set.
 */
public class DefaultMarshalerFactory implements MarshalerFactory {

	@Override
	public Marshaler newMarshaler() {
		return new JAVAMarshaler();
	}
}
