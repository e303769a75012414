// Stand-in for the PridaNex communication API: a small two-way call protocol over one TCP connection.
package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.AsyncRecallListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One TCP connection on which both sides call each other's named services.
 * <p>
 * Services are registered with {@link #registerService(String, ServiceHandler)}, then the session is
 * joined to its peer with {@link #connect(String, int)} or {@link #accept(ServerSocket)}. Every frame
 * is an int length followed by: byte kind, long call id, and for a call the service name (UTF), the
 * method (short) and the payload; for a result the payload; for a service fault or an error the
 * message (UTF). Incoming calls run on worker threads, so a service may call back to the peer while
 * the peer waits for its answer.
 */
public class ConnectionSession {
	private static final Logger LOG = LoggerFactory.getLogger(ConnectionSession.class);

	private static final byte CALL = 1;
	private static final byte RESULT = 2;
	private static final byte SERVICE_FAULT = 3;
	private static final byte ERROR = 4;

	/** A service the peer may call. */
	public interface ServiceHandler {
		/**
		 * @return the answer's payload (null is sent as empty)
		 * @throws ServiceException reaches the caller as ServiceException
		 */
		byte[] invoke(short method, byte[] data) throws ServiceException;
	}

	private record Reply(byte kind, byte[] data, String message) {
	}

	private final Map<String, ServiceHandler> services = new ConcurrentHashMap<>();
	private final Map<Long, CompletableFuture<Reply>> pendingCalls = new ConcurrentHashMap<>();
	private final AtomicLong nextCallId = new AtomicLong();
	private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "ConnectionSession-worker");
		thread.setDaemon(true);
		return thread;
	});

	private volatile Socket socket;
	private volatile DataOutputStream out;
	private volatile boolean closed = true;

	/** Registers a service under the name the peer calls it by. */
	public void registerService(String name, ServiceHandler handler) {
		services.put(name, handler);
	}

	/** Connects to a peer that waits in {@link #accept(ServerSocket)}. */
	public void connect(String host, int port) throws IOException {
		start(new Socket(host, port));
	}

	/** Waits for one peer on the server socket and joins the session to it. */
	public void accept(ServerSocket serverSocket) throws IOException {
		start(serverSocket.accept());
	}

	public boolean isConnected() {
		return !closed;
	}

	/** Closes the connection; open calls end with a RemoteException. */
	public void close() {
		Socket current = socket;
		if (current != null) {
			try {
				current.close();
			} catch (IOException e) {
				LOG.debug("Schließen der Verbindung", e);
			}
		}
	}

	/**
	 * Calls a service of the peer and waits for its answer.
	 * 
	 * @throws RemoteException no answer; when the service threw a ServiceException, that is the cause
	 */
	public byte[] callRemoteMethod(String service, short method, byte[] data) throws RemoteException, InterruptedException {
		long id = nextCallId.incrementAndGet();
		CompletableFuture<Reply> future = send(id, service, method, data);
		Reply reply;
		try {
			reply = future.get();
		} catch (InterruptedException e) {
			pendingCalls.remove(id);
			throw e;
		} catch (ExecutionException e) {
			throw new RemoteException(e.getMessage(), e.getCause());
		}
		return switch (reply.kind()) {
			case RESULT -> reply.data();
			case SERVICE_FAULT -> throw new RemoteException(reply.message(), new ServiceException(reply.message()));
			default -> throw new RemoteException(reply.message());
		};
	}

	/**
	 * Calls a service of the peer and returns at once; the listener (may be null) gets the outcome.
	 * 
	 * @return the call's id, which the listener gets too
	 */
	public Object callRemoteMethodAsync(String service, short method, byte[] data, AsyncRecallListener listener) throws RemoteException, InterruptedException {
		Long id = nextCallId.incrementAndGet();
		CompletableFuture<Reply> future = send(id, service, method, data);
		future.thenAcceptAsync(reply -> {
			if (listener == null)
				return;
			switch (reply.kind()) {
				case RESULT -> listener.remoteMethodInvocationFinished(id, reply.data());
				case SERVICE_FAULT -> listener.remoteMethodInvocationFailed(id, new ServiceException(reply.message()));
				default -> listener.remoteMethodInvocationFailed(id, new RemoteException(reply.message()));
			}
		}, workers);
		return id;
	}

	private CompletableFuture<Reply> send(long id, String service, short method, byte[] data) throws RemoteException {
		CompletableFuture<Reply> future = new CompletableFuture<>();
		pendingCalls.put(id, future);
		// closed is set before the reader fails the open calls, so a call is either failed there or
		// refused here.
		if (closed) {
			pendingCalls.remove(id);
			throw new RemoteException("Keine Verbindung zum PridaNex");
		}
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream frame = new DataOutputStream(body);
			frame.writeByte(CALL);
			frame.writeLong(id);
			frame.writeUTF(service);
			frame.writeShort(method);
			frame.write(data == null ? new byte[0] : data);
			write(body.toByteArray());
		} catch (IOException e) {
			pendingCalls.remove(id);
			throw new RemoteException("Senden an den PridaNex fehlgeschlagen: " + e.getMessage(), e);
		}
		return future;
	}

	private void write(byte[] frame) throws IOException {
		DataOutputStream stream = out;
		synchronized (stream) {
			stream.writeInt(frame.length);
			stream.write(frame);
			stream.flush();
		}
	}

	private void start(Socket newSocket) throws IOException {
		newSocket.setTcpNoDelay(true);
		DataInputStream in = new DataInputStream(newSocket.getInputStream());
		out = new DataOutputStream(newSocket.getOutputStream());
		socket = newSocket;
		closed = false;
		Thread reader = new Thread(() -> read(newSocket, in), "ConnectionSession-reader " + newSocket.getRemoteSocketAddress());
		reader.setDaemon(true);
		reader.start();
	}

	private void read(Socket readSocket, DataInputStream in) {
		try {
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame));
				byte kind = body.readByte();
				long id = body.readLong();
				if (kind == CALL) {
					String service = body.readUTF();
					short method = body.readShort();
					byte[] data = body.readAllBytes();
					workers.execute(() -> answer(id, service, method, data));
				} else {
					Reply reply = kind == RESULT ? new Reply(kind, body.readAllBytes(), null) : new Reply(kind, null, body.readUTF());
					CompletableFuture<Reply> future = pendingCalls.remove(id);
					if (future != null)
						future.complete(reply);
				}
			}
		} catch (IOException e) {
			LOG.debug("Verbindung beendet: {}", e.toString());
		} finally {
			closed = true;
			try {
				readSocket.close();
			} catch (IOException e) {
				LOG.debug("Schließen der Verbindung", e);
			}
			for (Long id : pendingCalls.keySet()) {
				CompletableFuture<Reply> future = pendingCalls.remove(id);
				if (future != null)
					future.complete(new Reply(ERROR, null, "Die Verbindung zum PridaNex wurde getrennt"));
			}
		}
	}

	private void answer(long id, String service, short method, byte[] data) {
		byte kind;
		byte[] result = null;
		String message = null;
		ServiceHandler handler = services.get(service);
		if (handler == null) {
			kind = ERROR;
			message = "Unbekannter Dienst: " + service;
		} else {
			try {
				result = handler.invoke(method, data);
				kind = RESULT;
			} catch (ServiceException e) {
				kind = SERVICE_FAULT;
				message = e.getMessage();
			} catch (RuntimeException e) {
				LOG.error("Fehler im Dienst {} Methode {}", service, method, e);
				kind = ERROR;
				message = "Fehler im Dienst " + service + ": " + e;
			}
		}
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream frame = new DataOutputStream(body);
			frame.writeByte(kind);
			frame.writeLong(id);
			if (kind == RESULT)
				frame.write(result == null ? new byte[0] : result);
			else
				frame.writeUTF(message == null ? "" : message);
			write(body.toByteArray());
		} catch (IOException e) {
			LOG.warn("Antwort auf {} Methode {} nicht gesendet: {}", service, method, e.toString());
		}
	}
}
