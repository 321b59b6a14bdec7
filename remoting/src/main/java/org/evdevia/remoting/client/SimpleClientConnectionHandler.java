/*
 * Runs one request at a time on the calling thread: request writes a command, then feeds each
 * object read through Cmd.acceptCmd to the visit methods until answer() stores a reply. Callbacks
 * are invoked and their responses written on the same connection. Broadcasts go to the client's
 * broadcast handler. The two send methods turn the stored reply into a return value or an
 * exception. All writes go through write under writeLock, so a callback response and a request
 * never interleave on the stream.
 */
package org.evdevia.remoting.client;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.rmi.server.UID;
import java.util.HashMap;
import java.util.Map;

import org.evdevia.remoting.InvalidTargetException;
import org.evdevia.remoting.InvocationHandler;
import org.evdevia.remoting.OneWayHandler;
import org.evdevia.remoting.cmd.CallBackCmd;
import org.evdevia.remoting.cmd.Cmd;
import org.evdevia.remoting.cmd.CmdVisitorSupport;
import org.evdevia.remoting.cmd.InvocationCmd;
import org.evdevia.remoting.cmd.InvocationExceptionCmd;
import org.evdevia.remoting.cmd.InvocationResultCmd;
import org.evdevia.remoting.cmd.LoadClassCmd;
import org.evdevia.remoting.cmd.ReturnClassBytesCmd;
import org.evdevia.remoting.loading.ClassBytes;
import org.evdevia.remoting.marshal.Marshaler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connection handler in which the calling thread writes its command and reads the connection
 * until the answer arrives. Callbacks and broadcasts that arrive meanwhile are handled in that
 * thread; broadcasts sent while no call is running are handled by the next call.
 */
public class SimpleClientConnectionHandler extends CmdVisitorSupport implements ClientConnectionHandler {

	private static final Logger log = LoggerFactory.getLogger(SimpleClientConnectionHandler.class);

	protected final Marshaler marshaler;
	protected final Client client;
	private final UID clientUID;
	private final Map<String, Object> meta;
	/**
	 * Guards only the marshaler's writes, not this object's monitor, so a thread that does not own
	 * the request can still write or close the streams.
	 */
	protected final Object writeLock = new Object();

	/**
	 * pending is true only while request runs; answer holds the reply and is cleared in request's
	 * finally block, so every request starts from null.
	 */
	private boolean pending;
	private Cmd answer;

	public SimpleClientConnectionHandler(Marshaler marshaler, UID clientUID, Client client, Map<String, Object> meta) {
		this.marshaler = marshaler;
		this.clientUID = clientUID;
		this.client = client;
		this.meta = meta;
	}

	/**
	 * Metadata given to this handler wins on equal keys, because putAll runs last on a copy that
	 * leaves the incoming map untouched. For example, incoming {a=1} with meta {a=2, b=3} gives
	 * {a=2, b=3}. A null incoming map yields meta itself.
	 */
	private Map<String, Object> buildMetaData(Map<String, Object> m) {
		if (m == null)
			return meta;
		if (meta != null) {
			m = new HashMap<String, Object>(m);
			m.putAll(meta);
		}
		return m;
	}

	@Override
	public UID getClientUID() {
		return clientUID;
	}

	@Override
	public void close() {
		marshaler.close();
	}

	@Override
	public Object send(InvocationCmd cmd) throws IOException, InvocationTargetException {
		// A remote exception becomes an InvocationTargetException wrapping the remote throwable;
		// any other reply that is not a result is treated as a protocol error.
		Cmd ret = request(cmd);
		if (ret instanceof InvocationExceptionCmd)
			throw new InvocationTargetException(((InvocationExceptionCmd) ret).getException());
		if (!(ret instanceof InvocationResultCmd))
			throw new IOException("Unexpected answer [" + ret.getClass().getName() + "] to an invocation.");
		return ((InvocationResultCmd) ret).getResult();
	}

	@Override
	public ClassBytes send(LoadClassCmd cmd) throws IOException {
		Cmd ret = request(cmd);
		if (!(ret instanceof ReturnClassBytesCmd))
			throw new IOException("Unexpected answer [" + ret.getClass().getName() + "] to a class load request.");
		return ((ReturnClassBytesCmd) ret).getClassBytes();
	}

	/**
	 * Writes the command and returns the answer to it. Any failure closes the connection.
	 */
	protected synchronized Cmd request(Cmd cmd) throws IOException {
		// Must be set before reading starts, since answer() rejects any reply that arrives while
		// no request is pending.
		pending = true;
		try {
			write(cmd);
			// Callbacks and broadcasts read here leave answer null, so reading goes on. A
			// non-command object or a second reply throws, and the catch below handles it.
			while (answer == null)
				Cmd.acceptCmd(marshaler.readObject(), this);
			return answer;
		} catch (IOException e) {
			close();
			throw e;
		} catch (Exception e) {
			close();
			throw new IOException("Exception caught while waiting for the answer to [" + cmd.getClass().getName() + "].", e);
		} finally {
			pending = false;
			answer = null;
		}
	}

	protected void write(Cmd cmd) throws IOException {
		synchronized (writeLock) {
			marshaler.writeObject(cmd);
		}
	}

	/**
	 * Takes the answer to the pending request.
	 */
	protected synchronized void answer(Cmd cmd) {
		if (!pending || answer != null)
			unexpected(cmd);
		answer = cmd;
		notifyAll();
	}

	@Override
	public void visit(InvocationResultCmd cmd) {
		answer(cmd);
	}

	@Override
	public void visit(InvocationExceptionCmd cmd) {
		answer(cmd);
	}

	@Override
	public void visit(ReturnClassBytesCmd cmd) {
		answer(cmd);
	}

	@Override
	public void visit(CallBackCmd cmd) {
		// An unknown callback UID and any Throwable from the handler are both sent back as an
		// InvocationExceptionCmd, so the server's caller gets the failure and this read loop
		// continues.
		UID callbackId = cmd.getCallbackId();
		InvocationHandler handler = client.getCallback(callbackId);
		Cmd response;
		if (handler == null) {
			response = new InvocationExceptionCmd(new InvalidTargetException("Callback [" + callbackId + "] does not exist."));
		} else {
			try {
				response = new InvocationResultCmd(handler.invoke(client, cmd.getArg(), buildMetaData(cmd.getMetadata())));
			} catch (Throwable e) {
				if (log.isDebugEnabled())
					log.debug("Callback [" + callbackId + "] threw exception", e);
				response = new InvocationExceptionCmd(e);
			}
		}
		try {
			write(response);
		} catch (IOException e) {
			// visit cannot throw checked exceptions; inside request this lands in the generic
			// catch, which closes the connection.
			throw new RuntimeException("I/O exception writing callback response.", e);
		}
	}

	@Override
	public void visit(InvocationCmd cmd) {
		String subject = cmd.getSubSystem();
		// A broadcast gets no response. A missing handler only logs a warning, and a
		// RuntimeException from the handler is logged so that reading goes on.
		OneWayHandler handler = client.getBroadcastHandler(subject);
		if (handler == null) {
			log.warn("Client [" + clientUID + "] has no handler for broadcast [" + subject + "].");
			return;
		}
		try {
			handler.doOneWay(client, cmd.getArg(), buildMetaData(cmd.getMetadata()));
		} catch (RuntimeException e) {
			log.error("Handler for broadcast [" + subject + "] threw exception.", e);
		}
	}
}
