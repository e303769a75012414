package de.bravania.client.tools.fileexplorer;

import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.MimeTypeIcons;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a {@link DatabaseFile} as its name with the MIME type icon for its file extension.
 */
public class DatabaseFileCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	/** Icons by resource path, so each icon is loaded once. */
	private final Map<String, Icon> icons = new HashMap<>();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		DatabaseFile file = (DatabaseFile) value;
		super.getTableCellRendererComponent(table, file.getName(), isSelected, hasFocus, row, column);
		int dot = file.getName().lastIndexOf('.');
		String extension = dot < 0 ? "" : file.getName().substring(dot + 1);
		String path = MimeTypeIcons.resourcePath(MimeTypeIcons.mimeTypeForExtension(extension));
		setIcon(icons.computeIfAbsent(path, IconUtils::loadIcon));
		return this;
	}
}
