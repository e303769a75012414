/*
 * Checks DatabaseUserConfig, which keeps settings in the user_property table per employee, company
 * and host name. Each test starts from a fresh database. rows() reads the table in id order as
 * "employee|company|host|key|value" lines, so each assertion sees exactly which rows exist.
 */
package de.bravania.shared.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.bravania.TestEnvironment;
import de.bravania.client.Client;
import de.fernausoft.commons.config.AbstractStringBasedConfig;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseUserConfigTest {

	private Properties settings;

	private Database database;

	@BeforeEach
	void setUp() {
		settings = TestEnvironment.settings();
		database = TestEnvironment.freshDatabase(settings);
	}

	@Test
	void valueWrittenThroughTheLoginSessionIsStoredAndReadAfterRestart() throws Exception {
		// The login session's config writes employee 1, company 1 and the local host name; a
		// second Client then reads the value back, as after a restart.
		loginConfig().setString("tools.test.last-path", "/home/a");

		assertEquals(List.of("1|1|" + InetAddress.getLocalHost().getHostName() + "|tools.test.last-path|/home/a"), rows());
		assertEquals("/home/a", loginConfig().getString("tools.test.last-path"));
	}

	@Test
	void updateKeepsTheRowAndDeleteRemovesIt() throws Exception {
		AbstractStringBasedConfig config = new DatabaseUserConfig(database, 1, 1, "host-a");
		config.setString("key", "first");
		// Writing the same key a second time updates the one row instead of adding another.
		config.setString("key", "second");

		assertEquals(List.of("1|1|host-a|key|second"), rows());
		assertEquals("second", config.getString("key"));

		// A null value goes through deleteProperty, which removes the row, and reads then give
		// null.
		config.setString("key", null);

		assertEquals(List.of(), rows());
		assertNull(config.getString("key"));
	}

	@Test
	void nullHostnameHasItsOwnValues() throws Exception {
		// A null host is a scope of its own: its two writes share one row, and host-a keeps a
		// separate row.
		AbstractStringBasedConfig withoutHost = new DatabaseUserConfig(database, 1, 1, null);
		AbstractStringBasedConfig withHost = new DatabaseUserConfig(database, 1, 1, "host-a");
		withoutHost.setString("key", "none");
		withoutHost.setString("key", "none-2");
		withHost.setString("key", "a");

		assertEquals(List.of("1|1|null|key|none-2", "1|1|host-a|key|a"), rows());
		assertEquals("none-2", withoutHost.getString("key"));
		assertEquals("a", withHost.getString("key"));
	}

	private AbstractStringBasedConfig loginConfig() throws Exception {
		return new Client(settings).getDMSEnvironment().getRunningSessions().get(0).getLoginSession().getConfig();
	}

	private List<String> rows() throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT employee_id, company_code, hostname, property_key, property_value FROM user_property ORDER BY id");
				ResultSet resultSet = statement.executeQuery()) {
			while (resultSet.next()) {
				// getString gives null for an SQL NULL host, and the concatenation prints it as
				// "null".
				rows.add(resultSet.getInt(1) + "|" + resultSet.getInt(2) + "|" + resultSet.getString(3) + "|" + resultSet.getString(4) + "|"
						+ resultSet.getString(5));
			}
		}
		return rows;
	}
}
