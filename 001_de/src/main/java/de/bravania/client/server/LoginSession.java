package de.bravania.client.server;

import de.bravania.shared.dto.UserDto;
import de.fernausoft.commons.config.AbstractStringBasedConfig;

/**
 * Die Anmeldung eines Mitarbeiters mit seinen Benutzereinstellungen.
 */
public class LoginSession {

	private final UserDto user;

	private final AbstractStringBasedConfig config;

	private volatile boolean open = true;

	/**
	 * @param user angemeldeter Mitarbeiter
	 * @param config Benutzereinstellungen (beim Start eine {@link de.bravania.shared.db.DatabaseUserConfig})
	 */
	public LoginSession(UserDto user, AbstractStringBasedConfig config) {
		this.user = user;
		this.config = config;
	}

	public AbstractStringBasedConfig getConfig() {
		return config;
	}

	public UserDto getUser() {
		return user;
	}

	/**
	 * @return {@code true}, bis {@link #close()} gerufen wurde
	 */
	public boolean isOpen() {
		return open;
	}

	public void close() {
		open = false;
	}
}
