/*
 * Table model over a list of DatabaseFile: each row is one list element and each column one
 * property, read fresh by getValueAt whenever a cell is painted. setFiles swaps the whole list and
 * fires a full data change, so the table reads the row count again. COLUMN_NAMES and
 * COLUMN_CLASSES are parallel arrays indexed by column, and their order must match the cases in
 * getValueAt.
 */
package de.bravania.client.tools.fileexplorer;

import de.fernausoft.commons.DateUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The explorer's result table: one row per {@link DatabaseFile}. The name column (2) holds the file
 * itself, so {@link DatabaseFileCellRenderer} can show its icon.
 */
public class FileListModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	private static final String[] COLUMN_NAMES = { "ID", "Firma", "Dateiname", "Größe", "Geändert", "Modul", "Archiv", "Trace", "Fehler", "Richtung", "Referenz" };

	/**
	 * Eleven entries, one per name above. Boolean makes JTable draw a checkbox, and Integer and
	 * Long are drawn right-aligned.
	 */
	private static final Class<?>[] COLUMN_CLASSES = { Integer.class, Integer.class, DatabaseFile.class, Long.class, String.class, String.class, Boolean.class, Boolean.class,
			Boolean.class, String.class, String.class };

	private List<DatabaseFile> files = new ArrayList<>();

	/** Replaces the rows; null empties the table. */
	public void setFiles(List<DatabaseFile> files) {
		// The given list is kept as is, not copied, so later changes the caller makes to it only
		// show after another fire.
		this.files = files == null ? new ArrayList<>() : files;
		fireTableDataChanged();
	}

	public DatabaseFile getDatabaseFile(int row) {
		// row is a model index; with a sorter on the table, a view row must be converted first. An
		// index out of range throws.
		return files.get(row);
	}

	@Override
	public int getRowCount() {
		return files.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return COLUMN_CLASSES[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		DatabaseFile file = files.get(row);
		switch (column) {
		case 0:
			return file.getId();
		case 1:
			return file.getCompany();
		case 2:
			return file;
		case 3:
			return file.getLength();
		case 4:
			// Formatted to a String here, so a sorter orders this column by the formatted text,
			// not by time.
			return file.getLastModifyDate() == null ? null : file.getLastModifyDate().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English);
		case 5:
			// The module filter calls the empty plugin "Core".
			return "".equals(file.getModule()) ? "Core" : file.getModule();
		case 6:
			return file.isMetaArchiveFile();
		case 7:
			return file.isMetaTraceFile();
		case 8:
			return file.isMetaErrorFile();
		case 9:
			switch (file.getMetaFileDirection()) {
			case FROM_EXTERN:
				return "eingehend";
			case TO_EXTERN:
				return "ausgehend";
			case LOCAL:
				return "intern";
			// Any direction not listed above shows an empty cell.
			default:
				return "";
			}
		case 10:
			return file.getMetaReference();
		default:
			return null;
		}
	}
}
