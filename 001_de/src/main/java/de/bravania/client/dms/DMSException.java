package de.bravania.client.dms;

/**
 * Fehler bei einer Abfrage des DMS.
 */
public class DMSException extends Exception {

	private static final long serialVersionUID = 1L;

	public DMSException(String message, Throwable cause) {
		super(message, cause);
	}
}
