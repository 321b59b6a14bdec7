package org.evdevia.remoting.marshal.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.net.URI;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.evdevia.remoting.CallbackInvocationContext;
import org.evdevia.remoting.client.Client;
import org.evdevia.remoting.marshal.ObjectResolver;
import org.evdevia.remoting.server.Server;
import org.evdevia.remoting.test.api.BeanException;
import org.evdevia.remoting.test.api.TestEnum;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A Client and a Server that both speak the compact format, on loopback.
 */
@Timeout(30)
class CompactRemotingTest {

	@Test
	void invocationsCallbacksAndExceptionsTravelCompact() throws Exception {
		URI uri;
		try (ServerSocket s = new ServerSocket(0)) {
			uri = URI.create("tcp://127.0.0.1:" + s.getLocalPort());
		}
		Server server = new Server(uri);
		// records what the server writes, to see that it is the compact format that carries it
		Set<Class<?>> written = ConcurrentHashMap.newKeySet();
		CompactMarshalerFactory serverFactory = new CompactMarshalerFactory();
		serverFactory.setObjectResolver(new ObjectResolver() {
			public Object replaceWrite(Object o) {
				written.add(o.getClass());
				return o;
			}

			public Object resolveRead(Object o) {
				return o;
			}

			public Object resolvePrematureRead(Object o) {
				return o;
			}
		});
		server.getSocketParameters().setMarshalerFactory(serverFactory);
		server.registerInvocationHandler("echo", (ctx, arg, meta) -> arg);
		// calls the client back on the UID it was given and answers with the callback's answer
		server.registerInvocationHandler("callback",
				(ctx, arg, meta) -> ((CallbackInvocationContext) ctx).callBack((UID) arg, TestEnum.ONE, null));
		server.registerInvocationHandler("fail", (ctx, arg, meta) -> {
			throw new BeanException("failed " + arg);
		});
		server.listen();
		Client client = new Client(uri);
		try {
			client.getClientParameters().setMarshalerFactory(new CompactMarshalerFactory());
			client.connect();
			assertNotNull(client.getClientUID());
			// (the JDK's immutable collections travel only with flattenCollections)
			List<Object> arg = new ArrayList<Object>(List.of(1, "two", TestEnum.THREE));
			assertEquals(arg, client.invoke("echo", arg, new HashMap<String, Object>(Map.of("k", "v"))));
			UID cb = client.registerCallback((ctx, a, meta) -> new ArrayList<Object>(List.of(a, "answered")));
			assertEquals(List.of(TestEnum.ONE, "answered"), client.invoke("callback", cb, null));
			InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> client.invoke("fail", "x", null));
			assertInstanceOf(BeanException.class, e.getCause());
			assertEquals("failed x", e.getCause().getMessage());
			// the connection is still usable after the exception answer
			assertEquals("again", client.invoke("echo", "again", null));
			assertTrue(written.containsAll(Set.of(UID.class, BeanException.class)), written.toString());
		} finally {
			client.disconnect();
			server.shutdown();
		}
	}
}
