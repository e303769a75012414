package de.bravania.share;

import de.bravania.client.ui.UIUtils;

import java.awt.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Meldet unerwartete Fehler: protokolliert sie und zeigt sie dem Nutzer.
 */
public final class ExceptionHandler {

	private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandler.class);

	private ExceptionHandler() {
	}

	public static void showUnexpectedErrordialog(Component parent, Throwable throwable) {
		showUnexpectedErrordialog(parent, throwable, null, null);
	}

	/**
	 * @param details zusätzliche Angaben für das Protokoll und die Meldung, oder {@code null}
	 * @param message Text der Meldung, oder {@code null} für einen allgemeinen Text
	 */
	public static void showUnexpectedErrordialog(Component parent, Throwable throwable, String details, String message) {
		String text = message != null ? message : "Ein unerwarteter Fehler ist aufgetreten";
		LOG.error(text + (details != null ? " (" + details + ")" : ""), throwable);
		StringBuilder shown = new StringBuilder(text);
		if (details != null) {
			shown.append("\n").append(details);
		}
		if (throwable != null) {
			shown.append("\n\n").append(throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage() : throwable.getClass().getName());
		}
		UIUtils.showMessageDialog(parent, shown.toString(), "Fehler", 1);
	}
}
