package org.evdevia.remoting.loading;

import java.io.IOException;

import org.evdevia.remoting.Destroyable;
import org.evdevia.remoting.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class loader that defines the classes its parent lacks from the class files a server sends
 * to its own client, which is connected on first use and disconnected by {@link #destroy()}.
 */
public class RemotingClassLoader extends ClassLoader implements Destroyable {

	private static final Logger log = LoggerFactory.getLogger(RemotingClassLoader.class);

	private final Client client;

	public RemotingClassLoader(ClassLoader parent, Client client) {
		super(parent);
		this.client = client;
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		ClassBytes classBytes;
		synchronized (client) {
			try {
				if (!client.isConnected())
					client.connect();
				if (log.isDebugEnabled())
					log.debug("Loading class [" + name + "] from the server.");
				classBytes = client.loadClass(name);
			} catch (IOException e) {
				throw new ClassNotFoundException("Cannot load class [" + name + "] from the server.", e);
			}
		}
		if (classBytes == null)
			throw new ClassNotFoundException(name);
		byte[] bytes = classBytes.getBytes();
		return defineClass(name, bytes, 0, bytes.length);
	}

	@Override
	public void destroy() {
		synchronized (client) {
			if (client.isConnected())
				client.disconnect();
		}
	}
}
