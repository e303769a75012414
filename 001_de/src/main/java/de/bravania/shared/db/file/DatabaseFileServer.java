package de.bravania.shared.db.file;

import de.bravania.shared.db.Database;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

/**
 * Liest Dateien aus den Tabellen {@code file_header} und {@code file_data}.
 */
public class DatabaseFileServer {

	private final Database database;

	public DatabaseFileServer(Database database) {
		this.database = database;
	}

	/**
	 * Lädt die Datei mit der ID {@code id} (ID in {@code file_header}).
	 *
	 * @throws DatabaseFileException wenn die Datei fehlt oder die Abfrage fehlschlägt
	 */
	public StoredFile loadFile(int id) throws DatabaseFileException {
		try (Connection connection = database.getConnection();
				PreparedStatement statement = connection.prepareStatement(
						"SELECT fd.name, fh.enable_compression, fd.data FROM file_header fh JOIN file_data fd ON fd.id = fh.file_data_id WHERE fh.id = ?")) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (!resultSet.next()) {
					throw new DatabaseFileException("Datei " + id + " ist nicht in der Datenbank vorhanden");
				}
				return new StoredFile(id, resultSet.getString(1), resultSet.getBoolean(2), resultSet.getBytes(3));
			}
		} catch (SQLException ex) {
			throw new DatabaseFileException("Datei " + id + " konnte nicht gelesen werden", ex);
		}
	}

	/**
	 * Eine aus der Datenbank geladene Datei.
	 */
	public static class StoredFile {

		private final int id;

		private final String name;

		private final boolean compressed;

		private final byte[] data;

		StoredFile(int id, String name, boolean compressed, byte[] data) {
			this.id = id;
			this.name = name;
			this.compressed = compressed;
			this.data = data;
		}

		/**
		 * Schreibt den Inhalt nach {@code file} (ersetzt eine vorhandene Datei); gepackte Daten werden
		 * dabei entpackt.
		 *
		 * @throws DatabaseFileException wenn das Schreiben oder Entpacken fehlschlägt
		 */
		public void downloadToFile(Path file) throws DatabaseFileException {
			try (InputStream in = compressed ? new GZIPInputStream(new ByteArrayInputStream(data)) : new ByteArrayInputStream(data)) {
				Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ex) {
				throw new DatabaseFileException("Datei " + id + " (" + name + ") konnte nicht nach " + file + " geschrieben werden", ex);
			}
		}
	}
}
