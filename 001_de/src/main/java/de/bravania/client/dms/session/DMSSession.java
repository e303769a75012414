package de.bravania.client.dms.session;

import de.bravania.client.server.LoginSession;
import de.bravania.shared.dto.UserDto;

/**
 * Eine laufende Sitzung im DMS.
 */
public class DMSSession {

	private final LoginSession loginSession;

	public DMSSession(LoginSession loginSession) {
		this.loginSession = loginSession;
	}

	public LoginSession getLoginSession() {
		return loginSession;
	}

	/**
	 * @return der Mitarbeiter der Anmeldung
	 */
	public UserDto getUser() {
		return loginSession.getUser();
	}
}
