/*
 * Builds a dialog whose content pane is a border-layout panel: a bold header label in the north, a
 * replaceable main component in the centre and a replaceable button panel in the south. The header
 * stays hidden until a non-null title is set. The centre and south setters each remove the
 * component added before, so they can be called again in any order.
 */
package de.bravania.client.ui.dialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * Dialog mit Kopfzeile, Hauptbereich und Schaltflächenleiste.
 */
public class StandardDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final JLabel header = new JLabel();

	private final JPanel content = new JPanel(new BorderLayout());

	private JComponent mainComponent;

	private ButtonPanel buttonPanel;

	public StandardDialog(Dialog owner) {
		super(owner);
		// The default label font, made bold and 2 points larger; for example, 12 becomes 14.
		header.setFont(header.getFont().deriveFont(Font.BOLD, header.getFont().getSize2D() + 2f));
		// A one-pixel bottom rule in the separator colour, with 8 pixels of padding above and
		// below the text and 10 pixels at the sides.
		header.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")),
				BorderFactory.createEmptyBorder(8, 10, 8, 10)));
		header.setVisible(false);
		content.add(header, BorderLayout.NORTH);
		setContentPane(content);
	}

	/**
	 * Setzt die Kopfzeile über dem Hauptbereich.
	 */
	public void setHeaderTitle(String title) {
		header.setText(title);
		// A null title hides the label, and BorderLayout skips invisible children, so the north
		// region then takes no height.
		header.setVisible(title != null);
	}

	/**
	 * Setzt die Komponente in der Mitte des Dialogs.
	 */
	public void setMainComponent(JComponent component) {
		if (mainComponent != null) {
			// Adding to CENTER alone would leave the old component as a child of the panel.
			content.remove(mainComponent);
		}
		mainComponent = component;
		content.add(component, BorderLayout.CENTER);
		// Starts a new layout pass so that a swap also shows in a dialog that is already
		// displayed.
		content.revalidate();
	}

	/**
	 * Setzt die Schaltflächenleiste am unteren Rand.
	 */
	public void setButtonPanel(ButtonPanel panel) {
		if (buttonPanel != null) {
			content.remove(buttonPanel);
		}
		buttonPanel = panel;
		content.add(panel, BorderLayout.SOUTH);
		content.revalidate();
	}
}
