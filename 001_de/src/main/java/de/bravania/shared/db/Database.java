package de.bravania.shared.db;

import de.bravania.shared.db.file.DatabaseFileServer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zugang zur PostgreSQL-Datenbank des Clients (Einstellungen {@code db.url}, {@code db.user},
 * {@code db.password}).
 */
public class Database {

	private static final Logger LOG = LoggerFactory.getLogger(Database.class);

	private final String url;

	private final String user;

	private final String password;

	private final DatabaseFileServer fileServer = new DatabaseFileServer(this);

	public Database(Properties settings) {
		this.url = settings.getProperty("db.url");
		this.user = settings.getProperty("db.user");
		this.password = settings.getProperty("db.password");
	}

	/**
	 * @return eine neue Verbindung mit abgeschaltetem Autocommit; der Aufrufer schließt sie
	 */
	public Connection getConnection() throws SQLException {
		Connection connection = DriverManager.getConnection(url, user, password);
		connection.setAutoCommit(false);
		return connection;
	}

	/**
	 * Schließt die Verbindung; {@code null} und Fehler beim Schließen werden übergangen.
	 */
	public void closeResources(Connection connection) {
		if (connection == null) {
			return;
		}
		try {
			connection.close();
		} catch (SQLException ex) {
			LOG.warn("Datenbankverbindung konnte nicht geschlossen werden", ex);
		}
	}

	/**
	 * @return der Zugang zu den in der Datenbank gespeicherten Dateien
	 */
	public DatabaseFileServer getFileServer() {
		return fileServer;
	}
}
