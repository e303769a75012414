package de.bravania.client.server.service;

import de.bravania.client.server.LoginSession;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.RemoteException;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sendet {@link GenericRequest}s an den Dienst {@link #SERVICE_NAME} des Servers. Die Anfrage geht
 * als JSON {target, method, params, employeeId}; die Antwort ist {result} oder {errorCode, message}.
 */
public class GenericService {
	private static final Logger LOG = LoggerFactory.getLogger(GenericService.class);

	public static final String SERVICE_NAME = "Generic";
	public static final short SEND_MESSAGE_WITH_RETURN = 1;

	private final ConnectionSession session;

	public GenericService(ConnectionSession session) {
		this.session = session;
	}

	/**
	 * Sendet die Anfrage und wartet auf die Antwort.
	 * 
	 * @param loginSession Anmeldung, für die angefragt wird
	 * @param request die Anfrage
	 * @return das Ergebnis (result) der Antwort
	 * @throws GenericException mit dem ErrorCode einer Fehlerantwort, oder mit der
	 *           RemoteException/InterruptedException als Ursache
	 */
	public JSONObject sendMessageWithReturn(LoginSession loginSession, GenericRequest request) throws GenericException {
		JSONObject message = request.toJSON().put("employeeId", loginSession.getUser().getEmployeeId());
		byte[] answerData;
		try {
			answerData = session.callRemoteMethod(SERVICE_NAME, SEND_MESSAGE_WITH_RETURN, message.toString().getBytes(StandardCharsets.UTF_8));
		} catch (RemoteException | InterruptedException e) {
			throw new GenericException(e);
		}
		JSONObject answer = new JSONObject(new String(answerData, StandardCharsets.UTF_8));
		if (answer.has("errorCode")) {
			LOG.warn("{}/{}: {} {}", request.getTarget(), request.getMethod(), answer.getString("errorCode"), answer.optString("message"));
			throw new GenericException(ErrorCode.valueOf(answer.getString("errorCode")), answer.optString("message", null));
		}
		return answer.getJSONObject("result");
	}
}
