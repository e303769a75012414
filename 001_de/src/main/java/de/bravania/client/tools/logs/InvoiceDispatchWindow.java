package de.bravania.client.tools.logs;

import de.bravania.client.Client;
import de.bravania.client.server.LoginSession;
import de.bravania.client.ui.ClientJavaFx;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.StandardScene;

import javax.swing.SwingUtilities;

import javafx.geometry.Insets;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Opens the invoice dispatch overview in its own window. */
public final class InvoiceDispatchWindow {
	private static final Logger LOG = LoggerFactory.getLogger(InvoiceDispatchWindow.class);
	private static final String TITLE = "Rechnungsversand";

	private InvoiceDispatchWindow() {
	}

	/**
	 * Shows the overview on the JavaFX thread. It loads the current period once shown and stops its
	 * work when hidden; it works only while {@code loginSession} is open.
	 */
	public static void show(Client client, LoginSession loginSession) {
		if (!ClientJavaFx.isAvailable()) {
			showError("Für den Rechnungsversand muss der Client mit JavaFX gestartet werden.");
			return;
		}
		ClientJavaFx.run(() -> {
			Stage stage = new Stage();
			InvoiceDispatchPane pane = new InvoiceDispatchPane(stage,
					new InvoiceDispatchStore(client.getDatabaseEngine()), loginSession::isOpen);
			pane.setPadding(new Insets(10));
			StandardScene scene = new StandardScene(pane, 1400, 860);
			scene.setHeaderTitle(TITLE);
			stage.setTitle(TITLE);
			stage.setScene(scene);
			stage.setOnShown(event -> pane.reload());
			stage.setOnHidden(event -> pane.stop());
			stage.show();
		}).exceptionally(failure -> {
			LOG.error("Rechnungsversand konnte nicht geöffnet werden", failure);
			showError("Der Rechnungsversand konnte nicht geöffnet werden. Details stehen im Client-Log.");
			return null;
		});
	}

	/** Uses Swing because this message must also appear when JavaFX is not available; type 1 is an error. */
	private static void showError(String message) {
		SwingUtilities.invokeLater(() -> UIUtils.showMessageDialog(null, message, TITLE, 1));
	}
}
