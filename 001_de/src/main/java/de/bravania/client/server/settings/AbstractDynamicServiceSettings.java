package de.bravania.client.server.settings;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.shared.communication.generic.server.core.ServerCoreServiceConstants;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.Parameter;
import de.fernausoft.commons.FormatException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.comm.endpoint.ServiceException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Einstellungen eines Dienstes, die am Server gespeichert sind (Dienst "core",
 * getConfiguration/setConfiguration) und in einem Dialog bearbeitet werden.
 */
public abstract class AbstractDynamicServiceSettings {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDynamicServiceSettings.class);

	protected final Client client;
	protected final LoginSession loginSession;
	private final String serviceId;

	/**
	 * @param client die laufende Client-Instanz
	 * @param loginSession die aktuelle Session
	 * @param serviceId ID des Dienstes, z.B. "I104"
	 */
	protected AbstractDynamicServiceSettings(Client client, LoginSession loginSession, String serviceId) {
		this.client = client;
		this.loginSession = loginSession;
		this.serviceId = serviceId;
	}

	/**
	 * Zeigt den Einstellungsdialog.
	 * 
	 * @param parent übergeordneter Dialog oder null
	 */
	public abstract void startSettings(StandardDialog parent) throws SettingsException;

	/** @return die Konfiguration, wie sie der Dialog zeigt */
	protected abstract Configuration getConfigFromUI() throws FormatException;

	/**
	 * Wertet die Antwort des Servers auf setConfiguration aus.
	 * 
	 * @param config die gesendete Konfiguration
	 * @param results je Schlüssel ein Objekt {key, result[, message]}
	 */
	protected abstract void handleServerReturn(Configuration config, JSONArray results);

	/**
	 * Lädt die gespeicherte Konfiguration des Dienstes. Schlüssel aus parameters ohne "{company}",
	 * für die nichts gespeichert ist, erhalten den defaultValue ihres {@link Parameter}.
	 * 
	 * @param parameters Interface mit den Schlüsseln des Dienstes
	 */
	protected Configuration loadConfiguration(Class<?> parameters) throws ServiceException, GenericException, IOException {
		GenericRequest request = new GenericRequest(ServerCoreServiceConstants.ServiceName, ServerCoreServiceConstants.GetConfiguration);
		request.put("serviceId", serviceId);
		JSONObject stored = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);

		Configuration config = new Configuration();
		for (String key : stored.keySet()) {
			// Gespeicherte Schlüssel sind bereits aufgelöst, es bleibt kein "{company}" zu ersetzen.
			config.setString(0, key, stored.getString(key));
		}
		for (Field field : parameters.getFields()) {
			Parameter parameter = field.getAnnotation(Parameter.class);
			if (parameter == null) {
				continue;
			}
			String key;
			try {
				key = (String) field.get(null);
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException(ex);
			}
			if (!key.contains("{company}") && config.getString(0, key) == null) {
				config.setString(0, key, parameter.defaultValue());
			}
		}
		LOG.debug("Konfiguration von {} geladen: {} Werte", serviceId, config.getValues().size());
		return config;
	}

	/**
	 * Sendet die Konfiguration aus dem Dialog an den Server und übergibt dessen Antwort an
	 * {@link #handleServerReturn(Configuration, JSONArray)}.
	 */
	protected void uploadConfiguration() throws ServiceException, IOException, GenericException, FormatException {
		Configuration config = getConfigFromUI();
		JSONObject values = new JSONObject();
		for (Map.Entry<String, String> e : config.getValues().entrySet()) {
			values.put(e.getKey(), e.getValue());
		}
		GenericRequest request = new GenericRequest(ServerCoreServiceConstants.ServiceName, ServerCoreServiceConstants.SetConfiguration);
		request.put("serviceId", serviceId);
		request.put("configuration", values);
		JSONObject answer = client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
		LOG.info("Konfiguration von {} gesendet: {} Werte", serviceId, values.length());
		handleServerReturn(config, answer.getJSONArray("results"));
	}
}
