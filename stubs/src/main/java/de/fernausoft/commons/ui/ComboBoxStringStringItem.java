// Stand-in for de.fernausoft.commons.ui.ComboBoxStringStringItem (fernausoft commons library): a
// combo box entry that shows a text and carries a string id.
package de.fernausoft.commons.ui;

public class ComboBoxStringStringItem {

	private final String id;

	private final String text;

	public ComboBoxStringStringItem(String id, String text) {
		this.id = id;
		this.text = text;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return text;
	}
}
