/*
 * Builds a document-modal dialog that edits, for each company, whether a daily export is enabled
 * and at what time it runs, and lets the user start that export at once. startSettings creates one
 * tab per company, fills the panels through doReloadData, and then blocks in setVisible. All
 * methods share the companySettings map and the config field. getConfigFromUI reads the panels
 * into a new Configuration built from config. handleServerReturn adopts the new configuration only
 * when the server rejected no key. doManualExport checks the panel against config before sending a
 * request from a background worker.
 */
package de.bravania.client.server.settings;

import com.github.lgooddatepicker.components.TimePickerSettings;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.fernausoft.commons.FormatException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.bravania.client.Client;
import de.bravania.client.dms.DMSException;
import de.bravania.client.server.LoginSession;
import de.bravania.client.server.settings.ui.I104CompanyPanel;
import de.bravania.client.ui.IconUtils;
import de.bravania.client.ui.UIUtils;
import de.bravania.client.ui.dialog.ButtonPanel;
import de.bravania.client.ui.dialog.StandardDialog;
import de.bravania.share.ExceptionHandler;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.dto.CompanyDto;
import de.bravania.shared.service.individual.i104.ConfigurationParameter;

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
import org.json.JSONObject;

/**
 * Konfiguration des Brennholt-Exports.
 */
public class I104Settings extends AbstractDynamicServiceSettings implements ConfigurationParameter {

  /**
   * Uses a 24-hour, two-digit form, so 9:05 is stored as "09:05". The same formatter parses on
   * reload, formats on save and formats for the saved-versus-displayed check, so those three must
   * stay in step.
   */
  private static final DateTimeFormatter EXPORT_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

  /**
   * Keyed by company code. Iteration order equals tab order, because map and tabs are filled in
   * the same loop.
   */
  private final Map<Integer, I104CompanyPanel> companySettings = new LinkedHashMap<>();
  private StandardDialog dialog;
  /**
   * Holds the last configuration loaded or accepted by the server, and is null until the first
   * successful load. doManualExport treats it as the saved state.
   */
  private Configuration config;

  /**
   * Erzeugt eine neue Definition.
   * 
   * @param client
   *          die laufende Client-Instanz
   * @param loginSession
   *          die aktuelle Session
   */
  public I104Settings(Client client, LoginSession loginSession) {
    super(client, loginSession, "I104");
  }

  @Override
  public void startSettings(StandardDialog parent) throws SettingsException {
    // Cleared so that a second call does not keep panels from an earlier dialog.
    companySettings.clear();
    JTabbedPane tabs = new JTabbedPane();
    try {
      for (CompanyDto company : client.getDMSEnvironment().getCompanies()) {
        int companyCode = company.getCompanyCode();
        I104CompanyPanel panel = new I104CompanyPanel();
        TimePickerSettings tps = panel.getExportTime().getSettings();
        // Empty times are disallowed here, yet getConfigFromUI and doManualExport still check for
        // null before formatting.
        tps.setAllowEmptyTimes(false);
        tps.setFormatForDisplayTime("HH:mm");
        // This default stays visible only until doReloadData sets the stored time.
        panel.getExportTime().setTime(LocalTime.of(21, 0));
        // companyCode and panel are captured per loop pass, so each tab's button exports only its
        // own company.
        panel.getExportButton().addActionListener(evt -> doManualExport(companyCode, panel));
        companySettings.put(companyCode, panel);
        tabs.addTab("Firma " + companyCode, panel);
        // The tab just added is the last one, so its index is getTabCount() - 1.
        tabs.setToolTipTextAt(tabs.getTabCount() - 1, company.getName());
      }
    } catch (DMSException ex) {
      throw new SettingsException(ex);
    }

    dialog = new StandardDialog(parent);
    dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
    ButtonPanel bp = new ButtonPanel();
    bp.getButton1().setVisible(true);
    bp.getButton1().setText("Übernehmen");
    bp.getButton1().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-ok-apply.png"));
    // Saving goes through the inherited uploadConfiguration. A failure of any of the four caught
    // types, including a missing time from getConfigFromUI, is shown in an error dialog and leaves
    // this dialog open.
    bp.getButton1().addActionListener(evt -> {
      try {
        uploadConfiguration();
      } catch (ServiceException | IOException | GenericException | FormatException ex) {
        ExceptionHandler.showUnexpectedErrordialog(dialog, ex, null, "Fehler beim Speichern der Brennholt-Exportkonfiguration");
      }
    });
    bp.getButton2().setVisible(true);
    bp.getButton2().setText("Schließen");
    bp.getButton2().setIcon(IconUtils.loadIcon("/icons/16x16/actions/dialog-close.png"));
    bp.getButton2().addActionListener(evt -> dialog.dispose());

    dialog.setTitle("Brennholt-Export");
    dialog.setHeaderTitle("Täglicher VIN- und Kennzeichenexport");
    UIUtils.installEscapeCloseOperation(dialog);
    dialog.setMainComponent(tabs);
    dialog.setButtonPanel(bp);

    // Must run after the loop has filled companySettings. It must also run before setVisible,
    // which blocks until a modal dialog is closed.
    doReloadData();

    dialog.setSize(780, 540);
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }

  @Override
  protected Configuration getConfigFromUI() throws FormatException {
    // Sets enabled and export-time for each company on a Configuration built from the last loaded
    // one. Combo index 1 is written as enabled, and any other index as disabled.
    Configuration c = new Configuration(config);
    for (Map.Entry<Integer, I104CompanyPanel> e : companySettings.entrySet()) {
      int company = e.getKey();
      I104CompanyPanel panel = e.getValue();
      c.setBoolean(company, "company[{company}].enabled", panel.getExportEnabled().getSelectedIndex() == 1);
      LocalTime time = panel.getExportTime().getTime();
      // Throwing here stops the whole build at the first company without a time, so no company's
      // values are returned.
      if (time == null) {
        throw new FormatException("Für Firma " + company + " ist keine gültige Exportzeit angegeben");
      }
      c.setString(company, "company[{company}].export-time", EXPORT_TIME_FORMAT.format(time));
    }
    return c;
  }

  @Override
  protected void handleServerReturn(Configuration newConfig, JSONArray results) {
    // May be called off the event thread. In that case it re-posts itself with the same arguments,
    // so that the dialogs below open on that thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> handleServerReturn(newConfig, results));
      return;
    }

    StringBuilder errorSb = new StringBuilder();
    boolean restartRequired = false;
    // Result code -1 marks a rejected key, 1 means a server restart is needed, and any other code
    // adds nothing. For example, a rejected key a without message and a rejected key b with
    // message m give "a: Ungültiger Wert\nb: m".
    for (int i = 0; i < results.length(); i++) {
      JSONObject jo = results.getJSONObject(i);
      int result = jo.getInt("result");
      if (result == -1) {
        if (errorSb.length() > 0) {
          errorSb.append('\n');
        }
        errorSb.append(jo.getString("key")).append(": ").append(jo.optString("message", "Ungültiger Wert"));
      } else if (result == 1) {
        restartRequired = true;
      }
    }

    // One rejected key discards the whole save. config keeps its old value, so a manual export
    // still compares against the previous settings.
    if (errorSb.length() > 0) {
      UIUtils.showMessageDialog(dialog, "Die Konfiguration wurde nicht übernommen:\n" + errorSb, "Fehler bei der Übernahme",
          1);
      return;
    }

    // config is adopted only here, which makes it the saved state that doManualExport compares
    // against.
    config = newConfig;
    String msg = restartRequired ? "Die Konfiguration wurde gespeichert. Ein Neustart des DMSServers ist zur Aktivierung erforderlich."
        : "Die Konfiguration wurde gespeichert und ist ab sofort aktiv.";
    UIUtils.showMessageDialog(dialog, msg, "Erfolg", 2);
  }

  private void doReloadData() {
    try {
      // If loading fails, the error is shown and config keeps its earlier value. A malformed
      // stored time makes LocalTime.parse throw a RuntimeException, which ends the loop at that
      // company, so later panels keep their defaults.
      config = loadConfiguration(ConfigurationParameter.class);
      for (Map.Entry<Integer, I104CompanyPanel> e : companySettings.entrySet()) {
        int company = e.getKey();
        I104CompanyPanel panel = e.getValue();
        // A missing enabled flag maps to index 0, and a missing time falls back to the same 21:00
        // that startSettings shows.
        panel.getExportEnabled().setSelectedIndex(config.getBoolean(company, "company[{company}].enabled", false) ? 1 : 0);
        String time = config.getString(company, "company[{company}].export-time");
        panel.getExportTime().setTime(time == null ? LocalTime.of(21, 0) : LocalTime.parse(time, EXPORT_TIME_FORMAT));
      }
    } catch (ServiceException | GenericException | IOException | RuntimeException ex) {
      ExceptionHandler.showUnexpectedErrordialog(dialog, ex);
    }
  }

  private void doManualExport(int company, I104CompanyPanel panel) {
    LocalTime time = panel.getExportTime().getTime();
    // Export nur mit gespeicherten Einstellungen, die der aktuellen Anzeige entsprechen
    if (config == null
      || !config.getBoolean(company, "company[{company}].enabled", false)
      || time == null
      || !EXPORT_TIME_FORMAT.format(time).equals(config.getString(company, "company[{company}].export-time"))) {
      UIUtils.showMessageDialog(dialog, "Bitte die Einstellungen für diese Firma zuerst mit „Übernehmen“ speichern.",
          "Nicht gespeicherte Einstellungen", 3);
      return;
    }

    int choice = UIUtils.showConfirmDialog(dialog,
        "Der Export für Firma " + company + " wird jetzt mit den gespeicherten Einstellungen gestartet. "
          + "Die bestehende Zieldatei wird bei Erfolg ersetzt. Fortfahren?",
        "Manueller Brennholt-Export", "Export starten", 3, 4);
    // Any answer other than 1 cancels without sending a request.
    if (choice != 1) {
      return;
    }

    // Disabled while the request runs, so the same company cannot be started again until done.
    panel.getExportButton().setEnabled(false);
    new SwingWorker<Void, Void>() {
      @Override
      protected Void doInBackground() throws ServiceException, GenericException {
        GenericRequest request = new GenericRequest("Individual::I104", "manualExport");
        request.put("company", company);
        // Runs on the worker thread. The reply is ignored, and only whether the call throws
        // decides the outcome.
        client.getServerEngine().getGenericService().sendMessageWithReturn(loginSession, request);
        return null;
      }

      @Override
      protected void done() {
        // done runs on the event thread. The button is enabled again only if the panel currently
        // shows the export as enabled.
        panel.getExportButton().setEnabled(panel.getExportEnabled().getSelectedIndex() == 1);
        // get rethrows a failure from doInBackground wrapped in ExecutionException. Its cause, the
        // ServiceException or GenericException, is what the user sees.
        try {
          get();
          UIUtils.showMessageDialog(dialog, "Der Export für Firma " + company + " wurde abgeschlossen.", "Export abgeschlossen",
              2);
        } catch (InterruptedException ex) {
          // Restores the interrupt flag that catching the exception cleared.
          Thread.currentThread().interrupt();
          ExceptionHandler.showUnexpectedErrordialog(dialog, ex);
        } catch (ExecutionException ex) {
          ExceptionHandler.showUnexpectedErrordialog(dialog, ex.getCause(), null, "Fehler beim manuellen Brennholt-Export");
        }
      }
    }.execute();
  }
}
