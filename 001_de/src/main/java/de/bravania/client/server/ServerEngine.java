package de.bravania.client.server;

import de.bravania.client.Client;
import de.bravania.client.server.datatransfer.DataTransferer;
import de.bravania.client.server.service.ClientService;
import de.bravania.client.server.service.GenericService;
import de.bravania.shared.communication.generic.GlobalServiceNames;
import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verbindung des Clients zum PridaNex: eine {@link ConnectionSession}, auf der der Client seinen
 * Dienst "core" ({@link ClientService}) anbietet und die Dienste des Servers aufruft.
 */
public class ServerEngine {
	private static final Logger LOG = LoggerFactory.getLogger(ServerEngine.class);

	private final Client client;
	private final ConnectionSession session = new ConnectionSession();
	private final ClientService clientService = new ClientService();
	private final GenericService genericService = new GenericService(session);

	public ServerEngine(Client client) {
		this.client = client;
		session.registerService(GlobalServiceNames.DMSClient.CoreService, clientService);
	}

	/**
	 * Verbindet mit dem PridaNex.
	 */
	public void connect(String host, int port) throws IOException {
		session.connect(host, port);
		LOG.info("Mit dem PridaNex {}:{} verbunden", host, port);
	}

	public GenericService getGenericService() {
		return genericService;
	}

	public ClientService getClientService() {
		return clientService;
	}

	/** @return ein neuer {@link DataTransferer} auf dieser Verbindung */
	public DataTransferer createDataTransferer() {
		return new DataTransferer(client, session, clientService);
	}
}
