/*
 * Wraps the caller's node in a JavaFX scene whose root is a BorderPane: the node fills the centre
 * and a bold header label with a bottom border sits on top, hidden until a non-null title is set.
 */
package de.bravania.client.ui.dialog;

import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;

/**
 * JavaFX-Szene mit Kopfzeile über dem eigentlichen Inhalt.
 */
public class StandardScene extends Scene {

	private final Label header = new Label();

	public StandardScene(Parent root, double width, double height) {
		super(new BorderPane(), width, height);
		BorderPane frame = (BorderPane) getRoot();
		header.setStyle("-fx-font-weight: bold; -fx-font-size: 1.2em; -fx-border-color: #c0c0c0; -fx-border-width: 0 0 1 0;");
		header.setPadding(new Insets(8.0, 10.0, 8.0, 10.0));
		header.setMaxWidth(Double.MAX_VALUE);
		header.setVisible(false);
		header.setManaged(false);
		frame.setTop(header);
		frame.setCenter(root);
	}

	/**
	 * Setzt die Kopfzeile über dem Inhalt.
	 */
	public void setHeaderTitle(String title) {
		header.setText(title);
		header.setVisible(title != null);
		// Invisible alone would still reserve the header's height; unmanaged removes it from the
		// layout.
		header.setManaged(title != null);
	}
}
