package de.bravania.client.server.service;

import de.bravania.client.server.ChannelProgressListener;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dienst "core" des Clients, den der Server aufruft. Er nimmt die Fortschrittsmeldungen des Servers
 * entgegen und reicht sie an die {@link ChannelProgressListener} des jeweiligen Kanals weiter.
 * <p>
 * Jede Methode bekommt ein JSON-Objekt (UTF-8) mit {@code channelId} und ihren Werten:
 * {@link #START_PROGRESS} {@code steps}; {@link #SET_PROGRESS} {@code step, description,
 * indeterminate, min, max, value, valueText}; {@link #END_PROGRESS} {@code fault} (Fehlertext,
 * fehlt bei Erfolg).
 */
public class ClientService implements ConnectionSession.ServiceHandler {
	private static final Logger LOG = LoggerFactory.getLogger(ClientService.class);

	public static final short START_PROGRESS = 1;
	public static final short SET_PROGRESS = 2;
	public static final short END_PROGRESS = 3;

	private final Map<Integer, List<ChannelProgressListener>> channels = new ConcurrentHashMap<>();
	private final AtomicInteger nextChannelId = new AtomicInteger();

	/**
	 * Öffnet einen Kanal mit einem Listener.
	 * 
	 * @return die Kanalnummer für den Server
	 */
	public int createNewChannelAndAddListener(ChannelProgressListener listener) {
		return createNewChannelAndAddListeners(List.of(listener));
	}

	/**
	 * Öffnet einen Kanal mit mehreren Listenern.
	 * 
	 * @return die Kanalnummer für den Server
	 */
	public int createNewChannelAndAddListeners(List<ChannelProgressListener> listeners) {
		int channelId = nextChannelId.incrementAndGet();
		channels.put(channelId, new CopyOnWriteArrayList<>(listeners));
		return channelId;
	}

	/** Schließt den Kanal; spätere Meldungen dafür werden verworfen. */
	public void destroyChannel(int channelId) {
		channels.remove(channelId);
	}

	@Override
	public byte[] invoke(short method, byte[] data) throws ServiceException {
		JSONObject call = new JSONObject(new String(data, StandardCharsets.UTF_8));
		int channelId = call.getInt("channelId");
		List<ChannelProgressListener> listeners = channels.get(channelId);
		if (listeners == null) {
			LOG.debug("Fortschritt für unbekannten Kanal {} verworfen", channelId);
			return null;
		}
		for (ChannelProgressListener listener : listeners) {
			switch (method) {
				case START_PROGRESS -> listener.startProgress(channelId, call.getInt("steps"));
				case SET_PROGRESS -> listener.setProgress(channelId, call.getInt("step"), call.optString("description", null),
						call.getBoolean("indeterminate"), call.getLong("min"), call.getLong("max"), call.getLong("value"),
						call.optString("valueText", null));
				case END_PROGRESS -> {
					ChannelProgressListener.ProgressFault fault = null;
					if (call.has("fault")) {
						fault = new ChannelProgressListener.ProgressFault();
						fault.setMessage(call.getString("fault"));
					}
					listener.endProgress(channelId, fault);
				}
				default -> throw new ServiceException("Unbekannte Methode " + method);
			}
		}
		return null;
	}
}
