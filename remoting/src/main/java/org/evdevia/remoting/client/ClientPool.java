/*
 * Keeps a bounded pool of Client connections to one URI, all sharing parameters, a marshal class
 * loader, broadcast handlers and, in asynchronous mode, one executor. start fills the idle queue
 * with minPoolSize unconnected clients and launches a GC thread. activateClient moves a client
 * from idle to active, connecting it on first use; passivateClient moves it back. The GC thread
 * drops clients idle longer than idleTimeout while the total stays above minPoolSize. destroy
 * waits for every active client to be returned, then disconnects the rest. All pool state is
 * guarded by the pool's monitor, which also carries the wait and notify signalling between these
 * methods.
 */
package org.evdevia.remoting.client;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.evdevia.remoting.Destroyable;
import org.evdevia.remoting.OneWayHandler;
import org.evdevia.remoting.loading.RemotingClassLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientPool implements Destroyable, ClientManager {

	private static final Logger log = LoggerFactory.getLogger(ClientPool.class);
	
	/**
	 * Wraps a pooled Client with an id used only in log messages and the time it last changed
	 * state, which drives idle expiry in gc.
	 */
	private static class ClientEntry {
		public final int id;
		public final Client client;
		public long lastChanged;
		
		public ClientEntry(int id, Client client, long lastChanged) {
			this.id = id;
			this.client = client;
			this.lastChanged = lastChanged;
		}
	}
	
	/**
	 * Keyed by the Client instance, so passivateClient can find the entry from the object the
	 * caller holds.
	 */
	private Map<Client,ClientEntry> activeClients; 
	/**
	 * FIFO queue. Entries are appended with the current time, so the head is the one idle the
	 * longest.
	 */
	private Queue<ClientEntry> idleClients;
	private int lastClientId;
	private int minPoolSize = 4;
	private int maxPoolSize = 8;
	private long idleTimeout = 60000;
	private long fetchTimeout = 3000;
	private boolean loadRemoteClasses;
	private ClientParameters clientParameters;
	private ExecutorService executorService;
	private boolean ownExecutorService;
	private URI connectURI;
	private Map<String, OneWayHandler> broadcastHandlers;
	private Runnable gcRunnable;
	private boolean pendingShutdown = false;
	private ClassLoader marshalClassLoader;
	private ClassLoader clientMarshalClassLoader;
	
	/**
	 * Built once and shared by every pooled client, so setMarshalClassLoader or
	 * setMarshalClassLoaderHint take effect only if called before the first client is created.
	 * With loadRemoteClasses, a separate Client is created for the RemotingClassLoader; its own
	 * marshal loader is the plain context loader, not the remoting loader.
	 */
	private ClassLoader getClientMarshalClassLoader() throws IOException {
		if (clientMarshalClassLoader == null) {
			ClassLoader ctxtLoader = marshalClassLoader;
			if (ctxtLoader == null)
				ctxtLoader = Thread.currentThread().getContextClassLoader();
			if (loadRemoteClasses) {
				Client clClient = new Client(connectURI);
				clClient.setMarshalClassLoader(ctxtLoader);
				clClient.setClientParameters(getClientParameters());					
				clientMarshalClassLoader = new RemotingClassLoader(ctxtLoader, clClient);
			} else {
				clientMarshalClassLoader = ctxtLoader;
			}
		}
		return clientMarshalClassLoader;
	}
	
	/**
	 * The client is created but not connected; activateClient connects it on first use. It gets
	 * the pool's executor only in asynchronous mode, and through the setter, so disconnecting one
	 * client never shuts down the shared executor.
	 */
	private ClientEntry createClient() throws IOException {
		ClassLoader loader = getClientMarshalClassLoader();
		Client client = new Client(connectURI);
		client.setClientParameters(getClientParameters());
		client.setMarshalClassLoader(loader);
		if (getClientParameters().isAsynchronous())
			client.setExecutorService(getExecutorService());
		int id = ++lastClientId;
		if (broadcastHandlers != null) {
			for (Map.Entry<String, OneWayHandler> entry : broadcastHandlers.entrySet())
				client.registerBroadcastHandler(entry.getKey(), entry.getValue());
		}
		if (log.isDebugEnabled())
			log.debug("Client id [" + id + "] created.");
		return new ClientEntry(id, client, System.currentTimeMillis());
	}

	private void disposeClient(ClientEntry clientEntry) {
		Client client = clientEntry.client;
		if (log.isDebugEnabled())
			log.debug("Disposing client id [" + clientEntry.id + "].");
		if (client.isConnected()) {
			try {
				client.disconnect();
			} catch (Throwable e) {
				log.warn("Caught Exception disconnecting client id [" + clientEntry.id + "].", e);
			}
		}
	}

	/**
	 * Returns -1 once shutdown is pending, which ends the GC loop. Otherwise it returns how long
	 * to sleep. Example: minPoolSize 4 with 3 active and 3 idle allows 2 disposals. If the head
	 * has been idle 45000 ms against a 60000 ms timeout, nothing is removed and it waits 15000 ms.
	 * A 30 ms remainder is raised to 100 ms. If nothing can be disposed, it waits the full
	 * idleTimeout.
	 */
	private synchronized long gc() {
		if (pendingShutdown)
			return -1;
		int ndisposable = activeClients.size() + idleClients.size() - minPoolSize;
		if (log.isDebugEnabled())
			log.debug("gc: [" + ndisposable + "] clients may be considered.");
		long waitTime = idleTimeout;
		if (ndisposable > 0) {
			long now = System.currentTimeMillis();
			while (idleClients.size() > 0 && ndisposable > 0) {
				ClientEntry clientEntry = idleClients.peek();
				long idleDuration = now - clientEntry.lastChanged;
				if (log.isDebugEnabled())
					log.debug("gc: client id [" + clientEntry.id + "] is idle since [" + idleDuration + "] ms.");
				// Stops at the first entry still fresh, because every entry behind it is newer.
				if (idleDuration < idleTimeout) {
					long delta = idleTimeout - idleDuration;
					waitTime = delta < 100 ? 100 : delta;
					break;
				}
				disposeClient(clientEntry);
				idleClients.poll();
				--ndisposable;
			}
		}
		return waitTime;
	}
	
	/**
	 * Waits on its own instance rather than the pool, so sleeping never holds the pool monitor;
	 * destroy wakes it by notifying this object.
	 */
	private class GCRunnable implements Runnable {
		
		public void run() {
			try {
				log.info("GC Thread has been started.");
				long waitTime;
				
				while ((waitTime = gc()) >= 0) {
					try {
						synchronized (this) {
							if (log.isDebugEnabled())
								log.debug("gc: waiting for [" + waitTime + "] ms.");
							wait(waitTime);
						}
					} catch (InterruptedException e) {
						log.warn("Caught interrupt in garbage collector.", e);
					}
				}
				log.info("GC Thread has been stopped.");
			} catch (Throwable e) {
				log.error("Caught exception in garbage collector thread.", e);
			}
		}
	}
	
	public ClientPool() {
		lastClientId = 0;
	}
	
	public ClientParameters getClientParameters() {
		if (clientParameters == null)
			clientParameters = new ClientParameters();
		return clientParameters;
	}
	
	public void setClientParameters(ClientParameters clientParameters) {
		this.clientParameters = clientParameters;
	}
	
	public ExecutorService getExecutorService() {
		if (executorService == null) {
			executorService = Executors.newCachedThreadPool();
			ownExecutorService = true;
		}

		return executorService;
	}
	
	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
		ownExecutorService = false;
	}
	
	/**
	 * True both before start and after destroy, since only start creates the idle queue.
	 */
	public synchronized boolean isDestroyed() {
		return idleClients == null;
	}

	/**
	 * Sets pendingShutdown, wakes the GC thread so it exits, and wakes one waiter in
	 * activateClient, which then throws. It then blocks until passivateClient has returned every
	 * active client; wait releases the monitor so those calls can get in. Interrupts are ignored,
	 * so this does not return while any client is still out.
	 */
	public synchronized void destroy() {
		if (idleClients == null)
			return;
		pendingShutdown = true;
		synchronized (gcRunnable) {
			gcRunnable.notify();
		}
		notify();
		while (activeClients.size() > 0) {
			log.info("There are [" + activeClients.size() + "] clients busy, waiting for all clients to come down...");
			try {
				wait();
			} catch (InterruptedException e) { }
		}
		log.info("Shutting down [" + idleClients.size() + "] remaining clients.");
		for (ClientEntry clientEntry : idleClients)
			disposeClient(clientEntry);
		if (executorService != null && ownExecutorService) {
			executorService.shutdown();
			executorService = null;
			ownExecutorService = false;
		}
		if (clientMarshalClassLoader instanceof Destroyable)
			((Destroyable) clientMarshalClassLoader).destroy();
		clientMarshalClassLoader = null;
		activeClients = null;
		idleClients = null;
		gcRunnable=null;
	}

	/**
	 * The GC thread's first gc call blocks on this monitor until start returns, so it always sees
	 * pendingShutdown cleared. Calling start again after destroy builds fresh queues.
	 */
	public synchronized void start() throws IOException {
		idleClients = new LinkedList<ClientEntry>();
		activeClients = new HashMap<Client, ClientEntry>(maxPoolSize);
		for (int i=0; i<minPoolSize; ++i) {
			ClientEntry clientEntry = createClient();
			idleClients.add(clientEntry);
		}
		gcRunnable = new GCRunnable();
		Thread thread = new Thread(gcRunnable);
		thread.start();
		pendingShutdown=false;
	}
	
	/**
	 * If none are idle and maxPoolSize are active, it waits once, up to fetchTimeout, for a
	 * passivateClient notify. Example: max 8 with 8 active and nothing returned in time means the
	 * checks below fail and the last line throws. A new client is created whenever there is room.
	 * Connection failures put the entry back on the idle queue and surface as TimeoutException.
	 */
	public synchronized Client activateClient() throws TimeoutException {
		if (pendingShutdown)
			throw new TimeoutException("Try to fetch a Client during shutdown.");
		if (idleClients.size() <= 0 && activeClients.size() >= maxPoolSize) {
			try {
				wait(fetchTimeout);
				if (pendingShutdown)
					throw new TimeoutException("Try to fetch a Client during shutdown.");
			} catch (InterruptedException e) {
				log.warn("Caught interrupt waiting for a client to become available.");
			}
		}
		if (idleClients.size() <= 0 && activeClients.size() < maxPoolSize) {
			try {
				idleClients.add(createClient());
			} catch (Exception e) {
				log.error("Error creating a new Client.", e);
				throw new TimeoutException("Error creating a new Client.");				
			}
		}
		if (idleClients.size() > 0) {
			ClientEntry entry = idleClients.poll();
			// The timestamp is set before connecting, so an entry re-queued after a failed connect
			// counts as freshly idle.
			entry.lastChanged = System.currentTimeMillis();
			if (! entry.client.isConnected()) {
				try {
					entry.client.connect();
				} catch (Throwable e) {
					idleClients.add(entry);
					log.error("Error connecting an idle Client.", e);
					throw new TimeoutException("Error connecting a not yet connected Client.");
				}
			}
			activeClients.put(entry.client, entry);
			if (log.isDebugEnabled())
				log.debug("Activated client id [" + entry.id + "].");
			return entry.client;
		}
		throw new TimeoutException("No more clients available, try to increase the maximal pool size.");
	}
	
	/**
	 * Throws NullPointerException for a client this pool did not activate. A client that is no
	 * longer connected is disposed, and the pool is topped back up to minPoolSize. The closing
	 * notify wakes one thread waiting in activateClient or destroy.
	 */
	public synchronized void passivateClient(Client client) {
		ClientEntry entry = activeClients.remove(client);
		if (entry == null)
			throw new NullPointerException("The put back client is not managed by this pool.");
		if (entry.client.isConnected()) {
			entry.lastChanged = System.currentTimeMillis();
			idleClients.add(entry);
			if (log.isDebugEnabled())
				log.debug("Passivated client id [" + entry.id + "].");
		} else {
			disposeClient(entry);
			try {
				while (activeClients.size() + idleClients.size() < minPoolSize)
					idleClients.add(createClient());
			} catch (Exception e) {
				log.error("Caught Exception creating a new idle client.", e);
			}
		}
		notify();
	}
	
	public int getMinPoolSize() {
		return minPoolSize;
	}
	
	public void setMinPoolSize(int minPoolSize) {
		this.minPoolSize = minPoolSize;
	}
	
	public int getMaxPoolSize() {
		return maxPoolSize;
	}
	
	public void setMaxPoolSize(int maxPoolSize) {
		this.maxPoolSize = maxPoolSize;
	}
	
	public long getIdleTimeout() {
		return idleTimeout;
	}
	
	public void setIdleTimeout(long idleTimeout) {
		this.idleTimeout = idleTimeout;
	}
	
	public URI getConnectURI() {
		return connectURI;
	}
	
	public String getUniqueID() {
		return connectURI.toString();
	}
	
	public void setConnectURI(URI connectURI) {
		this.connectURI = connectURI;
	}
	
	public boolean isLoadRemoteClasses() {
		return loadRemoteClasses;
	}
	
	public void setLoadRemoteClasses(boolean loadRemoteClasses) {
		this.loadRemoteClasses = loadRemoteClasses;
	}
	
	public long getFetchTimeout() {
		return fetchTimeout;
	}
	
	public void setFetchTimeout(long fetchTimeout) {
		this.fetchTimeout = fetchTimeout;
	}

	public Map<String, OneWayHandler> getBroadcastHandlers() {
		return broadcastHandlers;
	}
	
	public void setBroadcastHandlers(Map<String, OneWayHandler> broadcastHandlers) {
		this.broadcastHandlers = broadcastHandlers;
	}


	public ClassLoader getMarshalClassLoader() {
		return marshalClassLoader;
	}


	public void setMarshalClassLoader(ClassLoader marshClassLoader) {
		this.marshalClassLoader = marshClassLoader;
	}
	
	/**
	 * A ClassLoader is used directly, a Class contributes its own loader, and any other object
	 * contributes the loader of its class. Null resets to the thread context loader.
	 */
	public void setMarshalClassLoaderHint(Object hint) {
		if (hint == null)
			this.marshalClassLoader = null;
		else if (hint instanceof ClassLoader)
			this.marshalClassLoader = (ClassLoader) hint;
		else if (hint instanceof Class<?>)
			this.marshalClassLoader = ((Class<?>) hint).getClassLoader();
		else
			this.marshalClassLoader = hint.getClass().getClassLoader();
	}


}
