/*
 * A single entry in the notification bar: an icon on the left, the bold title above the caller's
 * content in the middle, and a close button on the right that stays hidden until
 * setCloseable(true). Closing, whether from the button or from the one-shot timer, stops the timer
 * and asks the engine to remove the panel.
 */
package de.bravania.client.notification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Eine Benachrichtigung in der Leiste der {@link NotificationEngine}. Nur im Event-Dispatch-Thread
 * ändern.
 */
public class Notification {

	/** Millisekunden bis zum Schließen bei einem negativen Schließ-Timer */
	private static final int DEFAULT_CLOSE_DELAY = 5000;

	private final NotificationEngine engine;

	private final JPanel panel = new JPanel(new BorderLayout(8, 0));

	private final JLabel iconLabel = new JLabel();

	private final JButton closeButton = new JButton("\u00d7");

	/**
	 * Null while no timer is pending; every call to setCloseTimer replaces it.
	 */
	private Timer closeTimer;

	Notification(NotificationEngine engine, String title, JComponent content) {
		this.engine = engine;
		panel.setBackground(new Color(0xFF, 0xF8, 0xDC));
		// A gray one-pixel line along the bottom separates stacked notifications, with 4 pixels of
		// padding above and below and 8 on each side.
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY),
				BorderFactory.createEmptyBorder(4, 8, 4, 8)));
		JLabel titleLabel = new JLabel(title);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
		JPanel center = new JPanel(new BorderLayout(0, 2));
		center.setOpaque(false);
		center.add(titleLabel, BorderLayout.NORTH);
		center.add(content, BorderLayout.CENTER);
		closeButton.setToolTipText("Schließen");
		closeButton.setVisible(false);
		closeButton.addActionListener(e -> close());
		panel.add(iconLabel, BorderLayout.WEST);
		panel.add(center, BorderLayout.CENTER);
		panel.add(closeButton, BorderLayout.EAST);
	}

	JComponent getComponent() {
		return panel;
	}

	public void setIcon(Icon icon) {
		iconLabel.setIcon(icon);
	}

	/**
	 * @param closeable {@code true} zeigt eine Schaltfläche zum Schließen
	 */
	public void setCloseable(boolean closeable) {
		closeButton.setVisible(closeable);
	}

	/**
	 * @param seconds 0: bleibt stehen; kleiner 0: schließt nach einigen Sekunden; größer 0: schließt
	 *            nach so vielen Sekunden
	 */
	public void setCloseTimer(int seconds) {
		// Stopping the previous timer first leaves at most one pending close.
		if (closeTimer != null) {
			closeTimer.stop();
			closeTimer = null;
		}
		if (seconds == 0) {
			return;
		}
		// For example, -1 gives the default 5000 ms and 3 gives 3000 ms.
		closeTimer = new Timer(seconds < 0 ? DEFAULT_CLOSE_DELAY : seconds * 1000, e -> close());
		// Fires only once, so close runs a single time per timer.
		closeTimer.setRepeats(false);
		closeTimer.start();
	}

	/**
	 * Runs from the button or the Swing timer, and both fire on the event thread, which is where
	 * the engine's bar is changed.
	 */
	private void close() {
		if (closeTimer != null) {
			closeTimer.stop();
		}
		engine.remove(this);
	}
}
