package de.bravania.client.server.settings;

/**
 * Die Einstellungen eines Dienstes konnten nicht angezeigt werden.
 */
public class SettingsException extends Exception {

	private static final long serialVersionUID = 1L;

	public SettingsException(Throwable cause) {
		super(cause);
	}
}
