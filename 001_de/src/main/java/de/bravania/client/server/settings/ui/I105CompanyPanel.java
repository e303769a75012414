/*
 * Builds a settings panel for a daily JSON export of vehicle sales. It shows a description, an
 * on/off combo box, an export time picker and a manual export button. The constructor lays
 * everything out once through initComponents. The only behaviour is the combo box's item listener:
 * it enables the time picker and the button while "Aktiviert" is selected and disables them
 * otherwise. Callers get the controls through the getters and can read the on/off state as a
 * boolean through isExportEnabled, without touching the combo box indices.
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

public class I105CompanyPanel extends JPanel {
    /**
     * Everything is created in initComponents, and no field is assigned anywhere else. The
     * dependent controls therefore start disabled, matching the combo box's first entry.
     */
    public I105CompanyPanel() {
        initComponents();
    }

    private void exportEnabledItemStateChanged(ItemEvent e) {
        // Computed once and applied to both controls, so they can never disagree. The handler
        // ignores whether the event is a select or a deselect, because it reads the selection as
        // it stands after the change.
        boolean enabled = exportEnabled.getSelectedIndex() == 1;
        exportTime.setEnabled(enabled);
        exportButton.setEnabled(enabled);
    }

    /**
     * Returns the live combo box. A selection change made through it also fires the listener,
     * which keeps the time picker and button in step.
     */
    public JComboBox<String> getExportEnabled() {
        return exportEnabled;
    }

    public TimePicker getExportTime() {
        return exportTime;
    }

    public JButton getExportButton() {
        return exportButton;
    }

    /**
     * This is true only while "Aktiviert" is selected. It uses the same index test as
     * exportEnabledItemStateChanged, so both must change together if the model entries change.
     */
    public boolean isExportEnabled() {
        return exportEnabled.getSelectedIndex() == 1;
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
        // A single fill column and preferred-height row let the inner panel take the whole width.
        // A 10px border surrounds it.
        setLayout(new TableLayout(new double[][] {
                {TableLayout.FILL},
                {TableLayout.PREFERRED}}));
        ((TableLayout)getLayout()).setHGap(10);
        ((TableLayout)getLayout()).setVGap(10);

        //======== panel1 ========
        {
            panel1.setBorder(new CompoundBorder(
                    new TitledBorder("EasyCarSales"),
                    new EmptyBorder(5, 5, 5, 5)));
            // Labels go in a fixed 150px column and status icons in a fixed 16px column. Controls
            // go in a column that starts at 400px and grows, left-aligned. The top row aligns its
            // content to the top so the multi-line description does not centre.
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
            label1.setText("<html><body>T\u00e4glicher Export von Fahrzeug-Verk\u00e4ufen auf JSON-Basis.\n" +
                    "<pre>\n" +
                    "TBA\n" +
                    "</pre>\n" +
                    "Die Export-Datei steht anschlie\u00dfend im Transfer-Verzeichnis und hat den Namen \"ecs_export_ddMMyyyyHHmmss.json\"\n" +
                    "</body></html>");
            // Spans three columns of row 0 so the text runs above all three columns beneath it.
            panel1.add(label1, "cell 0 0 3 1");

            //---- label4 ----
            label4.setText("Aktivit\u00e4tszustand");
            panel1.add(label4, "cell 0 1");

            //---- statusIcon1 ----
            statusIcon1.setName("enabled");
            // The icon is loaded by absolute classpath path. It starts hidden and is reachable
            // only through the protected field.
            statusIcon1.setIcon(new ImageIcon(getClass().getResource("/icons/16x16/status/dialog-error.png")));
            statusIcon1.setVisible(false);
            panel1.add(statusIcon1, "cell 1 1");

            //---- exportEnabled ----
            exportEnabled.setModel(new DefaultComboBoxModel<>(new String[] {
                    "Deaktiviert",
                    "Aktiviert"
            }));
            // Added after the model is set, so the default selection of index 0 fires nothing. The
            // explicit setEnabled(false) calls below supply the matching initial state instead.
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
            // Row 3, column 2: below the time picker and left-aligned with it, with no label in
            // column 0.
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
