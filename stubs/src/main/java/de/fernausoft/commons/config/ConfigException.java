// Stand-in for the fernausoft commons library (not available): ConfigException as DatabaseUserConfig uses it.
package de.fernausoft.commons.config;

/**
 * Fehler beim Lesen, Schreiben oder Löschen eines Einstellungswertes.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
