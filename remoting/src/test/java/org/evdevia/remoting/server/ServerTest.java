/*
 * Tests Server and Client over loopback TCP and SSL. Most cases run twice, once with the simple
 * client and once with the asynchronous one, selected through ClientParameters.setAsynchronous.
 * startServer reserves a free port and only creates the Server, so each test registers its
 * handlers before calling listen. connect creates, records and connects clients, so tearDown can
 * disconnect those still connected and shut down the server. TerminationRecorder is public and
 * static so that ClientPoolTest can reuse it as both invocation handler and termination listener.
 */
package org.evdevia.remoting.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UID;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

import org.evdevia.remoting.CallbackInvocationContext;
import org.evdevia.remoting.InvalidTargetException;
import org.evdevia.remoting.InvocationContext;
import org.evdevia.remoting.InvocationHandler;
import org.evdevia.remoting.client.Client;
import org.evdevia.remoting.client.ClientParameters;
import org.evdevia.remoting.client.SSLClientParameters;
import org.evdevia.remoting.transport.SocketMetaData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Server and Client on loopback, with the simple (synchronous) and the threaded client.
 */
@Timeout(30)
public class ServerTest {

	/**
	 * Stays null until startServer runs; tearDown checks for that before shutting down.
	 */
	private Server server;
	private final List<Client> clients = new ArrayList<Client>();

	/**
	 * Only the URI is fixed here; scheme is "tcp" or "ssl", and the port is one the system just
	 * reported free.
	 */
	private URI startServer(String scheme) throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			URI uri = URI.create(scheme + "://127.0.0.1:" + s.getLocalPort());
			server = new Server(uri);
			return uri;
		}
	}

	private Client connect(URI uri, ClientParameters parameters) throws IOException {
		Client client = new Client(uri);
		client.setClientParameters(parameters);
		// The client is recorded before connect, so it stays in the list even if connect fails;
		// tearDown skips it because isConnected is false.
		clients.add(client);
		client.connect();
		return client;
	}

	private Client connect(URI uri, boolean asynchronous) throws IOException {
		ClientParameters parameters = new ClientParameters();
		parameters.setAsynchronous(asynchronous);
		return connect(uri, parameters);
	}

	@AfterEach
	void tearDown() {
		// Clients that a test already disconnected are skipped, so disconnect runs at most once
		// per client here.
		for (Client client : clients)
			if (client.isConnected())
				client.disconnect();
		if (server != null)
			server.shutdown();
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void invokeReachesTheHandlerOfTheSubsystem(boolean asynchronous) throws Exception {
		URI uri = startServer("tcp");
		AtomicReference<Map<String, Object>> seen = new AtomicReference<Map<String, Object>>();
		server.registerInvocationHandler("echo", (ctx, arg, meta) -> {
			// The metadata is copied into a new map because the test reads it after the call has
			// returned.
			seen.set(new HashMap<String, Object>(meta));
			if ("fail".equals(arg))
				throw new IllegalStateException("failed");
			return "echo:" + arg;
		});
		server.listen();
		Client client = connect(uri, asynchronous);

		// The caller's metadata reaches the handler together with the peer address the server adds
		// under SocketMetaData.PEER_ADDRESS.
		assertEquals("echo:hi", client.invoke("echo", "hi", Map.of("k", "v")));
		assertEquals("v", seen.get().get("k"));
		InetSocketAddress peer = (InetSocketAddress) seen.get().get(SocketMetaData.PEER_ADDRESS);
		assertTrue(peer.getAddress().isLoopbackAddress());

		// An exception thrown in the handler comes back wrapped in InvocationTargetException, with
		// its original class and message.
		InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> client.invoke("echo", "fail", null));
		assertInstanceOf(IllegalStateException.class, e.getCause());
		assertEquals("failed", e.getCause().getMessage());
		// A subsystem with no registered handler fails with InvalidTargetException as the cause.
		e = assertThrows(InvocationTargetException.class, () -> client.invoke("missing", "x", null));
		assertInstanceOf(InvalidTargetException.class, e.getCause());
		// deregistered means unknown
		server.deregisterInvocationHandler("echo");
		e = assertThrows(InvocationTargetException.class, () -> client.invoke("echo", "hi", null));
		assertInstanceOf(InvalidTargetException.class, e.getCause());
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void handlerCallsBackTheClientDuringAnInvocation(boolean asynchronous) throws Exception {
		URI uri = startServer("tcp");
		server.registerInvocationHandler("cb", (ctx, arg, meta) -> {
			try {
				// A failed callback is turned into a string result, so the client can see the
				// callback's exception message as an ordinary answer.
				return ((CallbackInvocationContext) ctx).callBack((UID) arg, "ping", Map.of("m", "x"));
			} catch (InvocationTargetException e) {
				return "failed:" + e.getCause().getMessage();
			}
		});
		server.listen();
		Client client = connect(uri, asynchronous);

		UID ok = client.registerCallback((ctx, arg, meta) -> arg + "/" + meta.get("m"));
		// The callback runs on the client while the client's own invoke of "cb" is still waiting
		// for its answer.
		assertEquals("ping/x", client.invoke("cb", ok, null));
		UID bad = client.registerCallback((ctx, arg, meta) -> {
			throw new UnsupportedOperationException("no");
		});
		assertEquals("failed:no", client.invoke("cb", bad, null));
		// an unknown callback UID is an exception of the callback as well
		client.deregisterCallback(ok);
		// After deregistration the UID is unknown, and the failure message starts with "Callback
		// [".
		assertTrue(((String) client.invoke("cb", ok, null)).startsWith("failed:Callback ["));

		// from another thread than the connection's reader, which may get the reply before the wait
		if (asynchronous) {
			// The context is kept past the end of the invocation, so later callbacks come from the
			// test thread and not from a handler.
			AtomicReference<CallbackInvocationContext> context = new AtomicReference<CallbackInvocationContext>();
			server.registerInvocationHandler("context", (ctx, arg, meta) -> {
				context.set((CallbackInvocationContext) ctx);
				return null;
			});
			ok = client.registerCallback((ctx, arg, meta) -> arg);
			client.invoke("context", null, null);
			// Every one of the 1000 callbacks must return its own number, so a reply that is lost
			// or matched to the wrong call fails the loop.
			for (int i = 0; i < 1000; ++i)
				assertEquals(i, context.get().callBack(ok, i, null));
		}
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void broadcastReachesEveryConnectedClient(boolean asynchronous) throws Exception {
		URI uri = startServer("tcp");
		server.registerInvocationHandler("echo", (ctx, arg, meta) -> arg);
		server.listen();
		List<BlockingQueue<Object>> received = new ArrayList<BlockingQueue<Object>>();
		// Each client has its own queue, and its broadcast handler is registered before connect.
		for (int i = 0; i < 2; ++i) {
			BlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();
			received.add(queue);
			ClientParameters parameters = new ClientParameters();
			parameters.setAsynchronous(asynchronous);
			Client client = new Client(uri);
			client.setClientParameters(parameters);
			client.registerBroadcastHandler("news", (ctx, arg, meta) -> queue.add(arg + "/" + meta.get("m")));
			clients.add(client);
			client.connect();
		}

		// The broadcast carries metadata, and each handler appends the "m" value, giving
		// "hello/x".
		server.broadcast("news", "hello", Map.of("m", "x"));
		for (int i = 0; i < 2; ++i) {
			// the simple client reads the broadcast only with its next call
			if (!asynchronous)
				assertEquals("after", clients.get(i).invoke("echo", "after", null));
			// poll returns null after 5 s without a broadcast, which fails the comparison.
			assertEquals("hello/x", received.get(i).poll(5, TimeUnit.SECONDS));
		}
	}

	/**
	 * Answers the caller's UID and reports the clients whose connection has ended.
	 */
	public static class TerminationRecorder implements InvocationHandler, ClientTerminationListener {
		/**
		 * clientTerminated fills this queue and the tests drain it with poll.
		 */
		public final BlockingQueue<UID> terminated = new LinkedBlockingQueue<UID>();

		@Override
		public Object invoke(InvocationContext ctx, Object arg, Map<String, Object> metadata) {
			// Answering with the caller's UID lets a test tie a connection to the UID later
			// reported on termination.
			return ctx.getClientUID();
		}

		@Override
		public void clientTerminated(UID clientUID) {
			terminated.add(clientUID);
		}
	}

	@Test
	void closedClientSocketTerminatesTheClientOnTheServer() throws Exception {
		URI uri = startServer("tcp");
		TerminationRecorder recorder = new TerminationRecorder();
		server.registerInvocationHandler("uid", recorder);
		server.listen();
		Client client = connect(uri, false);
		UID uid = client.getClientUID();
		assertEquals(uid, client.invoke("uid", null, null));

		// A client-side disconnect makes the server report the same UID as terminated.
		client.disconnect();
		assertEquals(uid, recorder.terminated.poll(5, TimeUnit.SECONDS));
	}

	@ParameterizedTest
	@ValueSource(booleans = { false, true })
	void lostConnectionFailsTheRunningAndLaterCalls(boolean asynchronous) throws Exception {
		URI uri = startServer("tcp");
		CountDownLatch entered = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		server.registerInvocationHandler("block", (ctx, arg, meta) -> {
			entered.countDown();
			// The handler holds the call open for up to 10 s, until the test counts down release.
			return release.await(10, TimeUnit.SECONDS);
		});
		server.listen();
		Client client = connect(uri, asynchronous);
		// invoke blocks until the answer arrives, so it runs on another thread while the test
		// shuts the server down.
		CompletableFuture<Object> call = CompletableFuture.supplyAsync(() -> {
			try {
				return client.invoke("block", null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Shutdown waits until the call is inside the handler, so the shutdown hits a call that is
		// in progress.
		assertTrue(entered.await(5, TimeUnit.SECONDS));

		server.shutdown();
		ExecutionException e = assertThrows(ExecutionException.class, () -> call.get(5, TimeUnit.SECONDS));
		// The IOException arrives wrapped twice, once in the RuntimeException from the supplier
		// and once in the ExecutionException from get.
		assertInstanceOf(IOException.class, e.getCause().getCause());
		// Releasing the latch lets the server's handler thread finish instead of waiting out its
		// 10 s.
		release.countDown();
		// The same client keeps failing with IOException on later calls once its connection is
		// gone.
		assertThrows(IOException.class, () -> client.invoke("block", null, null));
	}

	@Test
	void sslCarriesTheCallAndTheSessionInTheMetadata(@TempDir Path dir) throws Exception {
		File keyStoreFile = dir.resolve("keys.p12").toFile();
		// keytool from the running JDK creates a self-signed RSA key pair in a PKCS12 store, and
		// its output goes to a log shown only if it exits with an error.
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "test", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=remoting-test",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(), "-storepass", "secret",
				"-keypass", "secret").redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
		assertTrue(keytool.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, keytool.exitValue(), () -> {
			try {
				return Files.readString(dir.resolve("keytool.log"));
			} catch (IOException e) {
				return e.toString();
			}
		});
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream(keyStoreFile)) {
			keyStore.load(is, "secret".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "secret".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same keystore serves as trust store, so each side trusts the one self-signed
		// certificate that both present.
		tmf.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		URI uri = startServer("ssl");
		// the server's default SSLClientParameters need the client's authentication
		server.setServerSocketFactory(context.getServerSocketFactory());
		server.registerInvocationHandler("peer", (ctx, arg, meta) -> arg + ":"
				+ ((SSLSession) meta.get(SocketMetaData.SSL_SESSION)).getPeerPrincipal().getName());
		server.listen();
		SSLClientParameters parameters = new SSLClientParameters();
		parameters.setSocketFactory(context.getSocketFactory());
		Client client = connect(uri, parameters);

		// The answer proves both that the call went over SSL and that the client authenticated
		// with its certificate.
		assertEquals("hi:CN=remoting-test", client.invoke("peer", "hi", null));
	}
}
