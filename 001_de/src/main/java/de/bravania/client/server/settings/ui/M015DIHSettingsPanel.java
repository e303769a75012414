/*
 * Builds a panel for editing eight last-sync dates, one DatePicker per data kind, arranged as a
 * labelled grid. A warning text sits above the grid, and a close button and a save button sit at
 * the bottom right. The constructor only calls initComponents. No listeners are attached here.
 * Loading dates into the pickers, saving them and closing the panel are all done by callers
 * through the getters, which return the live components.
 */
package de.bravania.client.server.settings.ui;

import com.github.lgooddatepicker.components.DatePicker;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class M015DIHSettingsPanel extends JPanel {
    /**
     * Only builds the components. All pickers start empty until a caller sets their dates through
     * the getters.
     */
    public M015DIHSettingsPanel() {
        initComponents();
    }

    /**
     * Each getter returns the picker shown in its grid row; this one is row 0, labelled
     * "Teiledaten". The labels are fixed text and have no getters.
     */
    public DatePicker getPartsMasterLastSync() {
        return partsMasterLastSync;
    }

    /**
     * Neither button has an action in this class. Unless a caller attaches listeners through this
     * getter and getSaveButton, clicking them does nothing.
     */
    public JButton getCancelButton() {
        return cancelButton;
    }

    public JButton getSaveButton() {
        return saveButton;
    }

    public DatePicker getLtsCodeLastSync() {
        return ltsCodeLastSync;
    }

    public DatePicker getPartsOrderConfirmationLastSync() {
        return partsOrderConfirmationLastSync;
    }

    public DatePicker getPartsShipmentLastSync() {
        return partsShipmentLastSync;
    }

    public DatePicker getVehiclePreiceLastSync() {
        return vehiclePreiceLastSync;
    }

    public DatePicker getPartsInvoiceLastSync() {
        return partsInvoiceLastSync;
    }

    public DatePicker getWholesalesInvoiceLastSync() {
        return wholesalesInvoiceLastSync;
    }

    public DatePicker getVehicleOrderLastSync() {
        return vehicleOrderLastSync;
    }

    private void initComponents() {
        panel2 = new JPanel();
        label2 = new JLabel();
        partsMasterLastSync = new DatePicker();
        label4 = new JLabel();
        ltsCodeLastSync = new DatePicker();
        label5 = new JLabel();
        partsOrderConfirmationLastSync = new DatePicker();
        label6 = new JLabel();
        partsShipmentLastSync = new DatePicker();
        label8 = new JLabel();
        vehiclePreiceLastSync = new DatePicker();
        label11 = new JLabel();
        vehicleOrderLastSync = new DatePicker();
        label10 = new JLabel();
        wholesalesInvoiceLastSync = new DatePicker();
        label9 = new JLabel();
        partsInvoiceLastSync = new DatePicker();
        label1 = new JLabel();
        panel1 = new JPanel();
        cancelButton = new JButton();
        saveButton = new JButton();

        //======== this ========
        setBorder(new EmptyBorder(10, 10, 10, 10));
        // Three preferred-height rows in one fill column: row 0 holds the warning text, row 1 the
        // date grid and row 2 the buttons. The row constraint decides placement, not the order of
        // add calls. That is why panel2 is added before label1 yet appears below it.
        setLayout(new TableLayout(new double[][] {
            {TableLayout.FILL},
            {TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED}}));
        ((TableLayout)getLayout()).setHGap(10);
        ((TableLayout)getLayout()).setVGap(10);

        //======== panel2 ========
        {
            panel2.setBorder(new CompoundBorder(
                new TitledBorder("Abruf-Zeitstempel"),
                new EmptyBorder(5, 5, 5, 5)));
            // Column 0 is 150 wide for labels. Column 1 has no minimum or preferred size, a 500
            // maximum, grows and refuses to shrink. Eight rows follow, one label-and-picker pair
            // each.
            panel2.setLayout(new MigLayout(
                "gap 10 10",
                // columns
                "[150,fill]" +
                "[::500,grow,shrink 0,fill]",
                // rows
                "[fill]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]" +
                "[]"));

            //---- label2 ----
            label2.setText("Teiledaten");
            panel2.add(label2, "cell 0 0");
            // alignx left with growx 0 keeps each picker at its preferred width at the left of
            // column 1 instead of stretching to fill it. Every row below repeats this.
            panel2.add(partsMasterLastSync, "cell 1 0,alignx left,growx 0");

            //---- label4 ----
            label4.setText("Arbeitswerte");
            panel2.add(label4, "cell 0 1");
            panel2.add(ltsCodeLastSync, "cell 1 1,alignx left,growx 0");

            //---- label5 ----
            label5.setText("Bestellbest\u00e4tigungen");
            panel2.add(label5, "cell 0 2");
            panel2.add(partsOrderConfirmationLastSync, "cell 1 2,alignx left,growx 0");

            //---- label6 ----
            label6.setText("Lieferscheine");
            panel2.add(label6, "cell 0 3");
            panel2.add(partsShipmentLastSync, "cell 1 3,alignx left,growx 0");

            //---- label8 ----
            label8.setText("Fahrzeugpreise");
            panel2.add(label8, "cell 0 4");
            panel2.add(vehiclePreiceLastSync, "cell 1 4,alignx left,growx 0");

            //---- label11 ----
            label11.setText("Fahrzeugbestellungen");
            // label11 and vehicleOrderLastSync go in row 5, ahead of label10 in row 6, because the
            // cell numbers set the visual order, not the field numbering.
            panel2.add(label11, "cell 0 5");
            panel2.add(vehicleOrderLastSync, "cell 1 5,alignx left,growx 0");

            //---- label10 ----
            label10.setText("Fahrzeugrechnungen");
            panel2.add(label10, "cell 0 6");
            panel2.add(wholesalesInvoiceLastSync, "cell 1 6,alignx left,growx 0");

            //---- label9 ----
            label9.setText("Teilerechnungen");
            panel2.add(label9, "cell 0 7");
            panel2.add(partsInvoiceLastSync, "cell 1 7,alignx left,growx 0");
        }
        // Full alignment stretches the grid across the outer column, but its height stays at its
        // preferred size because row 1 is PREFERRED.
        add(panel2, new TableLayoutConstraints(0, 1, 0, 1, TableLayout.FULL, TableLayout.FULL));

        //---- label1 ----
        label1.setText("<html><body><p>\u00c4nderung des aktuellen internen DIH Zustands</p>\n<p><b>\u00c4nderung bitte mit Bedacht durchf\u00fchren!</p></body></html>");
        // Row 0 is placed above the grid even though it is added after it.
        add(label1, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));

        //======== panel1 ========
        {
            // Two preferred-width columns put the buttons side by side at their natural widths
            // with a 10px gap: cancel on the left, save on the right.
            panel1.setLayout(new TableLayout(new double[][] {
                {TableLayout.PREFERRED, TableLayout.PREFERRED},
                {TableLayout.PREFERRED}}));
            ((TableLayout)panel1.getLayout()).setHGap(10);
            ((TableLayout)panel1.getLayout()).setVGap(10);

            //---- cancelButton ----
            cancelButton.setText("Beenden");
            panel1.add(cancelButton, new TableLayoutConstraints(0, 0, 0, 0, TableLayout.FULL, TableLayout.FULL));

            //---- saveButton ----
            saveButton.setText("Speichern");
            panel1.add(saveButton, new TableLayoutConstraints(1, 0, 1, 0, TableLayout.FULL, TableLayout.FULL));
        }
        // The button pair sits at the right edge of row 2 instead of stretching across it like the
        // rows above.
        add(panel1, new TableLayoutConstraints(0, 2, 0, 2, TableLayout.RIGHT, TableLayout.FULL));
    }

    private JPanel panel2;
    private JLabel label2;
    /**
     * Pickers and buttons are protected so subclasses can reach them directly. The labels stay
     * private because they only carry fixed text.
     */
    protected DatePicker partsMasterLastSync;
    private JLabel label4;
    protected DatePicker ltsCodeLastSync;
    private JLabel label5;
    protected DatePicker partsOrderConfirmationLastSync;
    private JLabel label6;
    protected DatePicker partsShipmentLastSync;
    private JLabel label8;
    protected DatePicker vehiclePreiceLastSync;
    private JLabel label11;
    protected DatePicker vehicleOrderLastSync;
    private JLabel label10;
    protected DatePicker wholesalesInvoiceLastSync;
    private JLabel label9;
    protected DatePicker partsInvoiceLastSync;
    private JLabel label1;
    private JPanel panel1;
    protected JButton cancelButton;
    protected JButton saveButton;
}
