// Stand-in for the fernausoft commons library (not available): AbstractStringBasedConfig with the
// calls the client makes on it.
package de.fernausoft.commons.config;

import java.awt.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Einstellungen als Schlüssel/Wert-Texte. Unterklassen legen fest, wo die Werte liegen; die
 * öffentlichen Aufrufe protokollieren einen {@link ConfigException} und arbeiten weiter.
 */
public abstract class AbstractStringBasedConfig {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractStringBasedConfig.class);

	/**
	 * @return Wert zu {@code key} oder {@code null}, wenn keiner vorhanden ist
	 */
	protected abstract String getProperty(String key) throws ConfigException;

	/**
	 * @return vorheriger Wert zu {@code key}
	 */
	protected abstract String setProperty(String key, String value) throws ConfigException;

	/**
	 * @return vorheriger Wert zu {@code key} oder {@code null}, wenn keiner vorhanden war
	 */
	protected abstract String deleteProperty(String key) throws ConfigException;

	/**
	 * @return Wert zu {@code key}; {@code null}, wenn keiner vorhanden ist oder das Lesen fehlschlug
	 */
	public String getString(String key) {
		try {
			return getProperty(key);
		} catch (ConfigException ex) {
			LOG.error("Einstellung '" + key + "' konnte nicht gelesen werden", ex);
			return null;
		}
	}

	/**
	 * Setzt {@code key} auf {@code value}; {@code null} löscht den Wert.
	 */
	public void setString(String key, String value) {
		try {
			if (value == null) {
				deleteProperty(key);
			} else {
				setProperty(key, value);
			}
		} catch (ConfigException ex) {
			LOG.error("Einstellung '" + key + "' konnte nicht gespeichert werden", ex);
		}
	}

	/**
	 * @return die als "Breite,Höhe" gespeicherte Größe oder {@code defaultValue}, wenn keine (lesbare)
	 *         vorhanden ist
	 */
	public Dimension getDimension(String key, Dimension defaultValue) {
		String value = getString(key);
		if (value == null) {
			return defaultValue;
		}
		String[] parts = value.split(",");
		try {
			return new Dimension(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
		} catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
			LOG.warn("Einstellung '" + key + "' ist keine Größe: " + value);
			return defaultValue;
		}
	}

	/**
	 * Speichert {@code value} als "Breite,Höhe".
	 */
	public void setDimension(String key, Dimension value) {
		setString(key, value.width + "," + value.height);
	}
}
