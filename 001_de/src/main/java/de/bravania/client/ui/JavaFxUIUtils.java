/*
 * Static helpers for JavaFX screens: loading a classpath image into an ImageView, and giving a
 * text control a context menu with cut, copy, paste and select all. The class holds no state
 * besides its logger, and the private constructor blocks instances.
 */
package de.bravania.client.ui;

import java.net.URL;

import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hilfsmethoden für JavaFX-Oberflächen.
 */
public final class JavaFxUIUtils {

	private static final Logger LOG = LoggerFactory.getLogger(JavaFxUIUtils.class);

	private JavaFxUIUtils() {
	}

	/**
	 * @param path Pfad im Klassenpfad
	 * @return das Bild; ohne Bild, wenn es den Pfad nicht gibt
	 */
	public static ImageView loadIcon(String path) {
		// As with Class.getResource, the path resolves against this class's package unless it
		// starts with "/".
		URL url = JavaFxUIUtils.class.getResource(path);
		if (url == null) {
			LOG.warn("Icon nicht gefunden: " + path);
			// A missing resource gives an empty ImageView instead of null, so callers can use the
			// result as a graphic without a null check; only a warning is logged.
			return new ImageView();
		}
		// Image takes a URL string; toExternalForm supplies one, which also works for resources
		// inside a jar.
		return new ImageView(new Image(url.toExternalForm()));
	}

	/**
	 * Setzt das Kontextmenü Ausschneiden, Kopieren, Einfügen, Alles auswählen.
	 */
	public static void installStandardRightClickMenu(TextInputControl control) {
		MenuItem cut = new MenuItem("Ausschneiden");
		cut.setOnAction(_ -> control.cut());
		MenuItem copy = new MenuItem("Kopieren");
		copy.setOnAction(_ -> control.copy());
		MenuItem paste = new MenuItem("Einfügen");
		paste.setOnAction(_ -> control.paste());
		MenuItem selectAll = new MenuItem("Alles auswählen");
		selectAll.setOnAction(_ -> control.selectAll());
		// Replaces any context menu already set on the control.
		control.setContextMenu(new ContextMenu(cut, copy, paste, new SeparatorMenuItem(), selectAll));
	}
}
