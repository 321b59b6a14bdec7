/*
 * Starts a server on a free loopback port that answers calls for the subsystem "bean" from an
 * IBeanImpl, then builds an IBean proxy over a client connection pool and prints what the calls
 * through it return. The server listens before the pool is started, and the finally block destroys
 * the pool before shutting the server down.
 */
package org.evdevia.remoting.example;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evdevia.remoting.beans.BeanImporter;
import org.evdevia.remoting.beans.BeanInvocationHandler;
import org.evdevia.remoting.client.ClientPool;
import org.evdevia.remoting.server.Server;
import org.evdevia.remoting.test.api.BaseBeanPOJO;
import org.evdevia.remoting.test.api.BeanException;
import org.evdevia.remoting.test.api.IBean;
import org.evdevia.remoting.test.api.IBeanImpl;
import org.evdevia.remoting.test.api.TestEnum;

/**
 * Exports an IBeanImpl on a loopback port, calls it through a client proxy and prints the answers.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		final int port;
		// Port 0 asks the system for any free port on the loopback address; the socket is closed
		// at once, so only its number is kept for the URI.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		final URI uri = URI.create("tcp://127.0.0.1:" + port);

		// server side: the bean behind subsystem "bean"
		final BeanInvocationHandler handler = new BeanInvocationHandler();
		handler.setTarget(new IBeanImpl());
		handler.setServiceInterface(IBean.class);
		handler.initialize();
		final Server server = new Server(uri);
		server.setMarshalClassLoader(Example.class.getClassLoader());
		// This is the same name that the importer's setSubSystem uses, which is how the proxy's
		// calls reach this handler.
		server.registerInvocationHandler("bean", handler);
		server.listen();

		// client side: a proxy for IBean over a pool of connections
		final ClientPool pool = new ClientPool();
		pool.setConnectURI(uri);
		pool.setMinPoolSize(1);
		pool.setMarshalClassLoader(Example.class.getClassLoader());
		try {
			pool.start();
			final BeanImporter importer = new BeanImporter();
			importer.setClientManager(pool);
			importer.setServiceInterface(IBean.class);
			importer.setSubSystem("bean");
			importer.setReturnCallbackInterfaces(Collections.emptyList());
			importer.initialize();
			final IBean bean = (IBean) importer.getProxy();

			System.out.println("server: " + uri);
			System.out.println("echo: " + bean.echo("hello"));
			final BaseBeanPOJO base = bean.buildBaseBeanPOJO("x", 1L, "y", UUID.randomUUID());
			final List<BaseBeanPOJO> list = new ArrayList<>(List.of(base));
			final Map<String, BaseBeanPOJO> stringMap = new HashMap<>(Map.of("k", base));
			final Map<Long, BaseBeanPOJO> longMap = new HashMap<>(Map.of(3L, base));
			System.out.println("buildDerivedBeanPOJO: " + bean.buildDerivedBeanPOJO("a", 2L, "c", UUID.randomUUID(), "e",
					Boolean.TRUE, 'g', TestEnum.TWO, list, stringMap, longMap));
			try {
				// Both outcomes are printed: a normal return, or the checked BeanException with
				// its message.
				bean.throwMe();
				System.out.println("throwMe: returned");
			} catch (BeanException e) {
				System.out.println("throwMe: BeanException [" + e.getMessage() + "]");
			}
		} finally {
			// This runs whether or not start or a call failed, and the pool goes before the server
			// it connects to.
			pool.destroy();
			server.shutdown();
		}
	}
}
