// Stand-in for the PridaNex server: a plain program that serves the services the client calls
// (Generic and DMSService) on one port, with its data in the folder standin.data.
package de.pridanex.standin;

import de.bravania.client.server.service.ClientService;
import de.bravania.shared.communication.generic.GlobalServiceNames;
import de.bravania.shared.communication.service.server.DMSServiceMessages.UploadVariousDataRequest;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.Reader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in PridaNex server. Start: {@code java -cp ... de.pridanex.standin.StandInServer dmsclient.properties}.
 * <p>
 * Serves {@code Generic} (see {@link StandInGeneric}) and {@code DMSService} method 10: copies the
 * requested files (relative to the request's base path, else kfz3000.path) to
 * {@code <standin.data>/musterfirma/} and reports the progress on the client's channel.
 */
public class StandInServer {
	private static final Logger LOG = LoggerFactory.getLogger(StandInServer.class);

	private static final String DMS_SERVICE = "DMSService";
	private static final short UPLOAD_VARIOUS_DATA = 10;

	private final Properties settings;
	private final Path dataFolder;
	private final ServerSocket serverSocket;
	private final StandInGeneric generic;
	private final List<ConnectionSession> sessions = new CopyOnWriteArrayList<>();

	private StandInServer(Properties settings) throws IOException {
		this.settings = settings;
		this.dataFolder = Paths.get(settings.getProperty("standin.data"));
		Files.createDirectories(dataFolder);
		this.generic = new StandInGeneric(settings, dataFolder);
		this.serverSocket = new ServerSocket(Integer.parseInt(settings.getProperty("server.port", "0")));
	}

	public static void main(String[] args) throws IOException {
		Properties settings = new Properties();
		try (Reader reader = Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		StandInServer server = start(settings);
		LOG.info("PridaNex-Stand-in läuft auf Port {}, Daten unter {}", server.getPort(), server.dataFolder.toAbsolutePath());
	}

	/** Listens on server.port (0: any free port) and serves every client that connects. */
	public static StandInServer start(Properties settings) throws IOException {
		StandInServer server = new StandInServer(settings);
		Thread acceptor = new Thread(server::acceptClients, "StandInServer-accept");
		acceptor.start();
		return server;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Stops listening and closes the client connections. */
	public void close() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			LOG.debug("Schließen des Ports", e);
		}
		for (ConnectionSession session : sessions)
			session.close();
	}

	private void acceptClients() {
		while (!serverSocket.isClosed()) {
			ConnectionSession session = new ConnectionSession();
			session.registerService(StandInGeneric.SERVICE_NAME, (method, data) -> generic.handle(session, data));
			session.registerService(DMS_SERVICE, (method, data) -> dmsService(session, method, data));
			try {
				session.accept(serverSocket);
				sessions.add(session);
				LOG.info("Client verbunden");
			} catch (IOException e) {
				if (!serverSocket.isClosed())
					LOG.error("Annehmen einer Verbindung fehlgeschlagen", e);
			}
		}
	}

	private byte[] dmsService(ConnectionSession session, short method, byte[] data) throws ServiceException {
		if (method != UPLOAD_VARIOUS_DATA)
			throw new ServiceException("DMSService: unbekannte Methode " + method);
		UploadVariousDataRequest request;
		try {
			request = UploadVariousDataRequest.parseFrom(data);
		} catch (InvalidProtocolBufferException e) {
			throw new ServiceException("DMSService: ungültige Anfrage: " + e.getMessage());
		}
		Integer channel = request.hasProgressChannelId() ? request.getProgressChannelId() : null;
		Path base = Paths.get(request.hasBasePath() ? request.getBasePath() : settings.getProperty("kfz3000.path"));
		Path target = dataFolder.resolve("musterfirma");
		LOG.info("Upload von {} Dateien aus {}", request.getFilesCount(), base);

		progress(session, channel, ClientService.START_PROGRESS, new JSONObject().put("steps", 2));
		setProgress(session, channel, 1, "Dateien werden geprüft", true, 0, 0, 0, request.getFilesCount() + " Dateien");
		List<Path> sources = new ArrayList<>();
		long total = 0;
		try {
			for (String file : request.getFilesList()) {
				Path source = base.resolve(file);
				if (!Files.isRegularFile(source))
					throw new IOException("Datei nicht gefunden: " + file);
				sources.add(source);
				total += Files.size(source);
			}
			long done = 0;
			for (int i = 0; i < sources.size(); i++) {
				Path copy = target.resolve(request.getFiles(i));
				Files.createDirectories(copy.getParent());
				Files.copy(sources.get(i), copy, StandardCopyOption.REPLACE_EXISTING);
				done += Files.size(copy);
				setProgress(session, channel, 2, "Übertrage " + request.getFiles(i), false, 0, total, done, null);
			}
		} catch (IOException e) {
			LOG.warn("Upload fehlgeschlagen: {}", e.getMessage());
			progress(session, channel, ClientService.END_PROGRESS, new JSONObject().put("fault", e.getMessage()));
			throw new ServiceException(e.getMessage());
		}
		progress(session, channel, ClientService.END_PROGRESS, new JSONObject());
		if (request.getDeleteOnFinish()) {
			for (Path source : sources) {
				try {
					Files.delete(source);
				} catch (IOException e) {
					LOG.warn("Quelldatei nicht gelöscht: {}", source, e);
				}
			}
		}
		LOG.info("{} Dateien nach {} kopiert", sources.size(), target);
		return new byte[0];
	}

	static void setProgress(ConnectionSession session, Integer channel, int step, String description, boolean indeterminate, long min, long max,
			long value, String valueText) {
		progress(session, channel, ClientService.SET_PROGRESS, new JSONObject().put("step", step).put("description", description)
				.put("indeterminate", indeterminate).put("min", min).put("max", max).put("value", value).put("valueText", valueText));
	}

	/** Calls a progress method of the client's service "core"; without a channel nothing is sent. */
	static void progress(ConnectionSession session, Integer channel, short method, JSONObject call) {
		if (channel == null)
			return;
		try {
			session.callRemoteMethod(GlobalServiceNames.DMSClient.CoreService, method,
					call.put("channelId", channel).toString().getBytes(StandardCharsets.UTF_8));
		} catch (RemoteException e) {
			LOG.warn("Fortschritt nicht gemeldet: {}", e.getMessage());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
