package org.evdevia.remoting.loading;

import java.io.Serializable;

/**
 * The class file of a class, as sent by a server to a client that loads the class remotely.
 */
public class ClassBytes implements Serializable {

	private static final long serialVersionUID = 1L;

	private String className;
	private byte[] bytes;

	public ClassBytes(String className, byte[] bytes) {
		this.className = className;
		this.bytes = bytes;
	}

	public String getClassName() {
		return className;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return className + "/" + (bytes == null ? 0 : bytes.length) + " bytes";
	}
}
