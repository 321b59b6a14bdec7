package org.evdevia.remoting.marshal;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.evdevia.remoting.loading.ObjectInputStreamWithClassLoader;

/**
 * This is a Java (de-)serializer which employs the class loader passed to
 * {@link #setup(OutputStream, InputStream, ClassLoader)} when interpreting
 * the incoming classes.
 * 
 */
public class JAVAMarshaler implements Marshaler {
	
	private static final Log log = LogFactory.getLog(JAVAMarshaler.class);
	
	/**
	 * Reading/receiving objects.
	 */
	protected ObjectInputStream ois;
	
	/**
	 * Writing/sending objects.
	 */
	protected ObjectOutputStream oos;
	
	private int outputBufferSize;
	private int inputBufferSize;
	
	public JAVAMarshaler() {
		
	}
	
	public JAVAMarshaler(int outputBufferSize, int inputBufferSize) {
		this.outputBufferSize = outputBufferSize;
		this.inputBufferSize = inputBufferSize;
	}

	protected OutputStream prepareOutputStream(OutputStream os) throws IOException {
		if (outputBufferSize <= 0) {
			return os;
		}
		return new BufferedOutputStream(os, outputBufferSize);
	}
	
	protected ObjectOutputStream setupObjectOutputStream(OutputStream os) throws IOException {
		ObjectOutputStream ret = new ObjectOutputStream(os);
		ret.flush();
		return ret;
	}
	
	/**
	 * This method wraps the original input stream into a buffered input stream if necessary
	 * <p/>
	 * The stream is buffered only if the configured input buffer size is greater than 0.
	 * If you would like no buffering, provide a value of 0 or smaller.
	 *
	 * @param is Java InputStream
	 * @return Java InputStream for data to receive
	 * @throws IOException
	 */
	protected InputStream prepareInputStream(InputStream is) throws IOException {
		if (inputBufferSize <= 0) {
			return is;
		}
		return new BufferedInputStream(is, inputBufferSize);
	}
	
	/**
	 * Creates an ObjectInputStreamWithClassLoader which loads classes with the specified class loader.
	 * 
	 * @param is The prepared input stream.
	 * @param inputClassLoader The class loader to use for deserialization.
	 * @return An ObjectInputStream which allows to load classes with the specified class loader.
	 * @throws IOException
	 */
	protected ObjectInputStream setupObjectInputStream(InputStream is, final ClassLoader inputClassLoader) 
		throws IOException 
	{
		return new ObjectInputStreamWithClassLoader(is, inputClassLoader);
	}

	@Override
	public void setup(OutputStream os, InputStream is, ClassLoader inputClassLoader) throws IOException {
		try {
			oos = setupObjectOutputStream(prepareOutputStream(os));
			ois = setupObjectInputStream(prepareInputStream(is), inputClassLoader);
		} catch (IOException e) {
			is.close();
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e2) {
					log.warn("Error while closing output stream upon input stream setup problem", e2);
				}
				oos = null;
			} else {
				os.close();
			}
			throw e;
		}
	}

	@Override
	public Object readObject() throws ClassNotFoundException, IOException {
		if (ois == null) {
			throw new EOFException("Try to read from a closed marshaler.");
		}
		return ois.readObject();
	}
	
	@Override
	public void reset() throws IOException {
		if (oos == null) {
			throw new EOFException("Try to reset a closed marshaler.");
		}
		oos.reset();
	}

	@Override
	public void writeObject(Object obj) throws IOException {
		if (oos == null) {
			throw new EOFException("Try to write to a closed marshaler.");
		}
		oos.writeObject(obj);
		oos.reset();
		oos.flush();
	}

	@Override
	public void close() {
		try {
			if (ois != null) {
				ois.close();
			}
		} catch (Throwable e) {
			log.warn("Error closing object input stream", e);
		}
		ois = null;
		try {
			if (oos != null) {
				oos.close();
			}
		} catch (Throwable e) {
			log.warn("Error closing object output stream", e);
		}
		oos = null;
	}

	/**
	 * Get the currently configured output buffer size
	 *
	 * @return the output buffer size
	 */
	public int getOutputBufferSize() {
		return outputBufferSize;
	}

	/**
	 * Set a new output buffer size preference
	 *
	 * @param outputBufferSize
	 */
	public void setOutputBufferSize(int outputBufferSize) {
		this.outputBufferSize = outputBufferSize;
	}

	/**
	 * Get the currently configured input buffer size
	 *
	 * @return the input buffer size
	 */
	public int getInputBufferSize() {
		return inputBufferSize;
	}

	/**
	 * Set a new input buffer size preference
	 *
	 * @param inputBufferSize
	 */
	public void setInputBufferSize(int inputBufferSize) {
		this.inputBufferSize = inputBufferSize;
	}

}
