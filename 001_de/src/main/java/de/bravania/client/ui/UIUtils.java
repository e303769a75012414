package de.bravania.client.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

/**
 * Hilfsmethoden für Swing-Oberflächen.
 */
public final class UIUtils {

	private UIUtils() {
	}

	/**
	 * Zeigt eine Meldung mit OK-Schaltfläche.
	 *
	 * @param type 1 Fehler, 2 Information, 3 Warnung
	 */
	public static void showMessageDialog(Component parent, String message, String title, int type) {
		JOptionPane.showMessageDialog(parent, message, title, messageType(type));
	}

	/**
	 * Fragt nach einer Bestätigung: Schaltflächen {@code okText} und "Abbrechen".
	 *
	 * @param type 1 Fehler, 2 Information, 3 Warnung
	 * @param options Schaltflächen der Rückfrage (die Aufrufer nutzen nur 4: Bestätigen/Abbrechen)
	 * @return 1, wenn {@code okText} gewählt wurde, sonst 0
	 */
	public static int showConfirmDialog(Component parent, String message, String title, String okText, int type, int options) {
		Object[] buttons = { okText, "Abbrechen" };
		int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.OK_CANCEL_OPTION, messageType(type), null, buttons, buttons[1]);
		return choice == 0 ? 1 : 0;
	}

	private static int messageType(int type) {
		switch (type) {
		case 1:
			return JOptionPane.ERROR_MESSAGE;
		case 2:
			return JOptionPane.INFORMATION_MESSAGE;
		case 3:
			return JOptionPane.WARNING_MESSAGE;
		default:
			return JOptionPane.PLAIN_MESSAGE;
		}
	}

	/**
	 * Escape schickt dem Dialog ein WINDOW_CLOSING, so dass seine Schließen-Listener laufen.
	 */
	public static void installEscapeCloseOperation(final JDialog dialog) {
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "dialog-escape-close");
		dialog.getRootPane().getActionMap().put("dialog-escape-close", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}
		});
	}

	/**
	 * Setzt die Spalte {@code column} fest auf {@code width} Pixel.
	 */
	public static void adjustFixedTableColumnWidth(JTable table, int column, int width) {
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		tableColumn.setMinWidth(width);
		tableColumn.setMaxWidth(width);
		tableColumn.setPreferredWidth(width);
	}

	/**
	 * Holt das Fenster nach vorn (ein minimierter Rahmen wird wiederhergestellt).
	 */
	public static void bringToFront(Window window) {
		if (window instanceof Frame frame && (frame.getExtendedState() & Frame.ICONIFIED) != 0) {
			frame.setExtendedState(frame.getExtendedState() & ~Frame.ICONIFIED);
		}
		window.setVisible(true);
		window.toFront();
		window.requestFocus();
	}

	/**
	 * Rollt an den Anfang, sobald die laufenden Änderungen ausgelegt sind.
	 */
	public static void scrollToTop(JScrollPane scrollPane) {
		SwingUtilities.invokeLater(() -> {
			JScrollBar bar = scrollPane.getVerticalScrollBar();
			bar.setValue(bar.getMinimum());
		});
	}
}
