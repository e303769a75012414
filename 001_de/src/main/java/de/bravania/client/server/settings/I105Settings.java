/*
 * Builds a document-modal dialog that edits, for each company, whether a daily export is enabled
 * and at what time it runs, and lets the user start that export at once. startSettings creates one
 * tab per company, loads the stored values into the panels, and then blocks in setVisible. The
 * companySettings map and the config field tie the steps together. getConfigFromUI turns the
 * panels into a new Configuration, and handleServerReturn adopts it only when no key was rejected.
 * doManualExport requires the panel, the stored configuration and the displayed time to agree
 * before a background worker sends the export request.
 */
package de.bravania.client.server.settings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.fernausoft.commons.FormatException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.I105CompanyPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.service.individual.i105.ConfigurationParameter;

import java.awt.Dialog;
import java.io.IOException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.json.JSONArray;

/** Konfiguration des Easy-Car-Sales-Exports. */
public class I105Settings extends AbstractDynamicServiceSettings implements ConfigurationParameter {

  /**
   * Two-digit 24-hour form, so 7:30 becomes "07:30". Storing, reloading and the manual-export
   * comparison all depend on this one pattern.
   */
  private static final DateTimeFormatter EXPORT_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

  /**
   * Maps company code to its panel. The LinkedHashMap keeps the same order as the tabs, since both
   * are filled together.
   */
  private final Map<Integer, I105CompanyPanel> companySettings = new LinkedHashMap<>();
  private StandardDialog dialog;
  /**
   * Holds the last configuration loaded or accepted by the server, and is null before the first
   * successful load. doManualExport compares the panels against it.
   */
  private Configuration config;

  /**
   * Erzeugt eine neue Definition.
   *
   * @param client die laufende Client-Instanz
   * @param loginSession die aktuelle Session
   */
  public I105Settings(final Client client, final LoginSession loginSession) {
    super(client, loginSession, "I105");
  }

  @Override
  public void startSettings(final StandardDialog parent) throws SettingsException {
    // Cleared so that reopening the dialog starts without panels from a previous run.
    companySettings.clear();
    final var tabs = new JTabbedPane();
    try {
      for (final var company : client.getDMSEnvironment().getCompanies()) {
        final var companyId = company.getCompanyCode();
        final var panel = new I105CompanyPanel();
        final var settings = panel.getExportTime().getSettings();
        // Empty input is refused, but getConfigFromUI and doManualExport still guard against a
        // null time.
        settings.setAllowEmptyTimes(false);
        settings.setFormatForDisplayTime("HH:mm");
        // This placeholder stays visible only until doReloadData sets the stored time.
        panel.getExportTime().setTime(LocalTime.of(21, 0));
        // companyId and panel are captured per pass, so each button triggers only its own company.
        panel.getExportButton().addActionListener(event -> doManualExport(companyId, panel));
        companySettings.put(companyId, panel);
        tabs.addTab("Firma " + companyId, panel);
        // The tip goes on the tab just added, which is always the last one.
        tabs.setToolTipTextAt(tabs.getTabCount() - 1, company.getName());
      }
    } catch (final DMSException e) {
      throw new SettingsException(e);
    }

    dialog = new StandardDialog(parent);
    dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
    final var buttons = new ButtonPanel();
    buttons.getButton1().setVisible(true);
    buttons.getButton1().setText("Übernehmen");
    buttons.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
    // Delegates to the inherited uploadConfiguration. Any failure of the four caught types, such
    // as a missing time reported by getConfigFromUI, ends in an error dialog, and the settings
    // dialog stays open.
    buttons
        .getButton1()
        .addActionListener(
            event -> {
              try {
                uploadConfiguration();
              } catch (ServiceException | IOException | GenericException | FormatException e) {
                ExceptionHandler.showUnexpectedErrordialog(
                    dialog,
                    e,
                    null,
                    "Fehler beim Speichern der Easy-Car-Sales-Konfiguration");
              }
            });
    buttons.getButton2().setVisible(true);
    buttons.getButton2().setText("Schließen");
    buttons.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
    buttons.getButton2().addActionListener(event -> dialog.dispose());

    dialog.setTitle("Easy-Car-Sales");
    dialog.setHeaderTitle("Täglicher Fahrzeugexport");
    UIUtils.installEscapeCloseOperation(dialog);
    dialog.setMainComponent(tabs);
    dialog.setButtonPanel(buttons);

    // Runs only once companySettings is filled, and before setVisible, because that call blocks
    // for a modal dialog until it closes.
    doReloadData();

    dialog.setSize(680, 420);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  @Override
  protected Configuration getConfigFromUI() throws FormatException {
    // For each company, writes enabled from panel.isExportEnabled() and the formatted time onto a
    // Configuration built from the last loaded one.
    final var result = new Configuration(config);
    for (final var entry : companySettings.entrySet()) {
      final var company = entry.getKey();
      final var panel = entry.getValue();
      result.setBoolean(company, "company[{company}].enabled", panel.isExportEnabled());
      final var time = panel.getExportTime().getTime();
      // A single company without a time makes the method throw, so nothing is returned for any
      // company.
      if (time == null) {
        throw new FormatException("Für Firma " + company + " ist keine gültige Exportzeit angegeben");
      }
      result.setString(company, "company[{company}].export-time", EXPORT_TIME_FORMAT.format(time));
    }
    return result;
  }

  @Override
  protected void handleServerReturn(final Configuration newConfig, final JSONArray results) {
    // Hands itself over to the event thread when called elsewhere, so the dialogs below are always
    // shown from there.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> handleServerReturn(newConfig, results));
      return;
    }

    final var errorSb = new StringBuilder();
    var restartRequired = false;
    // Code -1 adds the key and its message, or "Ungültiger Wert" if it has none, on its own line.
    // Code 1 only sets restartRequired, and other codes are ignored. For example, codes 1 and -1
    // for key x give the error text "x: Ungültiger Wert" and no success message.
    for (var i = 0; i < results.length(); i++) {
      final var jo = results.getJSONObject(i);
      final var result = jo.getInt("result");
      if (result == -1) {
        if (errorSb.length() > 0) {
          errorSb.append('\n');
        }
        errorSb.append(jo.getString("key")).append(": ").append(jo.optString("message", "Ungültiger Wert"));
      } else if (result == 1) {
        restartRequired = true;
      }
    }

    // Errors cancel the adoption: config keeps its old value, and the success message is skipped.
    if (errorSb.length() > 0) {
      UIUtils.showMessageDialog(
          dialog,
          "Die Konfiguration wurde nicht übernommen:\n" + errorSb,
          "Fehler bei der Übernahme",
          1);
      return;
    }

    // From here on, doManualExport treats newConfig as the saved state.
    config = newConfig;
    final var msg =
        restartRequired
            ? "Die Konfiguration wurde gespeichert. Ein Neustart des DMSServers ist zur Aktivierung erforderlich."
            : "Die Konfiguration wurde gespeichert und ist ab sofort aktiv.";
    UIUtils.showMessageDialog(dialog, msg, "Erfolg", 2);
  }

  private void doReloadData() {
    try {
      // If loading fails, only an error dialog appears and config keeps its prior value. A stored
      // time that LocalTime.parse rejects throws a RuntimeException and stops the loop, so later
      // panels keep 21:00.
      config = loadConfiguration(ConfigurationParameter.class);
      for (final var entry : companySettings.entrySet()) {
        final var company = entry.getKey();
        final var panel = entry.getValue();
        // Loading writes the combo index directly, while saving and checking read
        // panel.isExportEnabled().
        panel.getExportEnabled().setSelectedIndex(config.getBoolean(company, "company[{company}].enabled", false) ? 1 : 0);
        final var time = config.getString(company, "company[{company}].export-time");
        panel.getExportTime().setTime(time == null ? LocalTime.of(21, 0) : LocalTime.parse(time, EXPORT_TIME_FORMAT));
      }
    } catch (ServiceException | GenericException | IOException | RuntimeException e) {
      ExceptionHandler.showUnexpectedErrordialog(dialog, e);
    }
  }

  private void doManualExport(final int company, final I105CompanyPanel panel) {
    final var time = panel.getExportTime().getTime();
    // Export nur mit gespeicherten Einstellungen, die der aktuellen Anzeige entsprechen
    if (config == null
        || !config.getBoolean(company, "company[{company}].enabled", false)
        || !panel.isExportEnabled()
        || time == null
        || !EXPORT_TIME_FORMAT.format(time).equals(config.getString(company, "company[{company}].export-time"))) {
      UIUtils.showMessageDialog(
          dialog,
          "Bitte die Einstellungen für diese Firma zuerst mit „Übernehmen“ speichern.",
          "Nicht gespeicherte Einstellungen",
          3);
      return;
    }

    // The message names the target folder per company; for company 3 it reads
    // transfer/interfaces/3/I105.
    final var choice =
        UIUtils.showConfirmDialog(
            dialog,
            "Der Export für Firma "
                + company
                + " wird jetzt gestartet. Die Datei wird unter transfer/interfaces/"
                + company
                + "/I105 mit Zeitstempel abgelegt. Bei gleichem Zeitstempel wird eine vorhandene Datei ersetzt. Fortfahren?",
            "Manueller Easy-Car-Sales-Export",
            "Export starten",
            3,
            4);
    // Only answer 1 continues. Any other answer returns before the button is disabled.
    if (choice != 1) {
      return;
    }

    // Kept disabled until done runs, which prevents a second request for this company while one is
    // pending.
    panel.getExportButton().setEnabled(false);
    new SwingWorker<Void, Void>() {

      @Override
      protected Void doInBackground() throws ServiceException, GenericException {
        final var request = new GenericRequest("Individual::I105", "manualExport");
        request.put("company", company);
        // Runs on the worker thread. The returned value is discarded, so success means only that
        // no exception was thrown.
        client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
        return null;
      }

      @Override
      protected void done() {
        // done runs on the event thread and re-enables the button only when the panel shows the
        // export as enabled.
        panel.getExportButton().setEnabled(panel.isExportEnabled());
        // get throws ExecutionException if doInBackground failed. Its cause is unwrapped for the
        // error dialog.
        try {
          get();
          UIUtils.showMessageDialog(
              dialog,
              "Der Export für Firma " + company + " wurde abgeschlossen.",
              "Export abgeschlossen",
              2);
        } catch (final InterruptedException e) {
          // Restores the interrupt flag that catching InterruptedException cleared.
          Thread.currentThread().interrupt();
          ExceptionHandler.showUnexpectedErrordialog(dialog, e);
        } catch (final ExecutionException e) {
          ExceptionHandler.showUnexpectedErrordialog(
              dialog,
              e.getCause(),
              null,
              "Fehler beim manuellen Easy-Car-Sales-Export");
        }
      }
    }.execute();
  }
}
