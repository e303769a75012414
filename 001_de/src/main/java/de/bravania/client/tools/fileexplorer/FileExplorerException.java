package de.bravania.client.tools.fileexplorer;

/**
 * The database file explorer could not be opened.
 */
public class FileExplorerException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileExplorerException(String message, Throwable cause) {
		super(message, cause);
	}
}
