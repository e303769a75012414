package de.bravania.client.ui;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Das JavaFX-Toolkit des Clients: wird beim Start einmal gestartet und bleibt offen, auch wenn kein
 * JavaFX-Fenster mehr offen ist.
 */
public final class ClientJavaFx {

	private static final Logger LOG = LoggerFactory.getLogger(ClientJavaFx.class);

	private static volatile boolean available;

	private static boolean started;

	private ClientJavaFx() {
	}

	/**
	 * Startet das Toolkit; nur der erste Aufruf versucht es.
	 *
	 * @return ob JavaFX verfügbar ist
	 */
	public static synchronized boolean start() {
		if (!started) {
			started = true;
			try {
				Platform.startup(() -> {
				});
				Platform.setImplicitExit(false);
				available = true;
			} catch (Throwable ex) {
				LOG.error("JavaFX konnte nicht gestartet werden", ex);
			}
		}
		return available;
	}

	/**
	 * @return ob das Toolkit gestartet wurde
	 */
	public static boolean isAvailable() {
		return available;
	}

	/**
	 * Führt {@code action} im JavaFX-Thread aus.
	 *
	 * @return erfüllt nach der Aktion, mit deren Fehler wenn sie wirft
	 */
	public static CompletableFuture<Void> run(Runnable action) {
		CompletableFuture<Void> result = new CompletableFuture<>();
		try {
			Platform.runLater(() -> {
				try {
					action.run();
					result.complete(null);
				} catch (Throwable ex) {
					result.completeExceptionally(ex);
				}
			});
		} catch (IllegalStateException ex) {
			result.completeExceptionally(ex);
		}
		return result;
	}
}
