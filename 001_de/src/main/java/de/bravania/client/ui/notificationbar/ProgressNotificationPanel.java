/*
 * Stacks a description label above a progress bar that paints its own text, with a 4-pixel gap
 * between them; callers fill both through the getters.
 */
package de.bravania.client.ui.notificationbar;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Inhalt einer Benachrichtigung mit Beschreibung und Fortschrittsbalken.
 */
public class ProgressNotificationPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * A single space instead of empty text keeps the label one line high before any description is
	 * set.
	 */
	private final JLabel descriptionLabel = new JLabel(" ");

	private final JProgressBar progressBar = new JProgressBar();

	public ProgressNotificationPanel() {
		super(new BorderLayout(0, 4));
		// Transparent, so the background of the surrounding container shows through.
		setOpaque(false);
		progressBar.setStringPainted(true);
		add(descriptionLabel, BorderLayout.NORTH);
		add(progressBar, BorderLayout.CENTER);
	}

	/**
	 * @return der Fortschrittsbalken (mit Text)
	 */
	public JProgressBar getProgressBar() {
		return progressBar;
	}

	public JLabel getDescriptionLabel() {
		return descriptionLabel;
	}
}
