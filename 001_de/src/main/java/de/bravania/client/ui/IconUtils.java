package de.bravania.client.ui;

import java.net.URL;

import javax.swing.ImageIcon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lädt Swing-Icons aus dem Klassenpfad.
 */
public final class IconUtils {

	private static final Logger LOG = LoggerFactory.getLogger(IconUtils.class);

	private IconUtils() {
	}

	/**
	 * @param path Pfad im Klassenpfad, z.B. {@code /icons/16x16/actions/dialog-close.png}
	 * @return das Icon oder {@code null}, wenn es den Pfad nicht gibt
	 */
	public static ImageIcon loadIcon(String path) {
		URL url = IconUtils.class.getResource(path);
		if (url == null) {
			LOG.warn("Icon nicht gefunden: " + path);
			return null;
		}
		return new ImageIcon(url);
	}
}
