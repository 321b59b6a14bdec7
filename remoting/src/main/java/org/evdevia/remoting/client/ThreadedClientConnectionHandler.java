/*
 * Moves reading to run, which loops on the marshaler on its own thread and dispatches through the
 * inherited visit methods. Replies reach answer, which fills the single received slot and
 * notifies. request holds sendLock so that only one call is in flight, writes the command, then
 * waits on this object until received is filled or closed is set. close() and a reader failure
 * both set closed, and a reader failure also records its cause, so waiting and later requests fail
 * with it. Requests only complete while run is executing.
 */
package org.evdevia.remoting.client;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.rmi.server.UID;
import java.util.Map;

import org.evdevia.remoting.cmd.Cmd;
import org.evdevia.remoting.marshal.Marshaler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection handler whose reader, run on the client's executor, reads the connection all the
 * time: it hands answers to the waiting caller and handles callbacks and broadcasts at once.
 */
public class ThreadedClientConnectionHandler extends SimpleClientConnectionHandler implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(ThreadedClientConnectionHandler.class);

	/**
	 * Serializes whole requests, because one received slot serves one caller; the monitor of this
	 * is released by wait so the reader can deliver.
	 */
	private final Object sendLock = new Object();
	private boolean closed;
	private Throwable failure;
	private Cmd received;

	public ThreadedClientConnectionHandler(Marshaler marshaler, UID clientUID, Client client, Map<String, Object> meta) {
		super(marshaler, clientUID, client, meta);
	}

	@Override
	public void close() {
		synchronized (this) {
			closed = true;
			notifyAll();
		}
		super.close();
	}

	@Override
	protected Cmd request(Cmd cmd) throws IOException {
		synchronized (sendLock) {
			synchronized (this) {
				if (closed)
					throw new IOException("Request on a closed connection of client [" + getClientUID() + "].", failure);
				// Discards any leftover reply, so it is not taken as the answer to this command.
				received = null;
			}
			try {
				write(cmd);
			} catch (IOException e) {
				close();
				throw e;
			}
			synchronized (this) {
				try {
					// The wait ends on a reply or on close. An interrupt gives an IOException
					// without closing the connection.
					while (received == null && !closed)
						wait();
				} catch (InterruptedException e) {
					throw new IOException("Wait for the answer to [" + cmd.getClass().getName() + "] has been interrupted.");
				}
				Cmd ret = received;
				received = null;
				if (ret == null)
					throw new IOException("Connection of client [" + getClientUID() + "] closed while waiting for an answer.", failure);
				return ret;
			}
		}
	}

	@Override
	protected synchronized void answer(Cmd cmd) {
		// Unlike the parent, this does not check for a pending request. A second reply before the
		// caller took the first throws in the reader thread, which ends run.
		if (received != null)
			unexpected(cmd);
		received = cmd;
		notifyAll();
	}

	@Override
	public void run() {
		if (log.isDebugEnabled())
			log.debug("Reader of client [" + getClientUID() + "] has been started.");
		try {
			while (true)
				Cmd.acceptCmd(marshaler.readObject(), this);
		} catch (Throwable e) {
			// Marks the connection closed, keeps the cause for waiting callers and wakes them. A
			// close already under way, EOF or a socket error count as a normal end.
			boolean wasClosed;
			synchronized (this) {
				wasClosed = closed;
				closed = true;
				failure = e;
				notifyAll();
			}
			if (wasClosed || e instanceof EOFException || e instanceof SocketException) {
				if (log.isTraceEnabled())
					log.trace("Connection of client [" + getClientUID() + "] ended.", e);
			} else {
				log.error("Error while receiving an object for client [" + getClientUID() + "]", e);
			}
			// under the write lock, so a write under way ends before the streams go
			synchronized (writeLock) {
				marshaler.close();
			}
		}
		if (log.isDebugEnabled())
			log.debug("Reader of client [" + getClientUID() + "] has been stopped.");
	}
}
