/*
 * Runs the bean remoting layer end to end: each test gets a real Server on a free loopback port
 * with four subsystems and a ClientPool of one to two clients. The four subsystems are a plain
 * bean, a return-callback handler, a session handler whose manager records opens and closes, and a
 * guarded bean that checks call metadata. Client proxies are built by BeanImporter; some tests
 * wrap calls in OpenClientSessionInterceptor, and some call handlers directly with lambda
 * invocation contexts. Server threads append to the shared events list, which the test thread then
 * asserts on. stop() fails a test that leaves a client outside the pool.
 */
package org.evdevia.remoting.beans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidClassException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.URI;
import java.rmi.server.UID;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.aopalliance.intercept.MethodInvocation;
import org.evdevia.remoting.Broadcastable;
import org.evdevia.remoting.CallbackInvocationContext;
import org.evdevia.remoting.InvocationContext;
import org.evdevia.remoting.RemoteInvocation;
import org.evdevia.remoting.RemoteInvocationFailureException;
import org.evdevia.remoting.annotations.CloseMethod;
import org.evdevia.remoting.client.Client;
import org.evdevia.remoting.client.ClientPool;
import org.evdevia.remoting.server.Server;
import org.evdevia.remoting.test.api.BaseBeanPOJO;
import org.evdevia.remoting.test.api.BeanException;
import org.evdevia.remoting.test.api.DerivedBeanPOJO;
import org.evdevia.remoting.test.api.IBean;
import org.evdevia.remoting.test.api.IBeanImpl;
import org.evdevia.remoting.test.api.ICallback;
import org.evdevia.remoting.test.api.ICallbackImpl;
import org.evdevia.remoting.test.api.TestEnum;
import org.evdevia.util.aop.ThreadLocalManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The bean layer over a real Server and ClientPool on loopback, wired through bean properties and
 * initialize() as a user does.
 */
@Timeout(30)
class BeanRemotingTest {
	/**
	 * Subsystem names under which the handlers are registered; KEY is the thread-local key under
	 * which the guarded handler binds call metadata.
	 */
	private static final String BEAN = "bean", RCB = "returnCallback", GUARDED = "guarded", KEY = "callMetadata";

	private URI uri;
	private Server server;
	private ClientPool pool;
	private ReturnCallbackInvocationHandler rch;
	private BeanInvocationHandler beanHandler;
	private BeanInvocationHandler guarded;
	/**
	 * Synchronized because the session manager and the guarded bean append from server threads
	 * while the test thread reads.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Volatile because the test thread sets it and a server thread reads it in openSession.
	 */
	private volatile boolean rejectSessions;

	@BeforeEach
	void start() throws Exception {
		// Binding port 0 and closing again yields a port that was free a moment ago for the server
		// to take.
		try (ServerSocket s = new ServerSocket(0)) {
			uri = URI.create("tcp://127.0.0.1:" + s.getLocalPort());
		}
		rch = new ReturnCallbackInvocationHandler();
		rch.setReturnCallbackInterfaces(List.of(ICallback.class));
		rch.setCloseMethodRegex("close");
		rch.initialize();
		beanHandler = new BeanInvocationHandler();
		beanHandler.setTarget(new IBeanImpl());
		beanHandler.setCallbackInterfaces(List.of(ICallback.class));
		// The bean handler hands ICallback results it returns to rch, which is why
		// returnCallback() raises rch's count for the calling client.
		beanHandler.setReturnCallbackHandler(rch);
		beanHandler.initialize();
		SessionContextInvocationHandler sessions = new SessionContextInvocationHandler();
		sessions.setReturnCallbackHandler(rch);
		sessions.setSessionManager(new SessionManager() {
			public void openSession(UID id, Map<String, Object> metadata) {
				// The SecurityException thrown here is expected to reach the interceptor's caller
				// as the cause of an InvocationTargetException.
				if (rejectSessions)
					throw new SecurityException("denied");
				events.add("open " + id + " " + metadata.get("user"));
			}

			public void closeSession(UID id) {
				events.add("close " + id);
			}
		});
		// the bean answers echo with the call's metadata as seen through ThreadLocalManager.
		guarded = new BeanInvocationHandler();
		guarded.setTarget(new IBeanImpl() {
			public Object echo(Object o) {
				events.add("echo " + o);
				return ThreadLocalManager.getBoundResource(KEY);
			}
		});
		guarded.setServiceInterface(IBean.class);
		guarded.setMetadataThreadLocalKey(KEY);
		// Calls whose metadata lacks a "user" entry are rejected before the bean runs; plain
		// importer calls send none.
		guarded.setBeanCallAuthManager((ri, method, clientUID, metadata) -> {
			if (metadata == null || metadata.get("user") == null)
				throw new SecurityException("no user for " + method.getName());
		});
		guarded.initialize();
		server = new Server(uri);
		server.registerInvocationHandler(BEAN, beanHandler);
		server.registerInvocationHandler(RCB, rch);
		server.registerInvocationHandler(OpenClientSessionInterceptor.DEFAULT_SESSION_CONTEXT_SUBSYTEM, sessions);
		server.registerInvocationHandler(GUARDED, guarded);
		server.listen();
		pool = new ClientPool();
		pool.setConnectURI(uri);
		// With a maximum of two, a test that leaks two clients would exhaust the pool.
		pool.setMinPoolSize(1);
		pool.setMaxPoolSize(2);
		pool.start();
	}

	@AfterEach
	void stop() throws InterruptedException {
		server.shutdown();
		// destroy() waits, ignoring interrupts, until every client handed out is back
		Thread destroy = new Thread(pool::destroy);
		destroy.setDaemon(true);
		destroy.start();
		destroy.join(10000);
		assertFalse(destroy.isAlive(), "a client was not handed back to the pool");
	}

	/**
	 * Defaults to the plain bean subsystem with no return-callback interfaces; config runs before
	 * initialize() so it can override any of them.
	 */
	private IBean importer(Consumer<BeanImporter> config) throws Exception {
		BeanImporter importer = new BeanImporter();
		importer.setClientManager(pool);
		importer.setServiceInterface(IBean.class);
		importer.setSubSystem(BEAN);
		importer.setReturnCallbackInterfaces(List.of());
		config.accept(importer);
		importer.initialize();
		return (IBean) importer.getProxy();
	}

	private IBean returnCallbackImporter() throws Exception {
		return importer(i -> {
			i.setReturnCallbackInterfaces(List.of(ICallback.class));
			i.setCloseMethodRegex("close");
			i.setReturnCallbackSubSystem(RCB);
			// Binding makes the client that made the call stay attached to the thread until the
			// returned callback's close method runs.
			i.setBindClientToReturnCallbacks(true);
		});
	}

	private OpenClientSessionInterceptor interceptor() {
		OpenClientSessionInterceptor interceptor = new OpenClientSessionInterceptor();
		interceptor.setClientManager(pool);
		// Every session opened through this interceptor carries user alice, which the session
		// manager records in its open event.
		interceptor.setSessionAuthenticator(id -> new HashMap<>(Map.of("user", "alice")));
		return interceptor;
	}

	/** The intercepted method call: proceed() runs body. */
	private static MethodInvocation call(Callable<Object> body) {
		// getMethod, getThis and getStaticPart answer null, so these tests also show the
		// interceptor works without them.
		return new MethodInvocation() {
			public Object proceed() throws Throwable {
				return body.call();
			}

			public Method getMethod() {
				return null;
			}

			public Object[] getArguments() {
				return new Object[0];
			}

			public Object getThis() {
				return null;
			}

			public AccessibleObject getStaticPart() {
				return null;
			}
		};
	}

	/**
	 * Polls every 20 ms for up to 5 s; the final assertTrue re-checks so a timeout fails with an
	 * assertion instead of passing silently.
	 */
	private static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(condition.call());
	}

	@Test
	void importedProxyRunsEveryBeanMethodRemotely() throws Exception {
		IBean bean = importer(i -> {
		});
		BaseBeanPOJO base = bean.buildBaseBeanPOJO("a", 1L, "c", UUID.randomUUID());
		List<BaseBeanPOJO> list = new ArrayList<>(List.of(base));
		Map<String, BaseBeanPOJO> stringMap = new HashMap<>(Map.of("k", base));
		Map<Long, BaseBeanPOJO> longMap = new HashMap<>(Map.of(7L, base));
		DerivedBeanPOJO derived = bean.buildDerivedBeanPOJO("a", 2L, "c", base.getD(), "e", true, 'g', TestEnum.TWO,
				list, stringMap, longMap);
		assertEquals("DerivedBeanPOJO[a=a, b=2, c=c, d=" + base.getD() + "][e=e, f=true, g=g, testEnum=TWO, baseList="
				+ list + ", stringMap=" + stringMap + ", longMap=" + longMap + "]", derived.toString());
		assertEquals(derived.toString(), bean.echo(derived).toString());
		assertEquals(list.toString(), bean.echoList(list).toString());
		assertEquals(stringMap.toString(), bean.echoStringMap(stringMap).toString());
		assertEquals(longMap.toString(), bean.echoLongMap(longMap).toString());
		assertTrue(bean.echoBoolean(true));
		assertEquals((byte) -3, bean.echoByte((byte) -3));
		// Each value needs its type's full width: 300 does not fit a byte, 70000 does not fit a
		// short, and 1L << 40 does not fit an int.
		assertEquals((short) 300, bean.echoShort((short) 300));
		assertEquals(70000, bean.echoInt(70000));
		assertEquals(1L << 40, bean.echoLong(1L << 40));
		assertEquals(1.5f, bean.echoFloat(1.5f));
		assertEquals(2.25, bean.echoDouble(2.25));
		// A non-ASCII char checks that chars keep their full 16 bits.
		assertEquals('\u00e9', bean.echoChar('\u00e9'));
		assertEquals(TestEnum.THREE, bean.echoEnum(TestEnum.THREE));

		BeanException e = assertThrows(BeanException.class, bean::throwMe);
		assertEquals("Throw me!", e.getMessage());
		// remote frames first, then the caller's own
		assertEquals(IBeanImpl.class.getName(), e.getStackTrace()[0].getClassName());
		assertTrue(Arrays.stream(e.getStackTrace())
				.anyMatch(f -> f.getMethodName().equals("importedProxyRunsEveryBeanMethodRemotely")));
	}

	/**
	 * Only BEAN is registered on the new server, which is all the retry test uses.
	 */
	private void restartServer() throws Exception {
		server.shutdown();
		Server fresh = new Server(uri);
		fresh.registerInvocationHandler(BEAN, beanHandler);
		server = fresh;
		// the old listener's port may be freed only just after shutdown() returns
		for (int i = 0;; i++) {
			try {
				server.listen();
				return;
			} catch (BindException e) {
				// Up to 101 attempts 20 ms apart, roughly two seconds, before the bind error is
				// rethrown.
				if (i == 100)
					throw e;
				Thread.sleep(20);
			}
		}
	}

	@Test
	void transportFailureFailsTheCallUnlessReconnectRetriesIt() throws Exception {
		IBean plain = importer(i -> {
		});
		IBean retrying = importer(i -> i.setReconnectOnTransportError(true));
		assertEquals("x", plain.echo("x"));
		restartServer();
		// The pooled connection died with the old server, so without reconnect the call fails,
		// with the transport IOException as its cause.
		RemoteInvocationFailureException e = assertThrows(RemoteInvocationFailureException.class, () -> plain.echo("y"));
		assertInstanceOf(java.io.IOException.class, e.getCause());

		assertEquals("x", retrying.echo("x"));
		restartServer();
		// Across the same kind of restart, the reconnecting proxy completes the call.
		assertEquals("y", retrying.echo("y"));
	}

	@Test
	void callbackArgumentRunsTheCallersObjectAndIsDeregisteredAfter() throws Exception {
		BeanCallbackWrapper wrapper = new BeanCallbackWrapper();
		wrapper.setServiceInterface(ICallback.class);
		wrapper.initialize();
		// The wrapper lets an ICallback argument be sent as a callback that the server calls back
		// into this JVM.
		IBean bean = importer(i -> i.setCallbackWrappers(List.of(wrapper)));
		List<Object> seen = new ArrayList<>();
		ICallback cb = new ICallbackImpl() {
			public Object callBack(Object o) {
				seen.add(o);
				return o;
			}

			public void close() {
				seen.add("closed");
			}
		};
		bean.sendCallback(cb, "hello");
		// The server ran callBack and then close on the caller's object, in that order.
		assertEquals(List.of("hello", "closed"), seen);
		// the caller's own throwMe (inherited from ICallbackImpl), not the bean's
		assertEquals("Callback throws me!", assertThrows(BeanException.class, () -> bean.sendCallback(cb, "throw"))
				.getMessage());
		// The failing call added nothing: neither the overridden callBack nor close ran on that
		// path.
		assertEquals(List.of("hello", "closed"), seen);

		Client client = pool.activateClient();
		try {
			// Reads the client's private callback table to check that both callbacks, including
			// the failed one, were deregistered.
			Field handlers = Client.class.getDeclaredField("callbackHandlers");
			handlers.setAccessible(true);
			assertEquals(Map.of(), handlers.get(client));
		} finally {
			pool.passivateClient(client);
		}
	}

	@Test
	void returnCallbackRunsOnTheServerUntilItsCloseMethod() throws Exception {
		IBean bean = returnCallbackImporter();
		ICallback cb = bean.returnCallback();
		// Because the importer binds clients to return callbacks, the client that made the call is
		// still attached to this thread.
		Client bound = ClientHolder.getContext(pool);
		assertNotNull(bound);
		assertEquals(1, rch.countCallbacks(bound.getClientUID()));
		assertEquals("x", cb.callBack("x"));
		assertEquals("Callback throws me!", assertThrows(BeanException.class, cb::throwMe).getMessage());
		cb.close();
		assertEquals(0, rch.countCallbacks(bound.getClientUID()));
		// close() both deregisters the callback on the server and releases the thread's client
		// binding.
		assertNull(ClientHolder.getContext(pool));
	}

	@Test
	void returnCallbackImporterProxiesAGuid() throws Exception {
		ReturnCallbackImporter importer = new ReturnCallbackImporter();
		importer.setClientManager(pool);
		importer.setSubSystem(RCB);
		importer.setCallbackInterfaces(Set.of(ICallback.class));
		Client client = ClientHolder.bindToReturnCallback(pool);
		try {
			// A raw call to the bean returns the callback's UID, from which the importer builds a
			// proxy by hand.
			Object guid = client.invoke(BEAN, new RemoteInvocation("returnCallback", null), null);
			assertInstanceOf(UID.class, guid);
			ICallback cb = (ICallback) importer.createProxy(ICallback.class, guid);
			assertEquals("y", cb.callBack("y"));
			cb.close();
			assertEquals(0, rch.countCallbacks(client.getClientUID()));
		} finally {
			// Released in finally so the client goes back to the pool even if an assertion fails;
			// stop() would otherwise time out.
			ClientHolder.releaseFromReturnCallback(pool);
		}
	}

	@Test
	void interceptedCallRunsInAnAuthenticatedSessionOnTheThreadsClient() throws Throwable {
		IBean bean = returnCallbackImporter();
		UID[] session = new UID[1];
		Object result = interceptor().invoke(call(() -> {
			session[0] = ClientHolder.getContext(pool).getClientUID();
			// The session was opened on the thread's client before proceed() ran the body.
			assertEquals(List.of("open " + session[0] + " alice"), events);
			ICallback cb = bean.returnCallback();
			// registered for the session's client, so the bean call went over it
			assertEquals(1, rch.countCallbacks(session[0]));
			Object r = cb.callBack("in");
			cb.close();
			return r;
		}));
		assertEquals("in", result);
		// When the intercepted call ends, the session is closed and the client is taken off the
		// thread.
		assertEquals(List.of("open " + session[0] + " alice", "close " + session[0]), events);
		assertNull(ClientHolder.getContext(pool));

		// a client bound for a return callback carries the session and stays bound after it; the
		// session's end drops the callback, whose close method then releases the client
		ICallback cb = bean.returnCallback();
		Client bound = ClientHolder.getContext(pool);
		assertEquals("again", interceptor().invoke(call(() -> cb.callBack("again"))));
		assertSame(bound, ClientHolder.getContext(pool));
		assertEquals(0, rch.countCallbacks(bound.getClientUID()));
		// close fails remotely because the session's end already dropped the GUID, yet the binding
		// is still released.
		assertThrows(RemoteInvocationFailureException.class, cb::close);
		assertNull(ClientHolder.getContext(pool));
	}

	@Test
	void disconnectedClientHasItsSessionClosedAndReturnCallbacksDropped() throws Throwable {
		IBean bean = returnCallbackImporter();
		interceptor().invoke(call(() -> {
			Client client = ClientHolder.getContext(pool);
			UID id = client.getClientUID();
			bean.returnCallback();
			assertEquals(1, rch.countCallbacks(id));
			// Disconnecting makes the server report the client terminated on its own thread, so
			// the test waits for the close event.
			client.disconnect();
			await(() -> events.contains("close " + id));
			assertEquals(0, rch.countCallbacks(id));
			return null;
		}));
		assertNull(ClientHolder.getContext(pool));
	}

	@Test
	void rejectedSessionFailsTheInterceptedCallAndLeavesThePoolWhole() throws Throwable {
		rejectSessions = true;
		List<String> ran = new ArrayList<>();
		// The session is refused before proceed(), so the body never runs; the pool stays whole,
		// which the later successful call confirms.
		InvocationTargetException e = assertThrows(InvocationTargetException.class,
				() -> interceptor().invoke(call(() -> ran.add("ran"))));
		assertInstanceOf(SecurityException.class, e.getCause());
		assertEquals("denied", e.getCause().getMessage());
		assertEquals(List.of(), ran);
		assertNull(ClientHolder.getContext(pool));

		rejectSessions = false;
		assertEquals("ok", interceptor().invoke(call(() -> "ok")));
	}

	@Test
	void authManagerStopsCallsAndMetadataIsBoundOnlyWhileTheBeanRuns() throws Throwable {
		IBean bean = importer(i -> i.setSubSystem(GUARDED));
		// The plain importer sends no metadata, so the auth manager refuses before the bean could
		// record an echo event.
		assertEquals("no user for echo", assertThrows(SecurityException.class, () -> bean.echo("x")).getMessage());
		assertEquals(List.of(), events);

		Map<String, Object> metadata = new HashMap<>(Map.of("user", "bob"));
		Client client = pool.activateClient();
		try {
			// With metadata sent, the bean sees the same entries bound under KEY while it runs.
			Map<?, ?> seen = (Map<?, ?>) client.invoke(GUARDED, new RemoteInvocation("echo", new Object[] { "x" }),
					metadata);
			assertEquals("bob", seen.get("user"));
			assertEquals(List.of("echo x"), events);
		} finally {
			pool.passivateClient(client);
		}
		// on the calling thread the binding is gone after the call, also when the bean throws
		InvocationContext ctx = UID::new;
		assertEquals(metadata, guarded.invoke(ctx, new RemoteInvocation("echo", new Object[] { "y" }), metadata));
		assertThrows(BeanException.class, () -> guarded.invoke(ctx, new RemoteInvocation("throwMe", null), metadata));
		assertNull(ThreadLocalManager.getBoundResource(KEY));
	}

	public interface Lease {
		Object use(Object o);

		/**
		 * Marked by annotation instead of a close-method regex; this handler is configured with
		 * none.
		 */
		@CloseMethod
		void release();
	}

	@Test
	void returnCallbackHandlerDispatchesOnlyKnownGuidsOfTheOwnSessionAndClosesOnAnnotatedMethod() throws Throwable {
		ReturnCallbackInvocationHandler handler = new ReturnCallbackInvocationHandler();
		handler.setReturnCallbackInterfaces(List.of(Lease.class));
		handler.initialize();
		List<String> released = new ArrayList<>();
		UID owner = new UID();
		UID guid = handler.registerCallback(owner, Lease.class, new Lease() {
			public Object use(Object o) {
				return o;
			}

			public void release() {
				released.add("released");
			}
		});
		Map<String, Object> payload = new HashMap<>(Map.of(ReturnCallbackHandler.RETURN_PROXY_GUID_PROPERTY, guid));
		// A context with a fresh UID does not own the GUID, so the call is refused.
		assertThrows(RemoteInvocationFailureException.class,
				() -> handler.invoke(UID::new, new RemoteInvocation("use", new Object[] { 1 }), payload));
		// The owner without a GUID in the metadata is refused as well.
		assertThrows(RemoteInvocationFailureException.class,
				() -> handler.invoke(() -> owner, new RemoteInvocation("use", new Object[] { 1 }), new HashMap<>()));
		assertEquals(1, handler.invoke(() -> owner, new RemoteInvocation("use", new Object[] { 1 }), payload));
		assertEquals(1, handler.invoke(() -> owner, null, null));
		// release is the annotated close method, so the handler runs it and then drops the
		// registration.
		handler.invoke(() -> owner, new RemoteInvocation("release", null), payload);
		assertEquals(List.of("released"), released);
		assertEquals(0, handler.countCallbacks(owner));

		// on termination close methods run without the handler's lock, so other threads go on
		handler.registerCallback(owner, Lease.class, new Lease() {
			public Object use(Object o) {
				return o;
			}

			public void release() {
				// If clientTerminated held the handler's lock while running close methods, this
				// thread would block in countCallbacks and still be alive after the two-second
				// join.
				Thread other = new Thread(() -> handler.countCallbacks(owner));
				other.start();
				try {
					other.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				released.add(other.isAlive() ? "blocked" : "closed");
			}
		});
		handler.clientTerminated(owner);
		assertEquals(List.of("released", "closed"), released);
	}

	public interface SubLease extends Lease {
	}

	public interface Lender {
		Object lend(SubLease lease);
	}

	@Test
	void callbackParameterOfSeveralConfiguredInterfacesGetsOneProxy() throws Throwable {
		BeanInvocationHandler handler = new BeanInvocationHandler();
		// The bean calls use("x") on the lease it receives, which must turn into one callback to
		// the client.
		handler.setTarget((Lender) lease -> lease.use("x"));
		handler.setServiceInterface(Lender.class);
		// SubLease is both a configured interface and a subtype of another, yet the parameter must
		// still get a single proxy.
		handler.setCallbackInterfaces(List.of(Lease.class, SubLease.class));
		handler.initialize();
		UID id = new UID();
		List<Object> sent = new ArrayList<>();
		// Records each callback id and answers with the invocation's first argument, so use("x")
		// returns "x".
		CallbackInvocationContext ctx = new CallbackInvocationContext() {
			public Object callBack(UID callbackId, Object arg, Map<String, Object> metadata) {
				sent.add(callbackId);
				return ((RemoteInvocation) arg).getArguments()[0];
			}

			public Broadcastable getBroadcastable() {
				return null;
			}

			public UID getClientUID() {
				return id;
			}
		};
		assertEquals("x", handler.invoke(ctx, new RemoteInvocation("lend", new Object[] { id }), null));
		// Exactly one callback went out, under the UID passed as the argument.
		assertEquals(List.of(id), sent);
	}

	interface Overloaded {
		void m();

		void m(int i);
	}

	@Test
	void beanInvocationHandlerRejectsWhatItCannotDispatchByName() throws Throwable {
		BeanInvocationHandler overloaded = new BeanInvocationHandler();
		overloaded.setTarget(new Object());
		overloaded.setServiceInterface(Overloaded.class);
		// Dispatch is by method name, so an interface with two methods named m is refused at
		// initialize().
		assertThrows(InvalidClassException.class, overloaded::initialize);

		BeanInvocationHandler handler = new BeanInvocationHandler();
		handler.setTarget(new IBeanImpl());
		handler.initialize();
		assertThrows(RemoteInvocationFailureException.class,
				() -> handler.invoke(UID::new, new RemoteInvocation("nope", null), null));
		// A plain string is not a RemoteInvocation and is refused, just like an unknown method
		// name.
		assertThrows(RemoteInvocationFailureException.class, () -> handler.invoke(UID::new, "echo", null));
	}
}
