package org.evdevia.remoting.marshal;

/**
 * Creates the marshaler of each new connection.
 */
public interface MarshalerFactory {
	Marshaler newMarshaler();
}
