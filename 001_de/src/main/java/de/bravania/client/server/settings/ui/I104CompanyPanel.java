/*
 * Builds a settings panel for a daily JSON export of extra vehicle data. It holds a description,
 * an on/off combo box, an export time picker and a manual export button. The constructor builds
 * everything once through initComponents. The combo box's item listener is the only logic here: it
 * enables the time picker and the button only while the second entry is selected. Reading and
 * applying the values is left to callers, which get the three interactive controls through the
 * getters.
 */
package de.bravania.client.server.settings.ui;

import com.github.lgooddatepicker.components.TimePicker;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.event.ItemEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class I104CompanyPanel extends JPanel {

    /**
     * Once initComponents returns, every field is non-null. Both dependent controls start
     * disabled, matching the combo box's initial "Deaktiviert" entry.
     */
    public I104CompanyPanel() {
        initComponents();

    }

    public JButton getExportButton() {
        return exportButton;
    }

    /**
     * Returns the live combo box. Changing its selection from outside fires the item listener, so
     * the time picker and button follow the new state without further calls.
     */
    public JComboBox<String> getExportEnabled() {
        return exportEnabled;
    }

    public TimePicker getExportTime() {
        return exportTime;
    }

    /**
     * Runs on every item event, including the deselect half of a change. It reads the current
     * selected index rather than the event, so both events give the same result. Index 1 is
     * "Aktiviert": reordering the model entries would invert this test.
     */
    private void exportEnabledItemStateChanged(ItemEvent e) {
        exportTime.setEnabled(exportEnabled.getSelectedIndex() == 1);
        exportButton.setEnabled(exportEnabled.getSelectedIndex() == 1);
    }

    private void initComponents() {
        panel1 = new JPanel();
        label1 = new JLabel();
        label4 = new JLabel();
        statusIcon1 = new JLabel();
        exportEnabled = new JComboBox<>();
        label36 = new JLabel();
        statusIcon2 = new JLabel();
        exportTime = new TimePicker();
        exportButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(10, 10, 10, 10));
        // One fill column and one preferred-height row, so panel1 spans the full width while its
        // height follows its content.
        setLayout(new TableLayout(new double[][] {
            {TableLayout.FILL},
            {TableLayout.PREFERRED}}));
        ((TableLayout)getLayout()).setHGap(10);
        ((TableLayout)getLayout()).setVGap(10);

        //======== panel1 ========
        {
            panel1.setBorder(new CompoundBorder(
                new TitledBorder("VIN- und Kennzeichenexport"),
                new EmptyBorder(5, 5, 5, 5)));
            // Column 0 is fixed at 150px for labels and column 1 is a fixed 16px slot for status
            // icons. Column 2 starts at 400px and grows. Row 0 aligns to the top for the tall
            // description, and a paragraph gap follows the last row.
            panel1.setLayout(new MigLayout(
                "gap 10 10",
                // columns
                "[150px!,label]" +
                "[16px!,fill]" +
                "[400px,grow,left]",
                // rows
                "[top]" +
                "[]" +
                "[]" +
                "[]" +
                "para"));

            //---- label1 ----
            label1.setText("<html><body>T\u00e4glicher Export von weiteren Fahrzeug-Inforamtionen auf JSON-Basis.\n" +
"Exportiert wird ein JSON-Array mit den zus\u00e4tzlichen Fahrzeuginformationen als JSON-Objekt. Ein einzelnes JSON-Objekt sieht dabei folgenderma\u00dfen aus:\n" +
"<pre>\n" +
"{\n" +
"      \"ID\" : [fahrzeug-id],\n" +
"      \"Kennzeichen\" : \"KM-AA 00\",\n" +
"      \"VIN\" : \"1C3ELB5U21NXXXXXX\",\n" +
"      \"Anlagedatum\" : \"2002-02-15T08:54:22.92\",\n" +
"      \"KDNR\" : 40658\n" +
"}</pre>\n" +
"Die Export-Datei steht anschlie\u00dfend im Transfer-Verzeichnis und hat den Namen \"fahrzeug-export.json\"\n" +
"</body></html>");
            // Spans three columns and one row, so the description sits above the label, icon and
            // control columns.
            panel1.add(label1, "cell 0 0 3 1");

            //---- label4 ----
            label4.setText("Aktivit\u00e4tszustand");
            panel1.add(label4, "cell 0 1");

            //---- statusIcon1 ----
            statusIcon1.setName("enabled");
            // The path is absolute on the classpath. Both status icons use the same image and
            // start hidden; nothing in this class makes them visible.
            statusIcon1.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
            statusIcon1.setVisible(false);
            panel1.add(statusIcon1, "cell 1 1");

            //---- exportEnabled ----
            exportEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
                "Deaktiviert",
                "Aktiviert"
            }));
            // The listener is added after setModel, so the model's initial selection of index 0
            // fires no event. That is why exportTime and exportButton are disabled explicitly
            // below.
            exportEnabled.addItemListener(e -> exportEnabledItemStateChanged(e));
            panel1.add(exportEnabled, "cell 2 1");

            //---- label36 ----
            label36.setText("Export-Uhrzeit");
            panel1.add(label36, "cell 0 2");

            //---- statusIcon2 ----
            statusIcon2.setName("mail.primary.auth.user");
            statusIcon2.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
            statusIcon2.setVisible(false);
            panel1.add(statusIcon2, "cell 1 2");

            //---- exportTime ----
            exportTime.setEnabled(false);
            panel1.add(exportTime, "cell 2 2");

            //---- exportButton ----
            exportButton.setText("Manueller Export");
            exportButton.setEnabled(false);
            // Sits in column 2 of row 3 with no label, directly under the time picker.
            panel1.add(exportButton, "cell 2 3");
        }
        add(panel1, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));
    }

    private JPanel panel1;
    private JLabel label1;
    private JLabel label4;
    protected JLabel statusIcon1;
    protected JComboBox<String> exportEnabled;
    private JLabel label36;
    protected JLabel statusIcon2;
    protected TimePicker exportTime;
    protected JButton exportButton;
}
