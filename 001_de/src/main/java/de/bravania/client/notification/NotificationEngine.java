package de.bravania.client.notification;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Verwaltet die Benachrichtigungsleiste des Hauptfensters.
 */
public class NotificationEngine {

	/** Art einer Benachrichtigung */
	public enum NotificationType {
		Information
	}

	private final JPanel bar = new JPanel();

	public NotificationEngine() {
		bar.setLayout(new BoxLayout(bar, BoxLayout.Y_AXIS));
	}

	/**
	 * @return die Leiste, die das Hauptfenster zeigt
	 */
	public JComponent getNotificationBar() {
		return bar;
	}

	/**
	 * Fügt der Leiste eine Benachrichtigung hinzu (im Event-Dispatch-Thread).
	 *
	 * @param closeTimer siehe {@link Notification#setCloseTimer(int)}
	 * @param closeable siehe {@link Notification#setCloseable(boolean)}
	 * @param visible ob die Benachrichtigung sichtbar ist
	 * @return die neue Benachrichtigung
	 */
	public Notification addNotification(NotificationType type, String title, JComponent content, int closeTimer, boolean closeable, boolean visible) {
		Notification notification = new Notification(this, title, content);
		runOnEventThread(() -> {
			notification.setCloseable(closeable);
			notification.setCloseTimer(closeTimer);
			notification.getComponent().setVisible(visible);
			bar.add(notification.getComponent());
			bar.revalidate();
			bar.repaint();
		});
		return notification;
	}

	void remove(Notification notification) {
		bar.remove(notification.getComponent());
		bar.revalidate();
		bar.repaint();
	}

	private static void runOnEventThread(Runnable action) {
		if (SwingUtilities.isEventDispatchThread()) {
			action.run();
		} else {
			SwingUtilities.invokeLater(action);
		}
	}
}
