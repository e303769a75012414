package de.bravania.client.ui.dialog;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Schaltflächenleiste am unteren Rand eines {@link StandardDialog}. Beide Schaltflächen sind
 * unsichtbar, bis sie sichtbar gemacht werden.
 */
public class ButtonPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JButton button1 = new JButton();

	private final JButton button2 = new JButton();

	public ButtonPanel() {
		super(new FlowLayout(FlowLayout.RIGHT));
		button1.setVisible(false);
		button2.setVisible(false);
		add(button1);
		add(button2);
	}

	public JButton getButton1() {
		return button1;
	}

	public JButton getButton2() {
		return button2;
	}
}
