package de.bravania.shared.db.file;

/**
 * Fehler beim Lesen oder Schreiben einer in der Datenbank gespeicherten Datei.
 */
public class DatabaseFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseFileException(String message) {
		super(message);
	}

	public DatabaseFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
