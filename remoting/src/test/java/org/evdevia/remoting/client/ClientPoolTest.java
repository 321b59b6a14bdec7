/*
 * Tests ClientPool and remote class loading against a Server on a free loopback port. setUp
 * creates the Server with a TerminationRecorder under "uid" and points the shared pool at it, but
 * listens on nothing. Each test calls server.listen(), sets the pool's sizes and timeouts, and
 * only then calls pool.start(). tearDown destroys the pool before shutting the server down. The
 * recorder answers every call with the caller's client UID and queues the UIDs of ended
 * connections, so a test can tell which pooled connection the pool dropped.
 */
package org.evdevia.remoting.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.tools.ToolProvider;

import org.evdevia.remoting.loading.ClassBytes;
import org.evdevia.remoting.loading.RemotingClassLoader;
import org.evdevia.remoting.server.Server;
import org.evdevia.remoting.server.ServerTest.TerminationRecorder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ClientPool and remote class loading against a Server on loopback.
 */
@Timeout(30)
class ClientPoolTest {

	private URI uri;
	private Server server;
	private final ClientPool pool = new ClientPool();
	private final TerminationRecorder recorder = new TerminationRecorder();

	@BeforeEach
	void setUp() throws IOException {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// Server can bind the same port.
		try (ServerSocket s = new ServerSocket(0)) {
			uri = URI.create("tcp://127.0.0.1:" + s.getLocalPort());
		}
		server = new Server(uri);
		server.registerInvocationHandler("uid", recorder);
		pool.setConnectURI(uri);
	}

	@AfterEach
	void tearDown() {
		pool.destroy();
		server.shutdown();
	}

	@Test
	void poolHandsOutUpToMaxAndDisconnectsIdleClientsBeyondMin() throws Exception {
		// The server must already listen when the pool starts, because the pool is given no other
		// chance to connect before the first activateClient.
		server.listen();
		pool.setMinPoolSize(1);
		pool.setMaxPoolSize(2);
		// With two clients active, a third activation waits up to this many milliseconds and then
		// throws TimeoutException.
		pool.setFetchTimeout(300);
		// An idle client beyond minPoolSize is disconnected after 500 ms; the poll below allows 5
		// s for that.
		pool.setIdleTimeout(500);
		pool.start();

		Client a = pool.activateClient();
		Client b = pool.activateClient();
		assertNotSame(a, b);
		// Different UIDs show that the two pooled clients are separate connections on the server.
		UID uidA = (UID) a.invoke("uid", null, null);
		UID uidB = (UID) b.invoke("uid", null, null);
		assertNotEquals(uidA, uidB);
		long start = System.nanoTime();
		assertThrows(TimeoutException.class, pool::activateClient);
		// The lower bound is 250 ms rather than 300, which leaves slack for clock granularity
		// while still proving that the call waited.
		assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(250));

		pool.passivateClient(b);
		// A passivated client goes back into the pool and is handed out again as the same
		// instance.
		assertSame(b, pool.activateClient());
		pool.passivateClient(b);
		pool.passivateClient(a);
		// b has been idle longest and is beyond minPoolSize
		assertEquals(uidB, recorder.terminated.poll(5, TimeUnit.SECONDS));
		assertFalse(b.isConnected());
		assertTrue(a.isConnected());

		// destroy also disconnects the client kept for minPoolSize, so a's UID reaches the
		// recorder; tearDown calls destroy a second time.
		pool.destroy();
		assertFalse(a.isConnected());
		assertEquals(uidA, recorder.terminated.poll(5, TimeUnit.SECONDS));
	}

	@Test
	void classesOnlyTheServerHasAreLoadedFromIt(@TempDir Path dir) throws Exception {
		Path source = dir.resolve("remote/Greeting.java");
		Files.createDirectories(source.getParent());
		Files.writeString(source, "package remote; public class Greeting implements java.io.Serializable {"
				+ " private static final long serialVersionUID = 1L; public String text = \"hello\"; }");
		// A result of 0 means the compile succeeded; without -d, Greeting.class is written next to
		// its source inside dir.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
		// remote.Greeting exists only under dir, so only this loader can load it and the test's
		// own loader cannot.
		URLClassLoader serverLoader = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader());
		server.setMarshalClassLoader(serverLoader);
		server.registerInvocationHandler("greet",
				(ctx, arg, meta) -> serverLoader.loadClass("remote.Greeting").getConstructor().newInstance());
		server.listen();

		Client client = new Client(uri);
		client.connect();
		try {
			ClassBytes bytes = client.loadClass("remote.Greeting");
			// The bytes served for the class must equal the compiled class file exactly; an
			// unknown name yields null rather than an exception.
			assertArrayEquals(Files.readAllBytes(dir.resolve("remote/Greeting.class")), bytes.getBytes());
			assertNull(client.loadClass("remote.Missing"));
		} finally {
			client.disconnect();
		}

		pool.setMinPoolSize(1);
		// With remote class loading on, pooled clients resolve unknown classes by fetching their
		// bytes from the server.
		pool.setLoadRemoteClasses(true);
		pool.start();
		Client pooled = pool.activateClient();
		Object greeting = pooled.invoke("greet", null, null);
		// The client is returned to the pool before the result is inspected, so the loaded class
		// must stay usable after passivation.
		pool.passivateClient(pooled);
		assertEquals("remote.Greeting", greeting.getClass().getName());
		ClassLoader loader = greeting.getClass().getClassLoader();
		assertInstanceOf(RemotingClassLoader.class, loader);
		assertEquals("hello", greeting.getClass().getField("text").get(greeting));
		// The RemotingClassLoader reports a class the server lacks as ClassNotFoundException, in
		// line with the null answer from Client.loadClass.
		assertThrows(ClassNotFoundException.class, () -> loader.loadClass("remote.Missing"));
	}
}
