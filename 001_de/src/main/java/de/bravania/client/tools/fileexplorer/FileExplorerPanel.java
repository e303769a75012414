/*
 * Builds a Swing search form: a titled grid of filters at the top, a bar with two buttons and a
 * hit counter below it, and a sortable result table that fills the rest. The constructor calls
 * initComponents once. That method first creates every widget and only then sets the layouts and
 * adds the widgets, so no field is still null when it is placed. Controls that other code reads or
 * fills are protected, while labels and inner panels stay private. Each fixed combo box list
 * starts with "[ungesucht]" at index 0.
 */
package de.bravania.client.tools.fileexplorer;

import com.github.lgooddatepicker.components.DateTimePicker;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import de.fernausoft.commons.ui.ComboBoxStringIntegerItem;
import de.fernausoft.commons.ui.ComboBoxStringStringItem;

import net.miginfocom.swing.MigLayout;

/**
 * Form of the database file explorer: the search filters, the search and reset buttons, the hit
 * count and the result table. {@link FileExplorerPane} fills the lists and does the work. The
 * filters read the entries by index, so the order of the fixed entries below must not change.
 */
public class FileExplorerPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public FileExplorerPanel() {
		initComponents();
	}

	/**
	 * Every component is created before any is configured, because the blocks below nest panel3 in
	 * panel1 and add both panels to this; adding a field that was still null would throw a
	 * NullPointerException.
	 */
	private void initComponents() {
		panel1 = new JPanel();
		label1 = new JLabel();
		company = new JComboBox<>();
		label2 = new JLabel();
		modules = new JComboBox<>();
		label3 = new JLabel();
		interfaces = new JComboBox<>();
		label4 = new JLabel();
		manufacturer = new JComboBox<>();
		label5 = new JLabel();
		dateRangeOperator = new JComboBox<>();
		label6 = new JLabel();
		panel3 = new JPanel();
		date1 = new DateTimePicker();
		date2 = new DateTimePicker();
		label7 = new JLabel();
		fileNameSearchOperator = new JComboBox<>();
		fileName = new JTextField();
		label8 = new JLabel();
		textContent = new JTextField();
		label9 = new JLabel();
		reference = new JTextField();
		label10 = new JLabel();
		direction = new JComboBox<>();
		label11 = new JLabel();
		processId = new JTextField();
		label12 = new JLabel();
		archiveFlag = new JComboBox<>();
		label13 = new JLabel();
		traceFlag = new JComboBox<>();
		label14 = new JLabel();
		errorFlag = new JComboBox<>();
		label15 = new JLabel();
		tagList = new JTextField();
		tagAddDropdown = new JComboBox<>();
		panel2 = new JPanel();
		searchButton = new JButton();
		resetFilterButton = new JButton();
		label16 = new JLabel();
		hitCount = new JLabel();
		filesTableScrollPane = new JScrollPane();
		filesTable = new JTable();

		//======== this ========
		setBorder(new EmptyBorder(10, 10, 10, 10));
		// One full-width column and three rows. The filter panel and the button bar take their
		// preferred height, and the third row gets all remaining height, so resizing the window
		// only grows the table.
		setLayout(new TableLayout(new double[][] {
			{TableLayout.FILL},
			{TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.FILL}}));
		((TableLayout)getLayout()).setHGap(10);
		((TableLayout)getLayout()).setVGap(10);

		//======== panel1 ========
		{
			// The title frame sits outside, with a 5-pixel empty margin inside it.
			panel1.setBorder(new CompoundBorder(
				new TitledBorder("Suchfilter"),
				new EmptyBorder(5, 5, 5, 5)));
			// Two label/value pairs per row; the value columns grow.
			panel1.setLayout(new MigLayout(
				"gap 10 5",
				// columns
				"[120px!,label]" +
				"[250px,grow,fill]" +
				"[120px!,label]" +
				"[250px,grow,fill]",
				// rows
				"[]" +
				"[]" +
				"[]" +
				"[]" +
				"[]" +
				"[]" +
				"[]" +
				"[]" +
				"[]"));

			//---- label1 ----
			label1.setText("Firma");
			// "cell column row" addresses the MigLayout grid. Columns 0 and 2 hold the labels,
			// fixed at 120 pixels. Columns 1 and 3 hold the values. Rows 0 to 8 match the nine row
			// specs above.
			panel1.add(label1, "cell 0 0");
			panel1.add(company, "cell 1 0");

			//---- label2 ----
			label2.setText("Modul");
			panel1.add(label2, "cell 2 0");
			panel1.add(modules, "cell 3 0");

			//---- label3 ----
			label3.setText("Schnittstelle");
			panel1.add(label3, "cell 0 1");
			panel1.add(interfaces, "cell 1 1");

			//---- label4 ----
			label4.setText("Hersteller");
			panel1.add(label4, "cell 2 1");
			panel1.add(manufacturer, "cell 3 1");

			//---- label5 ----
			label5.setText("Änderungszeit");
			panel1.add(label5, "cell 0 2");

			//---- dateRangeOperator ----
			// "ab" and "bis" read date1, "zwischen" reads date1 and date2.
			dateRangeOperator.setModel(new DefaultComboBoxModel<>(new String[] {
				"[ungesucht]",
				"heute",
				"gestern",
				"diese Woche",
				"letzte Woche",
				"ab",
				"bis",
				"zwischen"
			}));
			// Starts at "heute", the same choice the reset button selects.
			dateRangeOperator.setSelectedIndex(1);
			panel1.add(dateRangeOperator, "cell 1 2");

			//---- label6 ----
			label6.setText("von / bis");
			// This label in column 2 names the two pickers in column 3 of the same row, while the
			// operator in column 1 decides which of the two pickers count.
			panel1.add(label6, "cell 2 2");

			//======== panel3 ========
			{
				// With no insets, both date pickers sit side by side in a single cell, so together
				// they share the width of one value column.
				panel3.setLayout(new MigLayout(
					"insets 0,gap 10 0",
					// columns
					"[]" +
					"[]",
					// rows
					"[]"));
				panel3.add(date1, "cell 0 0");
				panel3.add(date2, "cell 1 0");
			}
			panel1.add(panel3, "cell 3 2");

			//---- label7 ----
			label7.setText("Dateiname");
			panel1.add(label7, "cell 0 3");

			//---- fileNameSearchOperator ----
			fileNameSearchOperator.setModel(new DefaultComboBoxModel<>(new String[] {
				"[ungesucht]",
				"=",
				"beginnt mit",
				"endet mit",
				"enthält"
			}));
			panel1.add(fileNameSearchOperator, "cell 1 3");
			// "cell 2 3 2 1" spans two columns, so the file name field covers both label column 2
			// and value column 3 of this row. label7 on the left names both the operator and the
			// field.
			panel1.add(fileName, "cell 2 3 2 1,growx");

			//---- label8 ----
			label8.setText("Textinhalt");
			panel1.add(label8, "cell 0 4");
			panel1.add(textContent, "cell 1 4");

			//---- label9 ----
			label9.setText("Referenz");
			panel1.add(label9, "cell 2 4");
			panel1.add(reference, "cell 3 4");

			//---- label10 ----
			label10.setText("Richtung");
			panel1.add(label10, "cell 0 5");

			//---- direction ----
			direction.setModel(new DefaultComboBoxModel<>(new String[] {
				"[ungesucht]",
				"eingehend",
				"ausgehend",
				"intern"
			}));
			// These three texts are the same strings that FileListModel shows in its Richtung
			// column.
			panel1.add(direction, "cell 1 5");

			//---- label11 ----
			label11.setText("Prozess-ID");
			panel1.add(label11, "cell 2 5");
			panel1.add(processId, "cell 3 5");

			//---- label12 ----
			label12.setText("Archivdatei");
			panel1.add(label12, "cell 0 6");

			//---- archiveFlag ----
			archiveFlag.setModel(new DefaultComboBoxModel<>(new String[] {
				"[ungesucht]",
				"ja",
				"nein"
			}));
			// archiveFlag, traceFlag and errorFlag share the same three entries, so for each of
			// them index 1 is "ja" and index 2 is "nein".
			panel1.add(archiveFlag, "cell 1 6");

			//---- label13 ----
			label13.setText("Tracedatei");
			panel1.add(label13, "cell 2 6");

			//---- traceFlag ----
			traceFlag.setModel(new DefaultComboBoxModel<>(new String[] {
				"[ungesucht]",
				"ja",
				"nein"
			}));
			panel1.add(traceFlag, "cell 3 6");

			//---- label14 ----
			label14.setText("Fehlerdatei");
			panel1.add(label14, "cell 0 7");

			//---- errorFlag ----
			errorFlag.setModel(new DefaultComboBoxModel<>(new String[] {
				"[ungesucht]",
				"ja",
				"nein"
			}));
			panel1.add(errorFlag, "cell 1 7");

			//---- label15 ----
			label15.setText("Tags");
			panel1.add(label15, "cell 0 8");

			//---- tagList ----
			// Comma-separated; the dropdown adds the chosen tag.
			panel1.add(tagList, "cell 1 8 2 1,growx");
			// No model is set here, so this dropdown starts with no entries until a model is given
			// to it.
			panel1.add(tagAddDropdown, "cell 3 8");
		}
		// Row 0 of the outer TableLayout; FULL in both directions stretches the panel over its
		// whole cell.
		add(panel1, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));

		//======== panel2 ========
		{
			// The third column grows and aligns right. This pushes "Treffer:" and the count in
			// column 3 to the right edge, while the two buttons stay on the left.
			panel2.setLayout(new MigLayout(
				"insets 0,gap 10 0",
				// columns
				"[]" +
				"[]" +
				"[grow,right]" +
				"[]",
				// rows
				"[]"));

			//---- searchButton ----
			searchButton.setText("Suchen");
			panel2.add(searchButton, "cell 0 0");

			//---- resetFilterButton ----
			resetFilterButton.setText("Filter zurück setzen");
			panel2.add(resetFilterButton, "cell 1 0");

			//---- label16 ----
			label16.setText("Treffer:");
			panel2.add(label16, "cell 2 0");

			//---- hitCount ----
			hitCount.setText("0");
			// Shows 0 hits before the first search.
			panel2.add(hitCount, "cell 3 0");
		}
		add(panel2, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.FULL, TableLayout.FULL));

		//======== filesTableScrollPane ========
		{
			// With an auto-created row sorter, view order can differ from model order, so a row
			// index taken from the table must go through convertRowIndexToModel before it is used
			// with the model. A new sorter is created whenever the table's model is replaced.
			filesTable.setAutoCreateRowSorter(true);
			filesTableScrollPane.setViewportView(filesTable);
		}
		// Row 2 is the FILL row, so the scroll pane gets all the height left over after the
		// filters and buttons.
		add(filesTableScrollPane, new TableLayoutConstraints(0, 2, 0, 2, TableLayout.FULL, TableLayout.FULL));
	}

	private JPanel panel1;
	private JLabel label1;
	/**
	 * company, interfaces and manufacturer hold ComboBoxStringIntegerItem entries and modules
	 * holds ComboBoxStringStringItem entries. None of the four gets a model here, so all of them
	 * start empty.
	 */
	protected JComboBox<ComboBoxStringIntegerItem> company;
	private JLabel label2;
	protected JComboBox<ComboBoxStringStringItem> modules;
	private JLabel label3;
	protected JComboBox<ComboBoxStringIntegerItem> interfaces;
	private JLabel label4;
	protected JComboBox<ComboBoxStringIntegerItem> manufacturer;
	private JLabel label5;
	protected JComboBox<String> dateRangeOperator;
	private JLabel label6;
	private JPanel panel3;
	protected DateTimePicker date1;
	protected DateTimePicker date2;
	private JLabel label7;
	protected JComboBox<String> fileNameSearchOperator;
	protected JTextField fileName;
	private JLabel label8;
	protected JTextField textContent;
	private JLabel label9;
	protected JTextField reference;
	private JLabel label10;
	protected JComboBox<String> direction;
	private JLabel label11;
	protected JTextField processId;
	private JLabel label12;
	protected JComboBox<String> archiveFlag;
	private JLabel label13;
	protected JComboBox<String> traceFlag;
	private JLabel label14;
	protected JComboBox<String> errorFlag;
	private JLabel label15;
	protected JTextField tagList;
	protected JComboBox<String> tagAddDropdown;
	private JPanel panel2;
	protected JButton searchButton;
	protected JButton resetFilterButton;
	private JLabel label16;
	protected JLabel hitCount;
	protected JScrollPane filesTableScrollPane;
	protected JTable filesTable;
}
