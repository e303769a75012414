/*
 * Supplies test settings and a rebuilt PostgreSQL test database. settings() returns new Properties
 * with connection values, two new temporary directories and client identity values.
 * freshDatabase() reads db.user and db.password from those settings, creates the database on the
 * local server when it is missing, rebuilds the public schema from a classpath script and seeds
 * two companies.
 */
package de.bravania;

import de.bravania.shared.db.Database;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Einstellungen und frische Datenbank {@code dmsclient_test} für Tests.
 */
public final class TestEnvironment {

	private static final String SERVER_URL = "jdbc:postgresql://127.0.0.1:5432/";

	private static final String DATABASE = "dmsclient_test";

	private TestEnvironment() {
	}

	/**
	 * @return Einstellungen für Tests, mit neuen temporären Ordnern für {@code kfz3000.path} und
	 *         {@code standin.data}
	 */
	public static Properties settings() {
		Properties settings = new Properties();
		settings.setProperty("db.url", SERVER_URL + DATABASE);
		settings.setProperty("db.user", "postgres");
		settings.setProperty("db.password", "");
		try {
			// Each call creates new temporary directories, so separate settings() calls never
			// share files.
			settings.setProperty("kfz3000.path", Files.createTempDirectory("kfz3000").toString());
			settings.setProperty("standin.data", Files.createTempDirectory("standin").toString());
		} catch (IOException ex) {
			throw new UncheckedIOException(ex);
		}
		settings.setProperty("server.host", "127.0.0.1");
		// DataTransfererTest overwrites this with the port that its started server reports.
		settings.setProperty("server.port", "0");
		settings.setProperty("company", "1");
		settings.setProperty("employee.id", "1");
		settings.setProperty("employee.name", "Test Mitarbeiter");
		settings.setProperty("employee.internal-admin", "false");
		return settings;
	}

	/**
	 * Legt {@code dmsclient_test} an, wenn es fehlt, baut das Schema {@code public} aus
	 * {@code /sql/schema.sql} neu, trägt die Firmen 1 und 2 ein und gibt die Datenbank zurück.
	 * Fehler kommen als {@link IllegalStateException}.
	 */
	public static Database freshDatabase(Properties settings) {
		try {
			return createFreshDatabase(settings);
		} catch (SQLException | IOException ex) {
			throw new IllegalStateException("Testdatenbank konnte nicht angelegt werden", ex);
		}
	}

	private static Database createFreshDatabase(Properties settings) throws SQLException, IOException {
		String user = settings.getProperty("db.user");
		String password = settings.getProperty("db.password");
		// The existence check connects to the postgres database, because a connection to the test
		// database would fail while that database does not exist.
		try (Connection connection = DriverManager.getConnection(SERVER_URL + "postgres", user, password);
				PreparedStatement exists = connection.prepareStatement("SELECT 1 FROM pg_database WHERE datname = ?")) {
			exists.setString(1, DATABASE);
			try (ResultSet resultSet = exists.executeQuery()) {
				if (!resultSet.next()) {
					try (Statement create = connection.createStatement()) {
						// CREATE DATABASE takes no bind parameters, so the fixed name is
						// concatenated into the statement.
						create.execute("CREATE DATABASE " + DATABASE);
					}
				}
			}
		}

		String schema;
		try (InputStream in = TestEnvironment.class.getResourceAsStream("/sql/schema.sql")) {
			schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Database database = new Database(settings);
		try (Connection connection = database.getConnection()) {
			try (Statement statement = connection.createStatement()) {
				// CASCADE also drops every table left by earlier runs, so the schema afterwards
				// comes only from the script.
				statement.execute("DROP SCHEMA public CASCADE");
				statement.execute("CREATE SCHEMA public");
				statement.execute(schema);
			}
			try (PreparedStatement insert = connection.prepareStatement("INSERT INTO company (company_code, name) VALUES (?, ?)")) {
				insert.setInt(1, 1);
				insert.setString(2, "Autohaus Eins");
				insert.executeUpdate();
				insert.setInt(1, 2);
				insert.setString(2, "Autohaus Zwei");
				insert.executeUpdate();
			}
			// Database.getConnection turns autocommit off, so without this commit neither the
			// schema rebuild nor the seeded rows would be committed.
			connection.commit();
		}
		return database;
	}
}
