package de.bravania.shared.config;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Schlüssel/Wert-Paare der Konfiguration eines Dienstes. "{company}" in einem Schlüssel wird durch
 * die Firmennummer ersetzt, "company[{company}].enabled" ist für Firma 2 also
 * "company[2].enabled".
 */
public class Configuration {

	private static final String COMPANY_PLACEHOLDER = "{company}";

	private final Map<String, String> values = new LinkedHashMap<>();

	/** Erzeugt eine leere Konfiguration. */
	public Configuration() {
	}

	/**
	 * Erzeugt eine Kopie.
	 * 
	 * @param other die zu kopierende Konfiguration; null ergibt eine leere
	 */
	public Configuration(Configuration other) {
		if (other != null) {
			values.putAll(other.values);
		}
	}

	/** @return der Wert oder null, wenn keiner gesetzt ist */
	public String getString(int company, String key) {
		return values.get(resolve(company, key));
	}

	public void setString(int company, String key, String value) {
		values.put(resolve(company, key), value);
	}

	/** @return der Wert als boolean oder defaultValue, wenn keiner gesetzt ist */
	public boolean getBoolean(int company, String key, boolean defaultValue) {
		String value = getString(company, key);
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	public void setBoolean(int company, String key, boolean value) {
		setString(company, key, Boolean.toString(value));
	}

	/** @return alle Paare mit aufgelösten Schlüsseln, nicht änderbar */
	public Map<String, String> getValues() {
		return Collections.unmodifiableMap(values);
	}

	private static String resolve(int company, String key) {
		return key.replace(COMPANY_PLACEHOLDER, Integer.toString(company));
	}
}
