// Stand-in for de.fernausoft.commons.ui.ComboBoxStringIntegerItem (fernausoft commons library): a
// combo box entry that shows a text and carries an int id.
package de.fernausoft.commons.ui;

public class ComboBoxStringIntegerItem {

	private final int id;

	private final String text;

	public ComboBoxStringIntegerItem(int id, String text) {
		this.id = id;
		this.text = text;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return text;
	}
}
