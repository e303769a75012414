package de.bravania.client.server.datatransfer;

import de.pridanex.api.comm.AsyncRecallListener;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.bravania.client.Client;
import de.bravania.client.server.ChannelProgressListener;
import de.bravania.client.server.DefaultNotificationListener;
import de.bravania.client.server.service.ClientService;
import de.bravania.shared.communication.service.server.DMSServiceMessages;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ermöglicht das Versenden von Dateien an den Server.
 *
 */
public class DataTransferer {
	private static final Logger LOG = LoggerFactory.getLogger(DataTransferer.class);

	private Client client;
	
	private ConnectionSession session;
	private ClientService clientService;
	/**
	 * The whole list is handed to the progress channel when the transfer starts.
	 */
	private List<ChannelProgressListener> listeners = new ArrayList<>();
	/**
	 * Files are sent in the order they were added. Duplicates are not filtered here.
	 */
	private List<String> filesToTransfer = new ArrayList<>();
	private boolean deleteOnFinish = false;
	private String basePath = null;
	private boolean displayDefaultProgressNotification = false;
	private boolean asynchronousTransfer = false;
	
	/**
	 * Erstellt den {@link DataTransferer} mit dem Client 
	 * @param client 
	 * @param session 
	 * @param clientService DMSService Implementierung zum Senden mittels {@link ClientService#createNewChannelAndAddListeners(List)}
	 */
	public DataTransferer(Client client, ConnectionSession session, ClientService  clientService) {
		this.client = client;
		this.session = session;
		this.clientService = clientService;
	}
	
	public void addFile(String file) {
		filesToTransfer.add(file);
	}
	
	public void addChannelProgressListener(ChannelProgressListener listener) {
		listeners.add(listener);
	}

	public void removeChannelProgressListener(ChannelProgressListener listener) {
		listeners.remove(listener);
	}

	public boolean isDeleteOnFinish() {
		return deleteOnFinish;
	}

	public void setDeleteOnFinish(boolean deleteOnFinish) {
		this.deleteOnFinish = deleteOnFinish;
	}
	
	public String getBasePath() {
		return basePath;
	}

	/**
	 * Überschreibt den Basispfad für den Versand der Daten
	 * 
	 * @param basePath
	 * @see #setDeleteOnFinish(boolean)
	 */
	public void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public boolean isDisplayDefaultProgressNotification() {
		return displayDefaultProgressNotification;
	}

	/**
	 * Zeigt bei der Datenübertragung standardmäßig eine {@link DefaultNotificationListener#DefaultNotificationListener(Client) Notification} an
	 * @param displayDefaultProgressNotification
	 */
	public void setDisplayDefaultProgressNotification(
			boolean displayDefaultProgressNotification) {
		this.displayDefaultProgressNotification = displayDefaultProgressNotification;
	}

	public boolean isAsynchronousTransfer() {
		return asynchronousTransfer;
	}

	/**
	 * Legt fest, ob der Transfer synchron erfolgen soll, oder asynchron.
	 * Bei {@code false} wird die Methode {@link #startTransfer()} oder {@link #startTransfer(AsyncRecallListener)}
	 * solange blockieren, solange die Übertragung nicht abgeschlossen ist. Dabei wird kein {@link AsyncRecallListener}
	 * benutzt, sondern eine direkte Antwort des Servers abgewartet.
	 * Bei {@code true} wird die Methode {@link #startTransfer()} oder {@link #startTransfer(AsyncRecallListener)}
	 * sofort zurückkehren. Das Ergebnis kann über ein {@link AsyncRecallListener} abgewartet werden.
	 * 
	 * @param asynchronousTransfer
	 * @see #setBasePath(String)
	 */
	public void setAsynchronousTransfer(boolean asynchronousTransfer) {
		this.asynchronousTransfer = asynchronousTransfer;
	}

	
	/**
	 * Startet den Datentransfer mit den über {@link #addFile(String)} ausgewählten Dateien.
	 * 
	 * @throws TransferException Wenn beim starten des Transfers ein Fehler auftritt.
	 */
	public void startTransfer() throws TransferException {
		startTransfer(null);
	}
	
	/**
	 * Startet den Datentransfer mit den über {@link #addFile(String)} ausgewählten Dateien.
	 * 
	 * @param completionListener Listener, welche nach Abschluss der Datenübertragung gerufen wird.
	 * 
	 * @throws TransferException Wenn beim starten des Transfers ein Fehler auftritt.
	 */
	public void startTransfer(AsyncRecallListener completionListener) throws TransferException {
		DMSServiceMessages.UploadVariousDataRequest.Builder request = DMSServiceMessages.UploadVariousDataRequest.newBuilder().addAllFiles(filesToTransfer);
		// The default notification is added before the size check, so on its own it is enough to
		// open a progress channel.
		if (displayDefaultProgressNotification)
			listeners.add(new DefaultNotificationListener(client));
		// Without listeners no channel is created and the request carries no progress channel id.
		if (listeners.size() > 0) {
			int channelId = clientService.createNewChannelAndAddListeners(listeners);
			request.setProgressChannelId(channelId);
		}
		// Without a base path, none is set in the request.
		if (basePath != null)
			request.setBasePath(basePath);
		request.setDeleteOnFinish(deleteOnFinish);
		try {
			// Asynchronous mode returns at once and hands the result to completionListener.
			// Synchronous mode blocks until the server answers and does not use
			// completionListener.
			if (asynchronousTransfer) {
				session.callRemoteMethodAsync("DMSService", (short) 10,
						request.build().toByteArray(), completionListener);
			} else
				session.callRemoteMethod("DMSService", (short) 10, request.build().toByteArray());
		} catch (RemoteException e) {
			// Remote failures and interruption both reach the caller as TransferException.
			throw new TransferException(e);
		} catch (InterruptedException e) {
			throw new TransferException(e);
		}
	}
}
