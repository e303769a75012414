package de.bravania.client.server.datatransfer;

/**
 * Der Datentransfer konnte nicht gestartet werden.
 */
public class TransferException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransferException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
